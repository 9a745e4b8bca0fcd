/*
 * Exercises the right and user services against the database. On the right side it covers saving a
 * right into a set of roles and later replacing that set. It also covers the per-profile and
 * per-tag right pairs that follow renames and deletes, and importing a right by code. On the user
 * side it covers hashed passwords, cached preferences, role membership and password reset tokens.
 * Each test makes its own codes and logins through unique, so the tests share the database without
 * clashing.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

import static org.assertj.core.api.Assertions.assertThat;

class UserAndRightManagementTest extends CommonIntegrationTest {

    @Test
    void aRightIsSavedIntoExactlyTheGivenRolesAndItsCodeIsChecked() {
        SystemRole first = role();
        SystemRole second = role();
        SystemRightDto dto = new SystemRightDto();
        dto.setCode(unique("RIGHT"));
        // The role set given here is the right's whole membership; the second save below shows
        // that it replaces the old set rather than adding to it.
        rightService.save(dto, Set.of(first, second));
        SystemRightDto saved = rightService.getRight(dto.getCode());

        assertThat(saved.getRoles()).containsExactlyInAnyOrder(first, second);
        // The creation date is filled in by the service, not by the caller.
        assertThat(saved.getCreateDate()).isNotNull();
        assertThat(rightService.isCodeUsed(dto.getCode(), null)).isTrue();
        // Passing the right's own id leaves that right out, so an edit that keeps its code is not
        // reported as a clash; with null, every right counts.
        assertThat(rightService.isCodeUsed(dto.getCode(), saved.getId())).isFalse();

        saved.setDescription("changed");
        rightService.save(saved, Set.of(second));
        assertThat(rightService.getRight(dto.getCode())).extracting(SystemRightDto::getDescription, SystemRightDto::getRoles)
                .containsExactly("changed", Set.of(second));

        // After deletion, getRight returns null rather than throwing.
        rightService.delete(saved.getId());
        assertThat(rightService.getRight(dto.getCode())).isNull();
        assertThat(rightService.getRights()).extracting(SystemRightDto::getCode).doesNotContain(dto.getCode());
    }

    @Test
    void profileAndTagRightsAreAddedRenamedAndDeletedInPairs() {
        String profile = unique("P");
        String renamed = unique("Q");
        // One call creates the profile's rights, and their codes include PROD_W_ followed by the
        // profile name.
        rightService.addProfileRights(profile);
        assertThat(rightService.isRightsForProfile(profile)).isTrue();
        // A rename moves the rights to the new name: the old name has none left, and PROD_W_ plus
        // the new name exists.
        rightService.changeProfileRights(profile, renamed);
        assertThat(rightService.isRightsForProfile(profile)).isFalse();
        assertThat(rightService.getRight("PROD_W_" + renamed)).isNotNull();
        rightService.deleteProfileAccessRights(renamed);
        assertThat(rightService.isRightsForProfile(renamed)).isFalse();

        String tag = unique("T");
        rightService.addTagAccessRights(tag);
        // Renaming a tag drops the TAG_R_ code of the old name and creates TAG_W_ for the new one.
        rightService.changeTagAccessRights(tag, tag + "X");
        assertThat(rightService.getRight("TAG_R_" + tag)).isNull();
        assertThat(rightService.getRight("TAG_W_" + tag + "X")).isNotNull();
        // Deleting by the new name leaves no TAG_R_ right behind for it.
        rightService.deleteTagAccessRights(tag + "X");
        assertThat(rightService.getRight("TAG_R_" + tag + "X")).isNull();

        SystemRightDto imported = new SystemRightDto();
        imported.setCode(unique("IMP"));
        imported.setDescription("one");
        // Importing the same code twice updates the stored right instead of adding a second one,
        // so the later description wins.
        rightService.importRight(imported);
        imported.setDescription("two");
        rightService.importRight(imported);
        assertThat(rightService.getRight(imported.getCode()).getDescription()).isEqualTo("two");
    }

    @Test
    void usersKeepHashedPasswordsPreferencesRolesAndResetTokens() {
        SystemUser user = systemUser(UserStatus.ACTIVE);
        SystemUser stored = userService.getUserByLogin(user.getLogin());
        // The stored password differs from the plain text and is compared through
        // isPasswordMatching.
        assertThat(stored.getPassword()).isNotEqualTo(PASSWORD);
        assertThat(userService.isPasswordMatching(PASSWORD, stored)).isTrue();

        userService.changePassword(user.getId(), "other-pass", false, PasswordStatus.VALID);
        assertThat(userService.isPasswordMatching("other-pass", userService.getUser(user.getId()))).isTrue();

        userService.modifyOrCreateSystemUserPreference(user.getLogin(), "theme", "dark");
        // Preferences are read back through the user's cache entry, so a change shows there right
        // after the call.
        assertThat(userService.getUserCacheEntry(user.getLogin()).getPreference("theme")).isEqualTo("dark");
        userService.removeSystemUserPreference(user.getLogin(), "theme", "dark");
        assertThat(userService.getUserCacheEntry(user.getLogin()).getPreference("theme")).isNull();

        SystemRole role = role();
        userService.addRoleToUsers(List.of(user), role);
        assertThat(userService.getUser(user.getId()).getRoles()).contains(role);
        userService.removeRoleFromUsers(List.of(user), role);
        assertThat(userService.getUser(user.getId()).getRoles()).doesNotContain(role);

        // A token is issued for a known email and resolves back to the same user; an unknown email
        // gives null instead of a token.
        String token = userService.addActiveResetPasswordToken(user.getEmail());
        assertThat(userService.getUserByPasswordToken(token).getId()).isEqualTo(user.getId());
        assertThat(userService.getPasswordTokenByEmail(user.getEmail()).getToken()).isEqualTo(token);
        assertThat(userService.addActiveResetPasswordToken(unique("nobody"))).isNull();
        // Lookup by login ignores case, so the upper-cased login finds the same user.
        assertThat(userService.getUserByLoginWithIgnoreCase(user.getLogin().toUpperCase())).get()
                .extracting(SystemUser::getId).isEqualTo(user.getId());
    }
}
