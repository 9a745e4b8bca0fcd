/*
 * JPA entity for the counter_turns table. Its key is made of tenant id and business date, declared
 * through the nested Key class with @IdClass. Key's fields must match the entity's @Id fields in
 * name and type for the mapping to work, and id classes must be Serializable. Each row holds one
 * running number, so each tenant and day keeps a separate count.
 */
package com.jaltanex.ember.counter.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Last counter turn number handed out, per tenant and business date.
 */
@Entity
@Table(name = "counter_turns")
@IdClass(CounterTurn.Key.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class CounterTurn {

    /**
     * Not updatable, so a stored row stays bound to its tenant.
     */
    @Id
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * Not updatable either, so a row's date never moves and each day's count stays separate.
     */
    @Id
    @Column(name = "business_date", nullable = false, updatable = false)
    private LocalDate businessDate;

    /**
     * A primitive int, so it is never null, and a builder that leaves it unset produces 0.
     */
    @Column(name = "last_number", nullable = false)
    private int lastNumber;

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class Key implements Serializable {
        private UUID tenantId;
        private LocalDate businessDate;
    }
}
