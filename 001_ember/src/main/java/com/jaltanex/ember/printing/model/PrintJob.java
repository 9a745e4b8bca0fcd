package com.jaltanex.ember.printing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/** A rendered document waiting for, or handed to, a print agent. */
@Entity
@Table(name = "print_jobs")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrintJob {

    /**
     * Not generated, so the id must be set before save.
     */
    @Id
    private UUID id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PrinterRole role;

    /** The agent that should print it; null = any agent with a printer of the role. */
    private UUID targetAgentId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PrintJobSourceType sourceType;

    /**
     * The id of the document that sourceType names, kept as text.
     */
    private String sourceId;

    /** The fixed-font text to print. */
    @Column(columnDefinition = "text")
    private String payload;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PrintJobStatus status;

    /**
     * A primitive int, so a newly built job starts at 0; dispatch adds one on each send.
     */
    private int attempts;

    /**
     * Neither timestamp is filled automatically; dispatch sets updatedAt on each send.
     */
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
