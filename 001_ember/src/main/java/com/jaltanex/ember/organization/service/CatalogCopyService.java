package com.jaltanex.ember.organization.service;

import com.jaltanex.ember.catalog.model.Category;
import com.jaltanex.ember.catalog.model.MenuItem;
import com.jaltanex.ember.catalog.model.MenuItemModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierOption;
import com.jaltanex.ember.catalog.repository.CategoryRepository;
import com.jaltanex.ember.catalog.repository.MenuItemModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.MenuItemRepository;
import com.jaltanex.ember.catalog.repository.ModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.ModifierOptionRepository;
import com.jaltanex.ember.catalog.service.ImageUploadService;
import com.jaltanex.ember.config.TenantScope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Copies the full menu content — categories, items, modifier groups, options and
 * item↔group links — from one tenant into another. Used when the admin opts to copy
 * the menu while creating a branch; settings are copied separately and always.
 *
 * <p>New rows get fresh ids and the references between them are remapped to the new
 * ids. Images are duplicated as independent copies ({@link ImageUploadService#copyImage});
 * if the copy fails, the duplicated images are deleted again.
 *
 * <p>Copying into a menu that already has content is refused.
 */
@Service
@RequiredArgsConstructor
public class CatalogCopyService {

    private final TenantScope tenantScope;
    private final CategoryRepository categoryRepository;
    private final MenuItemRepository menuItemRepository;
    private final ModifierGroupRepository modifierGroupRepository;
    private final ModifierOptionRepository modifierOptionRepository;
    private final MenuItemModifierGroupRepository linkRepository;
    private final ImageUploadService imageUploadService;

    /**
     * @param sourceTenant tenant whose menu is copied
     * @param targetTenant tenant receiving the menu (must be empty)
     */
    public void copy(UUID sourceTenant, UUID targetTenant) {
        // Only categories, items and groups are counted; options and links cannot exist without
        // them.
        boolean empty = tenantScope.read(targetTenant, () -> categoryRepository.count() == 0
                && menuItemRepository.count() == 0
                && modifierGroupRepository.count() == 0);
        if (!empty) {
            throw new IllegalStateException("El menú de esta sucursal no está vacío.");
        }

        // Read the whole source menu within the source tenant's scope.
        Snapshot source = tenantScope.read(sourceTenant, () -> {
            // Items and groups are fetched first because options and links are looked up by their
            // ids.
            List<MenuItem> items = menuItemRepository.findAll();
            List<ModifierGroup> groups = modifierGroupRepository.findAll();
            return new Snapshot(
                    categoryRepository.findAll(),
                    items,
                    groups,
                    modifierOptionRepository.findByGroup_IdIn(groups.stream().map(ModifierGroup::getId).toList()),
                    linkRepository.findByMenuItemIdIn(items.stream().map(MenuItem::getId).toList()));
        });

        // Copy every image before writing to the target. If that fails, nothing is
        // written and the images copied so far are deleted.
        Map<String, String> images = new HashMap<>();
        try {
            // Runs before any target write, so a failed image copy leaves the target menu empty.
            source.categories().forEach(c -> copyImageOnce(c.getImgUrl(), images));
            source.items().forEach(i -> copyImageOnce(i.getImageUrl(), images));
            tenantScope.call(targetTenant, () -> write(source, images));
        } catch (RuntimeException e) {
            // The write runs in its own transaction (TenantScope.call), so its rows roll back on a
            // failure; only images are cleaned up.
            images.values().forEach(this::deleteQuietly);
            // Rethrown so the caller still sees the failure after cleanup.
            throw e;
        }
    }

    /**
     * The map both skips blank URLs and copies an image shared by several rows only once; e.g.
     * three items using one photo yield one copy.
     */
    private void copyImageOnce(String sourceUrl, Map<String, String> images) {
        if (sourceUrl != null && !sourceUrl.isBlank() && !images.containsKey(sourceUrl)) {
            images.put(sourceUrl, imageUploadService.copyImage(sourceUrl));
        }
    }

    /**
     * Order matters: categories before items, groups before options and links, since each later
     * row is remapped through the earlier maps.
     */
    private Void write(Snapshot source, Map<String, String> images) {
        Map<Long, Category> cats = new HashMap<>();
        for (Category c : source.categories()) {
            cats.put(c.getId(), categoryRepository.save(Category.builder()
                    .name(c.getName())
                    .description(c.getDescription())
                    .imgUrl(images.get(c.getImgUrl()))
                    .build()));
        }

        Map<Long, Long> itemIds = new HashMap<>();
        for (MenuItem i : source.items()) {
            itemIds.put(i.getId(), menuItemRepository.save(MenuItem.builder()
                    .name(i.getName())
                    .description(i.getDescription())
                    .price(i.getPrice())
                    .category(cats.get(i.getCategory().getId()))
                    .available(i.isAvailable())
                    .imageUrl(images.get(i.getImageUrl()))
                    .build()).getId());
        }

        Map<Long, ModifierGroup> grps = new HashMap<>();
        for (ModifierGroup g : source.groups()) {
            grps.put(g.getId(), modifierGroupRepository.save(ModifierGroup.builder()
                    .name(g.getName())
                    .selectionType(g.getSelectionType())
                    .minSelections(g.getMinSelections())
                    .maxSelections(g.getMaxSelections())
                    .active(g.isActive())
                    .build()));
        }

        for (ModifierOption o : source.options()) {
            modifierOptionRepository.save(ModifierOption.builder()
                    .group(grps.get(o.getGroup().getId()))
                    .name(o.getName())
                    .priceDelta(o.getPriceDelta())
                    .active(o.isActive())
                    .displayOrder(o.getDisplayOrder())
                    .build());
        }

        for (MenuItemModifierGroup l : source.links()) {
            linkRepository.save(MenuItemModifierGroup.builder()
                    .menuItemId(itemIds.get(l.getMenuItemId()))
                    .groupId(grps.get(l.getGroupId()).getId())
                    .displayOrder(l.getDisplayOrder())
                    .build());
        }
        // Returns null only to fit the tenant scope's value-returning call.
        return null;
    }

    private void deleteQuietly(String imageUrl) {
        try {
            imageUploadService.deleteImage(imageUrl);
        } catch (RuntimeException ignored) {
            // Cleanup is best-effort.
        }
    }

    private record Snapshot(
            List<Category> categories,
            List<MenuItem> items,
            List<ModifierGroup> groups,
            List<ModifierOption> options,
            List<MenuItemModifierGroup> links) {
    }
}
