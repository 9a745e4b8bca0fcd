package com.jaltanex.ember.numbering;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.PostLoad;
import jakarta.persistence.PostPersist;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.data.domain.Persistable;

/**
 * The per-(tenant, series) last-issued-number row.
 *
 * <p>Implements {@link Persistable} so {@code save()} INSERTs a row created by {@link #firstUse} and
 * UPDATEs a row that has been loaded or persisted (by the composite id).
 */
@Entity
@Table(name = "document_counters")
@IdClass(DocumentCounter.Key.class)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class DocumentCounter implements Persistable<DocumentCounter.Key> {

    /**
     * Together with series this forms the composite id, so one row exists per tenant and series;
     * neither column can be updated.
     */
    @Id
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Id
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false, length = 16)
    private DocumentSeries series;

    /**
     * Fixed when the row is created, so every number in a series keeps the prefix it was first
     * issued with.
     */
    @Column(nullable = false, updatable = false, length = 8)
    private String prefix;

    /**
     * Zero on a fresh row, so the first issued number is whatever the caller derives from 0.
     */
    @Column(name = "last_number", nullable = false)
    private int lastNumber;

    /** In-memory marker — true for a row not yet persisted, false after load/save. */
    @Builder.Default
    @Transient
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private boolean newRow = false;

    /** Convenience for the row a tenant's first document of a series starts: fresh, number 0. */
    public static DocumentCounter firstUse(UUID tenantId, DocumentSeries series, String prefix) {
        // Only this path sets newRow to true; builder and no-args instances default to false and
        // would be saved as updates.
        return DocumentCounter.builder()
                .tenantId(tenantId)
                .series(series)
                .prefix(prefix)
                .lastNumber(0)
                .newRow(true)
                .build();
    }

    @Override
    public Key getId() {
        // A new Key on each call, so equality relies on the Key's value-based equals from @Data.
        return new Key(tenantId, series);
    }

    @Override
    public boolean isNew() {
        return newRow;
    }

    /**
     * Clears the marker once a row is read or inserted, so a second save of the same instance
     * UPDATEs instead of INSERTing again.
     */
    @PostLoad
    @PostPersist
    void markPersisted() {
        newRow = false;
    }

    /** The composite key — (tenant, series). */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID tenantId;
        private DocumentSeries series;
    }
}
