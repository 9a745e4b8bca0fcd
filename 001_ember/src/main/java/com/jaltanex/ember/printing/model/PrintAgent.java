package com.jaltanex.ember.printing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/**
 * A print agent of a tenant: the program on a local machine that drives its printers and
 * receives jobs over the print-agent WebSocket endpoint.
 */
@Entity
@Table(name = "print_agents")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrintAgent {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /** The address the agent last connected from, as given by the WebSocket session. */
    private String lastIp;
}
