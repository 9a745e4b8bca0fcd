package com.jaltanex.ember.session.repository;

import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionStatus;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SessionRepository extends JpaRepository<Session, String> {

    /** The counter sale already registered under this idempotency key, if any. */
    @Query("select s from Session s where s.tenantId = :tenantId and s.idempotencyKey = :key")
    Optional<Session> findByTenantIdAndIdempotencyKey(@Param("tenantId") UUID tenantId,
                                                      @Param("key") String idempotencyKey);

    @Query("select s from Session s where s.tenantId = :tenantId and s.status = :status")
    List<Session> findByTenantIdAndStatus(@Param("tenantId") UUID tenantId,
                                          @Param("status") SessionStatus status);

    @Query("select s from Session s where s.tenantId = :tenantId and s.id in :ids")
    List<Session> findByTenantIdAndIdIn(@Param("tenantId") UUID tenantId,
                                        @Param("ids") List<String> ids);
}
