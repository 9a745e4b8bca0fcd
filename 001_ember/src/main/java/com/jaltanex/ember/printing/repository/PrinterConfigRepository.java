package com.jaltanex.ember.printing.repository;

import com.jaltanex.ember.printing.model.PrinterConfig;
import com.jaltanex.ember.printing.model.PrinterRole;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD access to {@link PrinterConfig}.
 */
public interface PrinterConfigRepository extends JpaRepository<PrinterConfig, UUID> {

    /**
     * Only active printers of one role within a tenant; the result may be empty or hold several
     * printers.
     */
    List<PrinterConfig> findByTenantIdAndRoleAndActiveTrue(UUID tenantId, PrinterRole role);

    /** Every printer defined behind one agent. */
    List<PrinterConfig> findByAgentId(UUID agentId);

    /** The active printers of one agent. */
    List<PrinterConfig> findByAgentIdAndActiveTrue(UUID agentId);
}
