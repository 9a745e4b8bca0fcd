package com.jaltanex.ember.printing.repository;

import com.jaltanex.ember.printing.model.PairingCode;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Platform-level (not tenant-scoped) access to {@link PairingCode}, looked up by code.
 */
public interface PairingCodeRepository extends JpaRepository<PairingCode, String> {

    /**
     * Codes are looked up across all tenants, so a code must be unique platform-wide, not just
     * within one tenant.
     */
    Optional<PairingCode> findByCode(String code);
}
