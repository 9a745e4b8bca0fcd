/*
 * Spring Data JPA repository for ambassadors keyed by UUID, adding a listing of every ambassador
 * newest first by creation time.
 */
package com.jaltanex.ember.referral.repository;

import com.jaltanex.ember.referral.model.Ambassador;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AmbassadorRepository extends JpaRepository<Ambassador, UUID> {

  List<Ambassador> findAllByOrderByCreatedAtDesc();
}
