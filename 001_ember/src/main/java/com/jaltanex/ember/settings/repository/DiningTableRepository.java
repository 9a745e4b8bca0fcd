/*
 * Spring Data repository of dining tables: one finder loads several tables of a restaurant, the
 * other locks a single row for update.
 */
package com.jaltanex.ember.settings.repository;

import com.jaltanex.ember.settings.model.DiningTables;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DiningTableRepository extends JpaRepository<DiningTables, UUID> {

    /**
     * Only tables of the given restaurant come back; ids of other restaurants and unknown ids are
     * dropped without error.
     */
    List<DiningTables> findByRestaurantIdAndIdIn(UUID restaurantId, Collection<UUID> ids);

    /** Row lock held until the transaction ends; the caller checks the tenant. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select t from DiningTables t where t.id = :id")
    Optional<DiningTables> findByIdForUpdate(@Param("id") UUID id);
}
