/*
 * Looks up Hub activations by restaurant, one at a time or in bulk. It records each heartbeat's
 * time and source IP with a direct update, without loading and saving the entity.
 */
package com.jaltanex.ember.licensing.repository;

import com.jaltanex.ember.licensing.model.HubActivation;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface HubActivationRepository extends JpaRepository<HubActivation, UUID> {

    Optional<HubActivation> findByRestaurantId(UUID restaurantId);

    List<HubActivation> findByRestaurantIdIn(Collection<UUID> restaurantIds);

    /**
     * The bulk JPQL update skips the entity lifecycle, so clearAutomatically empties the
     * persistence context afterwards and later reads don't return a stale cached HubActivation. It
     * returns the number of rows changed, which is 0 when the restaurant has no activation.
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query("update HubActivation h set h.lastHeartbeatAt = :at, h.lastHeartbeatIp = :ip where h.restaurantId = :restaurantId")
    int recordHeartbeat(@Param("restaurantId") UUID restaurantId, @Param("at") Instant at, @Param("ip") String ip);
}
