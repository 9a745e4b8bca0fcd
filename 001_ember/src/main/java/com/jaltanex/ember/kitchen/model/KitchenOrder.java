package com.jaltanex.ember.kitchen.model;

import com.jaltanex.ember.session.model.OrderItem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

/** The kitchen ticket of a session: its slip code and the items sent to the kitchen. */
@Entity
@Table(name = "kitchen_orders", uniqueConstraints =
        @UniqueConstraint(columnNames = {"tenant_id", "session_id"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KitchenOrder {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Column(name = "session_id", nullable = false)
    private String sessionId;

    /** Kitchen display slip number (KDS series). */
    @Column(nullable = false, length = 32)
    private String ticketCode;

    /** 0 for a counter sale. */
    private int tableNumber;

    private Integer counterTurn;

    @Column(length = 20)
    private String serviceType;

    @Column(length = 120)
    private String customerName;

    @Builder.Default
    @JdbcTypeCode(SqlTypes.JSON)
    private List<OrderItem> items = new ArrayList<>();

    private LocalDateTime createdAt;
}
