/*
 * Spring Data access to users keyed by a String id, deriving email lookups and per-restaurant role
 * queries from the method names.
 */
package com.jaltanex.ember.identity.repository;

import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<User, String> {

	Optional<User> findByEmail(String email);

	boolean existsByEmail(String email);

	List<User> findByRestaurantId_IdAndRole(UUID restaurantId, Role role);

	/**
	 * Returns the restaurant's users whose role differs from the given one, sorted by name
	 * ascending.
	 */
	List<User> findByRestaurantId_IdAndRoleNotOrderByNameAsc(UUID restaurantId, Role role);

	List<User> findByRestaurantId_IdAndRoleAndActiveTrue(UUID restaurantId, Role role);
}
