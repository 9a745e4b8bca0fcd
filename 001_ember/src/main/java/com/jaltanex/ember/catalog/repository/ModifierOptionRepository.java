package com.jaltanex.ember.catalog.repository;

import com.jaltanex.ember.catalog.model.ModifierOption;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModifierOptionRepository extends JpaRepository<ModifierOption, Long> {

    /**
     * Options of one group, sorted by their display order.
     */
    List<ModifierOption> findByGroupIdOrderByDisplayOrder(Long groupId);

    /**
     * Batch lookup of the options of several groups in one query.
     */
    List<ModifierOption> findByGroup_IdIn(Collection<Long> groupIds);
}
