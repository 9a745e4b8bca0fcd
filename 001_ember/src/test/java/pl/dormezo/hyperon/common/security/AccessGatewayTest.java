/*
 * Drives the login gateway end to end against the integration database, wiring it by hand from the
 * beans a host would use. A user details service feeds a DAO authentication provider, and the
 * gateway wraps that provider together with the login event service, the login limits and a
 * session registry. Each test builds a fresh gateway and binds a mock request before it runs. Each
 * test clears the security and request context afterwards, so signed-in state does not carry into
 * the next test. Stored login events are read back straight from their table to check what each
 * attempt recorded.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.mapper.SystemUserMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The gateway and the user details service as a host builds them from this part's beans. */
class AccessGatewayTest extends CommonIntegrationTest {

    @Autowired UserManagementDao userDao;
    @Autowired UsersCacheManager cache;
    @Autowired SystemUserMapper userMapper;
    @Autowired LoginEventService loginEvents;
    @Autowired LoginConfiguration loginConfiguration;

    HigsonUserDetailsService details;
    /**
     * A fresh registry for each test instance, so the single principal counted after sign-in is
     * this test's own.
     */
    SessionRegistryImpl sessions = new SessionRegistryImpl();
    AccessGateway gateway;

    @BeforeEach
    void build() {
        details = new HigsonUserDetailsService(userDao, cache, userMapper);
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(details);
        // Uses the base class's encoder, so the hashes stored for users made by systemUser match
        // the plain PASSWORD.
        provider.setPasswordEncoder(passwordEncoder);
        gateway = new AccessGateway(new ProviderManager(provider), details, loginEvents, loginConfiguration, sessions);
        // Binds a mock request to the thread, so any code that looks up the current request during
        // authenticate finds one.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    }

    @AfterEach
    void clear() {
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void wrongPasswordsAreRefusedUntilTheLoginLocksAndTheRightOneSignsIn() {
        SystemUser user = systemUser(UserStatus.ACTIVE, unique("PROD_R"));
        String login = user.getLogin();

        assertThat(gateway.authenticate(login, "wrong")).isEqualTo(new AuthResult(false, "Incorrect login or password."));
        assertThat(gateway.authenticate(login, PASSWORD)).isEqualTo(new AuthResult(true, "Signed in."));
        assertThat(UserRoleChecker.currentUser()).get().extracting(MppUserDetails::getUser).isEqualTo(userService.getUser(user.getId()));
        assertThat(sessions.getAllPrincipals()).hasSize(1);

        // Here the limit is 3, and the expected events show three BAD_CREDENTIALS after SUCCESS.
        // That only holds if the earlier success restarted the failure count.
        for (int i = 0; i < loginConfiguration.getMaxLoginAttempts(); i++) {
            gateway.authenticate(login, "wrong");
        }
        // The locked login is refused even with the right password, and the event list below shows
        // that this refusal stored no event.
        assertThat(gateway.authenticate(login, PASSWORD).message()).startsWith("Too many failed attempts (3)");
        assertThat(events(login)).containsExactly("BAD_CREDENTIALS", "SUCCESS", "BAD_CREDENTIALS", "BAD_CREDENTIALS", "BAD_CREDENTIALS");
        // A blank password gets its own message rather than the bad-credentials one, even while
        // the login is still locked.
        assertThat(gateway.authenticate(login, " ").message()).isEqualTo("Login and password must be filled in.");
    }

    @Test
    void anInactiveUserIsRefusedAndItsEventStored() {
        SystemUser user = systemUser(UserStatus.INACTIVE);

        assertThat(gateway.authenticate(user.getLogin(), PASSWORD).success()).isFalse();
        assertThat(events(user.getLogin())).containsExactly("ACCOUNT_INACTIVE");
    }

    @Test
    void theUserDetailsCarryTheCachedRightsAsAuthorities() {
        String right = unique("PROD_W");
        SystemUser user = systemUser(UserStatus.ACTIVE, right);

        // Calls the details service directly, without going through the gateway or any password
        // check.
        MppUserDetails loaded = details.loadUserByUsername(user.getLogin());
        assertThat(loaded.getAuthorities()).extracting(GrantedAuthority::getAuthority).containsExactly(right);
        assertThat(loaded.isAccountNonLocked()).isTrue();
        assertThat(loaded.getUser().getRoles()).hasSize(1);
        // An unknown login surfaces as UsernameNotFoundException rather than a null result.
        assertThatThrownBy(() -> details.loadUserByUsername(unique("nobody"))).isInstanceOf(UsernameNotFoundException.class);
    }

    private List<String> events(String login) {
        // Ordered by id, so the list follows the order in which the events were stored.
        return jdbc.queryForList("select event_type from sec_login_event where login = ? order by id", String.class, login);
    }
}
