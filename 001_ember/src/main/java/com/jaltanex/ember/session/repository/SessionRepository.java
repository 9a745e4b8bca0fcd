/*
 * Spring Data repository of sessions, keyed by their String id; each finder shown also filters by
 * tenant id.
 */
package com.jaltanex.ember.session.repository;

import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SessionRepository extends JpaRepository<Session, String> {

    /** The counter sale already registered under this idempotency key, if any. */
    Optional<Session> findByTenantIdAndIdempotencyKey(UUID tenantId, String idempotencyKey);

    List<Session> findByTenantIdAndStatus(UUID tenantId, SessionStatus status);

    /**
     * Ids that are unknown or belong to another tenant are left out of the result, not reported.
     */
    List<Session> findByTenantIdAndIdIn(UUID tenantId, List<String> ids);
}
