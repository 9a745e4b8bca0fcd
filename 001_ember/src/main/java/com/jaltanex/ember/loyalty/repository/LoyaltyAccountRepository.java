/*
 * Spring Data JPA repository for loyalty accounts: a derived lookup by tenant and user, plus a
 * bulk JPQL update that adds a delta to the stored total, flushes pending changes first and
 * returns the rows changed, which is 0 for an unknown id.
 */
package com.jaltanex.ember.loyalty.repository;

import com.jaltanex.ember.loyalty.model.LoyaltyAccount;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LoyaltyAccountRepository extends JpaRepository<LoyaltyAccount, Long> {

    Optional<LoyaltyAccount> findByTenantIdAndUserId(UUID tenantId, String userId);

    /**
     * Otorga puntos de forma atómica (SQL {@code total_points = total_points + :delta}).
     */
    @Modifying(flushAutomatically = true)
    @Query("UPDATE LoyaltyAccount a SET a.totalPoints = a.totalPoints + :delta WHERE a.id = :id")
    int addPoints(@Param("id") Long id, @Param("delta") int delta);
}
