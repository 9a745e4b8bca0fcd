/*
 * Spring Data JPA repository for ModifierGroup entities, using only inherited CRUD methods.
 */
package com.jaltanex.ember.catalog.repository;

import com.jaltanex.ember.catalog.model.ModifierGroup;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModifierGroupRepository extends JpaRepository<ModifierGroup, Long> {
}
