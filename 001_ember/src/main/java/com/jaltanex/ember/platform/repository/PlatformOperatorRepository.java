/*
 * Spring Data JPA access to platform operators with UUID keys.
 */
package com.jaltanex.ember.platform.repository;

import com.jaltanex.ember.platform.model.PlatformOperator;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlatformOperatorRepository extends JpaRepository<PlatformOperator, UUID> {

    /**
     * Finds at most one operator, since the email column is unique.
     */
    Optional<PlatformOperator> findByEmail(String email);
}
