/*
 * Manages access rights through SystemRightDao and keeps their role links in step, mapping
 * entities to DTOs with SystemRightMapper. Profile and tag rights come in read/write pairs whose
 * codes are a prefix plus a name, so one name drives addRights, renameRights and deleteRights over
 * both prefixes. Every write of a right goes through the private save, which stamps lastUpdate
 * first. Removal goes through the private delete, which detaches the right from its roles and
 * stamps them. The class-level @Transactional runs each public method in one transaction, so a
 * lookup that throws part way rolls back the whole change.
 */
package pl.dormezo.hyperon.common.security;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.SystemRightDao;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.mapper.SystemRightMapper;

/**
 * Rights over this part's tables. Every change stamps the last update of the right or of the roles
 * that held it, so the users cache watcher drops the cached rights.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class SystemRightServiceImpl implements SystemRightService {

    // Tag rights follow the profile rights' pattern (PROD_R_<profile>, PROD_W_<profile>) with the prefix TAG: TAG_R_<tag>, TAG_W_<tag>.
    static final String TAG_READ_PREFIX = "TAG_R_";
    static final String TAG_WRITE_PREFIX = "TAG_W_";

    private final SystemRightDao rightDao;
    private final SystemRoleDao roleDao;
    private final SystemRightMapper rightMapper;

    @Override
    @Transactional(readOnly = true)
    public List<SystemRightDto> getRights() {
        return rightMapper.toDto(rightDao.findAll());
    }

    @Override
    @Transactional(readOnly = true)
    public SystemRightDto getRight(String right) {
        return rightMapper.toDto(rightDao.findByCode(right));
    }

    @Override
    public void delete(Integer id) {
        // An unknown id does nothing; a found right is removed through the private delete, so its
        // roles are updated too.
        rightDao.findById(id).ifPresent(this::delete);
    }

    /**
     * Creates the right when it has no id, else changes it; either way it ends up in exactly the
     * given roles.
     */
    @Override
    public void save(SystemRightDto systemRightDto, Set<SystemRole> roles) {
        // A new right is built from the DTO by the mapper. An id with no row makes orElseThrow
        // throw NoSuchElementException, which rolls back the transaction.
        SystemRightJPA right = systemRightDto.getId() == null
                ? rightMapper.toEntity(systemRightDto)
                : rightDao.findById(systemRightDto.getId()).orElseThrow();
        // Code and description are set again because an existing entity is loaded rather than
        // mapped and would otherwise keep its old values.
        right.setCode(systemRightDto.getCode());
        right.setDescription(systemRightDto.getDescription());
        // Existing rights keep their first creation time; only a right with none gets the current
        // time.
        if (right.getCreateDate() == null) {
            right.setCreateDate(LocalDateTime.now());
        }
        // The returned instance is used from here on, so the role links are made on the entity the
        // repository manages, which may not be the one passed in.
        right = save(right);
        // Role ids give the target membership. For example, a right in roles {1,2} saved with
        // roles {2,3} is removed from role 1 below, stays in role 2 and is added to role 3.
        Set<Integer> roleIds = roles.stream().map(SystemRole::getId).collect(Collectors.toSet());
        // Iterates over a copy because the loop removes from right.getRoles(), which would
        // otherwise throw ConcurrentModificationException. Both sides are updated so that the
        // role's set, the owning side, persists the unlink.
        for (SystemRoleJPA role : Set.copyOf(right.getRoles())) {
            if (!roleIds.contains(role.getId())) {
                role.getRights().remove(right);
                right.getRoles().remove(role);
            }
        }
        // Every target role is loaded and linked; an unknown role id throws NoSuchElementException
        // and undoes the whole save.
        for (Integer roleId : roleIds) {
            SystemRoleJPA role = roleDao.findById(roleId).orElseThrow();
            role.getRights().add(right);
            right.getRoles().add(role);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isCodeUsed(String code, Integer id) {
        // A null id means no stored right is being edited, so any existing right with this code
        // counts as used.
        SystemRightJPA right = rightDao.findByCode(code);
        return right != null && (id == null || right.getId() != id);
    }

    @Override
    public void addTagAccessRights(String tag) {
        // For tag "motor" this creates TAG_R_motor and TAG_W_motor, each only where it is missing.
        addRights(tag, TAG_READ_PREFIX, TAG_WRITE_PREFIX);
    }

    @Override
    public void changeTagAccessRights(String tag, String newTag) {
        // Renames both of the tag's rights in place, so their ids and role links stay.
        renameRights(tag, newTag, TAG_READ_PREFIX, TAG_WRITE_PREFIX);
    }

    @Override
    public void deleteTagAccessRights(String tag) {
        deleteRights(tag, TAG_READ_PREFIX, TAG_WRITE_PREFIX);
    }

    /**
     * Creates or updates the right with the same code; its roles stay as they are.
     */
    @Override
    public void importRight(SystemRightDto dto) {
        // Matching is by code alone; the DTO's id is not read.
        SystemRightJPA right = rightDao.findByCode(dto.getCode());
        if (right == null) {
            right = new SystemRightJPA();
            right.setCode(dto.getCode());
        }
        right.setDescription(dto.getDescription());
        // The create date is overwritten even for an existing right, with the imported one or with
        // now when none is given.
        right.setCreateDate(dto.getCreateDate() != null ? dto.getCreateDate() : LocalDateTime.now());
        save(right);
    }

    @Override
    public void changeProfileRights(String profile, String newProfile) {
        // Profile rights use the prefixes of AccessByProfileServiceImpl, so renaming profile p to
        // q turns the read code prefix+p into prefix+q, and likewise the write code.
        renameRights(profile, newProfile, AccessByProfileServiceImpl.READ_ACCESS_PREFIX, AccessByProfileServiceImpl.WRITE_ACCESS_PREFIX);
    }

    @Override
    public void addProfileRights(String profile) {
        addRights(profile, AccessByProfileServiceImpl.READ_ACCESS_PREFIX, AccessByProfileServiceImpl.WRITE_ACCESS_PREFIX);
    }

    @Override
    public void deleteProfileAccessRights(String profile) {
        deleteRights(profile, AccessByProfileServiceImpl.READ_ACCESS_PREFIX, AccessByProfileServiceImpl.WRITE_ACCESS_PREFIX);
    }

    /**
     * True when the profile's read or write right exists.
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isRightsForProfile(String newProfile) {
        return rightDao.findByCode(AccessByProfileServiceImpl.READ_ACCESS_PREFIX + newProfile) != null
                || rightDao.findByCode(AccessByProfileServiceImpl.WRITE_ACCESS_PREFIX + newProfile) != null;
    }

    /**
     * Adds the read and write rights of the name where they are missing.
     */
    private void addRights(String name, String... prefixes) {
        // Each code is prefix + name and doubles as the description. An existing code is left
        // untouched, so a repeated call adds nothing.
        for (String prefix : prefixes) {
            if (rightDao.findByCode(prefix + name) == null) {
                SystemRightJPA right = new SystemRightJPA();
                right.setCode(prefix + name);
                right.setDescription(prefix + name);
                right.setCreateDate(LocalDateTime.now());
                save(right);
            }
        }
    }

    /**
     * A missing right is skipped. The rename changes code and description on the same entity, so
     * roles keep holding the right.
     */
    private void renameRights(String name, String newName, String... prefixes) {
        for (String prefix : prefixes) {
            SystemRightJPA right = rightDao.findByCode(prefix + name);
            if (right != null) {
                right.setCode(prefix + newName);
                right.setDescription(prefix + newName);
                save(right);
            }
        }
    }

    /**
     * Rights that don't exist are skipped, so deleting the same name a second time does nothing.
     */
    private void deleteRights(String name, String... prefixes) {
        for (String prefix : prefixes) {
            SystemRightJPA right = rightDao.findByCode(prefix + name);
            if (right != null) {
                delete(right);
            }
        }
    }

    /**
     * The roles are the owning side, so the right leaves them first; they carry the change's stamp.
     */
    private void delete(SystemRightJPA right) {
        for (SystemRoleJPA role : right.getRoles()) {
            role.getRights().remove(right);
            // Stamping each role makes the removal visible to the cache watcher, since the deleted
            // right's own stamp goes away with its row.
            role.setLastUpdate(LocalDateTime.now());
        }
        rightDao.delete(right);
    }

    private SystemRightJPA save(SystemRightJPA right) {
        // Stamped before the write so the stored row carries the time of this change.
        right.setLastUpdate(LocalDateTime.now());
        return rightDao.save(right);
    }
}
