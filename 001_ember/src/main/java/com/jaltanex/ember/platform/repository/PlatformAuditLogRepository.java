/*
 * Spring Data JPA repository of audit entries with UUID keys, using only the inherited CRUD
 * methods.
 */
package com.jaltanex.ember.platform.repository;

import com.jaltanex.ember.platform.model.PlatformAuditLog;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformAuditLogRepository extends JpaRepository<PlatformAuditLog, UUID> {
}
