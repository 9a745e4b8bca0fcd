/*
 * Spring Data JPA repository for Category entities keyed by Long, adding lookups by name.
 */
package com.jaltanex.ember.catalog.repository;

import com.jaltanex.ember.catalog.model.Category;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoryRepository extends JpaRepository<Category, Long> {
    Optional<Category> findByName(String name);
    /**
     * Answers by a query alone, without loading the Category.
     */
    boolean existsByName(String name);
}
