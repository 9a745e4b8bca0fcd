/*
 * Checks that the users cache builds an entry from the stored user with its id, rights and
 * current-profile preference. It also checks that the cache gives null for an unknown login.
 * Finally, a watcher run picks up a right added to the user's role.
 */
package pl.dormezo.hyperon.common.security.cache;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

import static org.assertj.core.api.Assertions.assertThat;

class UsersCacheManagerTest extends CommonIntegrationTest {

    @Autowired UsersCacheManager cache;
    @Autowired UserCacheWatcher watcher;

    @Test
    void aStoredUserIsLoadedWithRightsAndPreferencesAndTheWatcherDropsItAfterAChange() {
        String right = unique("PROD_R");
        SystemUser user = systemUser(UserStatus.ACTIVE, right);
        // Stored under the cache's current-profile key, so getCurrentProfile reads it back as
        // LIFE.
        userService.modifyOrCreateSystemUserPreference(user.getLogin(), UserCacheEntry.CURRENT_PROFILE_PREFERENCE, "LIFE");

        UserCacheEntry entry = cache.getUserCacheEntry(user.getLogin());
        assertThat(entry.getId()).isEqualTo(user.getId());
        assertThat(entry.getRights()).containsExactly(right);
        assertThat(cache.getCurrentProfile(user.getLogin())).isEqualTo("LIFE");
        assertThat(cache.getUserCacheEntry(unique("nobody"))).isNull();

        // a right added to the user's role elsewhere: the row's last update moves, the watcher sees it
        String added = unique("PROD_W");
        SystemRightDto dto = new SystemRightDto();
        dto.setCode(added);
        rightService.save(dto, Set.copyOf(user.getRoles()));
        // Runs one watcher pass directly instead of waiting for the schedule, so the check below
        // does not depend on timing.
        watcher.watch();

        assertThat(cache.hasRight(user.getLogin(), added)).isTrue();
    }
}
