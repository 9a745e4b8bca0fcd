/*
 * Tests how users signing in through an identity provider become system users. The creator turns
 * the ID token claims into a user, creating it on first sight and matching it again by login
 * regardless of case. It syncs the user's roles to the role names the provider sends. It refuses a
 * missing surname or an email that another user already holds. The OIDC user service built from
 * the configuration wraps the creator and the users cache. That service must return the newly
 * signed-in user even while another user is already in the security context.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.SystemUserAttributeNotFoundException;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OAuth2SystemUserCreatorTest extends CommonIntegrationTest {

    @Autowired OAuth2SystemUserCreator creator;
    @Autowired UsersCacheManager cache;

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void aNewOidcLoginInASignedInSessionGivesTheNewUser() {
        // Built by hand from the configuration class, so the test holds its own service around the
        // shared creator and cache.
        OAuth2UserService<OidcUserRequest, OidcUser> service = new OAuth2UserServiceConfiguration(creator, cache).oidcUserService();
        // A bound request gives the service a session to work with.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        String first = unique("ext");
        String second = unique("ext");

        assertThat(service.loadUser(login(first)).getName()).isEqualTo(first);
        // Pretends the first user is already signed in on this thread before the second login
        // arrives.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(first, null, "ROLE_USER"));
        OidcUser user = service.loadUser(login(second));

        assertThat(user.getName()).isEqualTo(second);
        // The login may be stored in another case, so only a case-insensitive match is asserted.
        assertThat(((HyperonOidcUserDetails) user).getHyperonUserDetails().getUsername()).isEqualToIgnoringCase(second);
    }

    private static OidcUserRequest login(String login) {
        // A registration built in code, independent of the application's properties; the access
        // token differs for each login.
        ClientRegistration registration = ClientRegistration.withRegistrationId("idp").clientId("ember")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE).redirectUri("http://localhost/login")
                .authorizationUri("http://localhost/authorize").tokenUri("http://localhost/token").build();
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "access-" + login,
                Instant.now(), Instant.now().plusSeconds(60));
        return new OidcUserRequest(registration, accessToken, info(login, "Lopez", login + "@idp.local").getIdToken());
    }

    @Test
    void anIdentityProviderUserIsCreatedThenUpdatedIgnoringCaseWithTheRolesItNames() {
        SystemRole role = role();
        String login = unique("ext");

        // The role claims name one existing role and one unknown code, and only the existing role
        // is attached.
        SystemUser created = creator.createOrUpdate(login, info(login, "Lopez", login + "@idp.local", role.getCode(), "UNKNOWN_ROLE"));
        // Passes the same login upper-cased, with a new surname and no roles. It finds the first
        // user, and the update takes the new surname and clears the roles.
        SystemUser updated = creator.createOrUpdate(login.toUpperCase(), info(login, "Perez", login + "@idp.local"));

        assertThat(created.getRoles()).containsExactly(role);
        assertThat(userService.getUser(created.getId())).satisfies(user -> {
            // After the update, the stored login reads as the upper-cased form passed in.
            assertThat(user.getLogin()).isEqualTo(login.toUpperCase());
            assertThat(user.getLastName()).isEqualTo("Perez");
            assertThat(user.getStatus()).isEqualTo(UserStatus.EXTERNAL);
            assertThat(user.getRoles()).isEmpty();
        });
        assertThat(updated.getId()).isEqualTo(created.getId());
    }

    @Test
    void aMissingAttributeOrAnotherUsersEmailIsRefused() {
        SystemUser other = systemUser(UserStatus.ACTIVE);
        String login = unique("ext");

        // With no family_name claim the creator refuses, and its message names the surname.
        assertThatThrownBy(() -> creator.createOrUpdate(login, info(login, null, login + "@idp.local")))
                .isInstanceOf(SystemUserAttributeNotFoundException.class).hasMessageContaining("surname");
        // An email already used by another user is refused.
        assertThatThrownBy(() -> creator.createOrUpdate(login, info(login, "Lopez", other.getEmail())))
                .isInstanceOf(NotUniqueEmailException.class);
        // Neither refused call leaves a user behind under that login.
        assertThat(userService.getUserByLogin(login)).isNull();
    }

    private static HyperonOidcUserDetails info(String login, String lastName, String email, String... roles) {
        // Copied into a HashMap because Map.of gives an unmodifiable map, and the surname is put
        // in only when one is given.
        Map<String, Object> claims = new HashMap<>(Map.of("sub", login, "name", login, "given_name", "Ana", "email", email));
        if (lastName != null) {
            claims.put("family_name", lastName);
        }
        OidcIdToken token = new OidcIdToken("id-token-" + login, Instant.now(), Instant.now().plusSeconds(60), claims);
        // Each role string becomes an authority. The name claim, which here holds the login, is
        // the one read as the user's name.
        return new HyperonOidcUserDetails(List.of(roles).stream().map(SimpleGrantedAuthority::new).toList(), token, "name");
    }
}
