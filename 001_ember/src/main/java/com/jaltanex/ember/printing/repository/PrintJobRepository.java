package com.jaltanex.ember.printing.repository;

import com.jaltanex.ember.printing.model.PrintJob;
import com.jaltanex.ember.printing.model.PrintJobStatus;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD access to {@link PrintJob}.
 */
public interface PrintJobRepository extends JpaRepository<PrintJob, UUID> {

    /**
     * One tenant's jobs, newest first; the page size and number come from the caller's Pageable.
     */
    Page<PrintJob> findByTenantIdOrderByCreatedAtDesc(UUID tenantId, Pageable pageable);

    /** Same, filtered by status. */
    Page<PrintJob> findByTenantIdAndStatusOrderByCreatedAtDesc(
            UUID tenantId, PrintJobStatus status, Pageable pageable);

    /** All jobs with the given status, across every tenant. */
    List<PrintJob> findByStatus(PrintJobStatus status);

    /**
     * One tenant's jobs in a given status, unpaged and in no guaranteed order.
     */
    List<PrintJob> findByTenantIdAndStatus(UUID tenantId, PrintJobStatus status);
}
