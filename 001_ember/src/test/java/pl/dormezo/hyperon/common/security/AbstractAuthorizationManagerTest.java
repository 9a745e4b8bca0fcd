/*
 * Checks the template behind AbstractAuthorizationManager.authorize. The anonymous subclass passes
 * only UsernamePasswordAuthenticationToken by type and only the name "ana" in tryAuthorize. The
 * cases show that a true answer needs a non-null, authenticated caller of the matching type whose
 * check passes.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import static org.assertj.core.api.Assertions.assertThat;

class AbstractAuthorizationManagerTest {

    /** Authorizes signed-in username/password callers named "ana". */
    private final AbstractAuthorizationManager manager = new AbstractAuthorizationManager() {
        protected boolean tryAuthorize(Authentication authentication) {
            return "ana".equals(authentication.getName());
        }

        protected boolean authenticationObjectTypeMatches(Authentication authentication) {
            return authentication instanceof UsernamePasswordAuthenticationToken;
        }
    };

    @Test
    void onlyAnAuthenticatedCallerOfTheRightTypeReachesTheSubclassCheck() {
        assertThat(manager.authorize(UsernamePasswordAuthenticationToken.authenticated("ana", null, List.of()))).isTrue();
        // The right type and authenticated, but tryAuthorize refuses the name "eve".
        assertThat(manager.authorize(UsernamePasswordAuthenticationToken.authenticated("eve", null, List.of()))).isFalse();
        // "ana" but unauthenticated, refused before the name matters.
        assertThat(manager.authorize(UsernamePasswordAuthenticationToken.unauthenticated("ana", null))).isFalse();
        // TestingAuthenticationToken built with authorities counts as authenticated, so the
        // refusal comes from the type check.
        assertThat(manager.authorize(new TestingAuthenticationToken("ana", null, List.of()))).isFalse();
        // Null answers false rather than throwing.
        assertThat(manager.authorize(null)).isFalse();
    }
}
