/*
 * Starts the program with OIDC sign-in for the studio and HTTP Basic for the runtime REST
 * endpoints. Both are set through test properties, with one client registration whose endpoints
 * are given relative to its issuer. One test feeds a made-up ID token and access token straight
 * into the OIDC user service. It checks that the provider's user is stored as an external system
 * user and kept in the HTTP session. The other test checks that an unauthenticated call to an
 * execution endpoint is challenged for Basic credentials.
 */
package pl.dormezo.hyperon.common.security;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.test.context.TestPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.oauth2.HyperonOidcUserDetails;
import pl.dormezo.hyperon.common.security.oauth2.HyperonSecurityOAuth2Properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The program with OAuth2 sign-in and the runtime REST security switched on in its settings. */
@TestPropertySource(properties = {
        "higson.studio.security.type=oauth2",
        "higson.runtime-rest.security.type=basic",
        "higson.studio.security.oauth2.clients[0].registration-id=idp",
        "higson.studio.security.oauth2.clients[0].issuer=http://localhost:8903/realm",
        "higson.studio.security.oauth2.clients[0].client-id=ember",
        "higson.studio.security.oauth2.clients[0].client-secret=s3cret",
        "higson.studio.security.oauth2.clients[0].authorization-grant-type=authorization_code",
        "higson.studio.security.oauth2.clients[0].authorization-method=client_secret_basic",
        "higson.studio.security.oauth2.clients[0].scopes=openid",
        "higson.studio.security.oauth2.clients[0].token-uri=/token",
        "higson.studio.security.oauth2.clients[0].authorization-endpoint=/auth",
        "higson.studio.security.oauth2.clients[0].userinfo=/userinfo",
        "higson.studio.security.oauth2.clients[0].jwk-uri=/certs"})
class SwitchedOnSecurityTest extends CommonIntegrationTest {

    // The OIDC user service bean behind the configured sign-in, called here without any real
    // identity provider.
    @Autowired OAuth2UserService<OidcUserRequest, OidcUser> oidcUserService;
    @Autowired HyperonSecurityOAuth2Properties oauth2;

    @AfterEach
    void clear() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void theProvidersIdTokenBecomesAnExternalSystemUserKeptInTheSession() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The service keeps its result in the current request's session, so a request is bound to
        // the thread first and removed again after each test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        String login = unique("oidc");
        // The claims carry the login as the name claim, plus a surname and an email; the email is
        // read back from the stored user below.
        OidcIdToken idToken = new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60),
                Map.of("sub", "42", "name", login, "given_name", "Ana", "family_name", "Lopez", "email", login + "@idp.local"));
        OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "access",
                Instant.now(), Instant.now().plusSeconds(60), Set.of("openid"));

        // Uses the first and only configured registration, so the test properties decide its
        // issuer and endpoints.
        OidcUser user = oidcUserService.loadUser(new OidcUserRequest(oauth2.getClientRegistrations().get(0), accessToken, idToken));

        // The returned user and the session attribute are one and the same instance.
        assertThat(user).isInstanceOf(HyperonOidcUserDetails.class).isSameAs(request.getSession().getAttribute("hyperonOidcUser"));
        assertThat(((HyperonOidcUserDetails) user).getHyperonUserDetails().getUsername()).isEqualTo(login);
        assertThat(userService.getUserByLogin(login)).satisfies(stored -> {
            // Users created from an identity provider are stored with the EXTERNAL status.
            assertThat(stored.getStatus()).isEqualTo(UserStatus.EXTERNAL);
            assertThat(stored.getEmail()).isEqualTo(login + "@idp.local");
        });
        // The relative token-uri is joined onto the issuer address, giving the issuer followed by
        // /token.
        assertThat(oauth2.getClientRegistrations().get(0).getProviderDetails().getTokenUri()).isEqualTo("http://localhost:8903/realm/token");
    }

    @Test
    void theExecutionEndpointsAskForHttpBasic() throws Exception {
        // No credentials are sent, so the runtime REST chain answers 401 and names Basic in its
        // challenge header.
        mvc.perform(get("/api/execution/anything")).andExpect(status().isUnauthorized())
                .andExpect(header().string("WWW-Authenticate", startsWith("Basic")));
    }
}
