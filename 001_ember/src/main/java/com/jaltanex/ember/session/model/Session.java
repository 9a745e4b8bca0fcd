package com.jaltanex.ember.session.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.TenantId;
import org.hibernate.type.SqlTypes;

/**
 * A table (or counter) session: its seats, ordered items, linked tables and activity log. The
 * collections are stored as JSON documents on the session row.
 */
@Entity
@Table(name = "sessions", uniqueConstraints =
        @UniqueConstraint(columnNames = {"tenant_id", "idempotency_key"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Session {

    // A UUID generated by Hibernate but held as a String, hence the String key of
    // SessionRepository.
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private String id;

    // Hibernate fills this from the current tenant on insert and restricts queries to it; it never
    // changes afterwards.
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /** Null for a counter session. */
    private UUID tableId;

    /** The assigned waiter (an email for table sessions). */
    private String waiterId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private SessionStatus status;

    private int maxParticipants;

    // Builder.Default keeps these lists empty, not null, for sessions made by the builder.
    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    private List<Participant> participants = new ArrayList<>();

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    private List<OrderItem> items = new ArrayList<>();

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    private List<LinkedTable> linkedTables = new ArrayList<>();

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    private List<SessionActivity> activityLog = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private SessionChannel channel;

    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private ServiceType serviceType;

    /** The counter turn of a counter sale, null for a table session. */
    private Integer counterTurn;

    @Column(length = 120)
    private String customerName;

    // With the unique (tenant_id, idempotency_key) pair, a repeated key in one tenant cannot
    // create a second session. Null keys do not collide under SQL unique rules.
    @Column(name = "idempotency_key", length = 64)
    private String idempotencyKey;

    private LocalDateTime createdAt;

    /** Numbers of the linked tables, in link order; empty when none. */
    public List<Integer> linkedTableNumbers() {
        // A null list gives an empty result; both branches return unmodifiable lists.
        return linkedTables == null ? List.of()
                : linkedTables.stream().map(LinkedTable::getTableNumber).toList();
    }
}
