/*
 * JPA entity for one share row; it points at its bill by a plain id column rather than a relation,
 * so there is no join, lazy loading or cascade from Bill.
 */
package com.jaltanex.ember.billing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One participant's share of a bill; sent as is to the session's phones. */
@Entity
@Table(name = "bill_splits")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BillSplit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "bill_id", nullable = false, updatable = false)
    private Long billId;

    @Column(name = "participant_name", nullable = false, length = 120)
    private String participantName;

    /**
     * Two decimal places, with up to ten digits before the point.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;
}
