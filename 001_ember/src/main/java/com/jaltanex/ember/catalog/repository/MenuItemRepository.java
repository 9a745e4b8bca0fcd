/*
 * Spring Data JPA repository for MenuItem entities, with category lookups, paging, an availability
 * filter and a tenant-scoped batch fetch.
 */
package com.jaltanex.ember.catalog.repository;

import com.jaltanex.ember.catalog.model.MenuItem;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MenuItemRepository extends JpaRepository<MenuItem, Long> {

    List<MenuItem> findByCategoryId(Long categoryId);

    /**
     * Paged form of the category lookup: the Pageable sets page number, size and sort.
     */
    Page<MenuItem> findByCategoryId(Long categoryId, Pageable pageable);

    /**
     * Returns only items whose available flag is true.
     */
    List<MenuItem> findByAvailableTrue();

    /**
     * Returns how many items belong to the given category, boxed as an Integer.
     */
    Integer countByCategoryId(Long categoryId);

    /**
     * Tenant-scoped batch lookup of menu items by id, with the category
     * eagerly fetched. The tenant id is bound explicitly in the query.
     */
    @Query("""
            select mi
            from MenuItem mi
            join fetch mi.category
            where mi.tenantId = :tenantId
              and mi.id in :ids
            """)
    List<MenuItem> findByTenantIdAndIdInWithCategory(@Param("tenantId") UUID tenantId,
                                                     @Param("ids") Collection<Long> ids);
}
