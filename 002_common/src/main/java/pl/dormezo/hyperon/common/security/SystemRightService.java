/*
 * Declares the operations that list, look up, save, delete and import system rights, and that keep
 * tag and profile access rights in step when tags or profiles are added, renamed or deleted.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;
import java.util.Set;

import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemRole;

public interface SystemRightService {
    List<SystemRightDto> getRights();

    SystemRightDto getRight(String right);

    void delete(Integer id);

    void save(SystemRightDto systemRightDto, Set<SystemRole> roles);

    boolean isCodeUsed(String code, Integer id);

    void addTagAccessRights(String tag);

    void changeTagAccessRights(String tag, String newTag);

    void deleteTagAccessRights(String tag);

    void importRight(SystemRightDto right);

    void changeProfileRights(String profile, String newProfile);

    void addProfileRights(String profile);

    void deleteProfileAccessRights(String profile);

    boolean isRightsForProfile(String newProfile);
}
