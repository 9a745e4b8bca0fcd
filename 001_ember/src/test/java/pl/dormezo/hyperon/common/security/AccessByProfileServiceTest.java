/*
 * Checks AccessByProfileService. It judges the caller in SecurityContextHolder by that login's
 * rights as known to UsersCacheManager. Write on a profile is granted by PROD_W_<profile> or
 * PROD_W_ALL. In every case shown, a blank profile passes write and never counts as no-read,
 * whoever is signed in, including nobody.
 */
package pl.dormezo.hyperon.common.security;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.domain.SystemRights;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

import static org.assertj.core.api.Assertions.assertThat;

class AccessByProfileServiceTest extends CommonIntegrationTest {

    @Autowired AccessByProfileService access;
    @Autowired UsersCacheManager cache;

    /**
     * Clears the caller after each test so that the next one starts signed out.
     */
    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void theSignedInUsersProfileRightsDecide() {
        String profile = unique("P");
        // Registers the profile's rights. The user is then given the read and write codes built
        // from the same name.
        rightService.addProfileRights(profile);
        signIn(systemUser(UserStatus.ACTIVE, "PROD_R_" + profile, "PROD_W_" + profile));

        assertThat(access.isWriteRight(profile)).isTrue();
        assertThat(access.isNoReadRight(profile)).isFalse();
        assertThat(access.isWriteRight("OTHER")).isFalse();
        // A profile the user has no rights on is refused write and reported as no-read.
        assertThat(access.isNoReadRight("OTHER")).isTrue();
        // A blank profile of one space still passes write.
        assertThat(access.isWriteRight(" ")).isTrue();
    }

    @Test
    void theAllRightsCoverEveryProfileAndAnUnknownUserOnlyTheBlankOne() {
        signIn(systemUser(UserStatus.ACTIVE, SystemRights.PROD_W_ALL.name()));
        // PROD_W_ALL grants write on a profile that was never registered.
        assertThat(access.isWriteRight(unique("P"))).isTrue();
        // Write-all does not count as read, so "P" is still no-read.
        assertThat(access.isNoReadRight("P")).isTrue();

        // A login with no stored user gets no write, and the blank profile is still not no-read.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(unique("nobody"), null));
        assertThat(access.isWriteRight("P")).isFalse();
        assertThat(access.isNoReadRight("")).isFalse();
    }

    @Test
    void withNobodySignedInOnlyTheBlankProfilePasses() {
        // With a null user the cache answers null or false rather than throwing.
        assertThat(cache.getUserCacheEntry(null)).isNull();
        assertThat(cache.hasRight(null, SystemRights.PROD_W_ALL.name())).isFalse();
        assertThat(cache.getCurrentProfile(null)).isNull();

        // With no one signed in, only the blank profile passes write, and a named one is no-read.
        assertThat(access.isWriteRight("")).isTrue();
        assertThat(access.isWriteRight("MENU")).isFalse();
        assertThat(access.isNoReadRight("MENU")).isTrue();
    }

    /**
     * Sets only the user's login as principal. No password is checked on this path.
     */
    private static void signIn(SystemUser user) {
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user.getLogin(), null));
    }
}
