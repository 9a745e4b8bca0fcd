/*
 * Gates authorization on a Spring Security Authentication. authorize first rejects a null object,
 * an object whose type the subclass does not accept, or one not marked authenticated, logging the
 * reason at trace level. Only then does it pass the object to the subclass's tryAuthorize.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public abstract class AbstractAuthorizationManager {

    private static final Logger log = LoggerFactory.getLogger(AbstractAuthorizationManager.class);

    public boolean authorize(Authentication authentication) {
        if (!isAuthenticated(authentication)) {
            return false;
        }
        return tryAuthorize(authentication);
    }

    protected abstract boolean tryAuthorize(Authentication authentication);

    protected abstract boolean authenticationObjectTypeMatches(Authentication authentication);

    private boolean isAuthenticated(Authentication authentication) {
        if (Objects.isNull(authentication)) {
            log.trace("Cannot authorize, authentication is null.");
            return false;
        }
        // The type check runs after the null check and before tryAuthorize, so a subclass's
        // tryAuthorize never receives null or a token type it did not accept.
        if (!authenticationObjectTypeMatches(authentication)) {
            log.trace("Cannot authorize, authentication is of not expected type {}.", authentication.getClass().getName());
            return false;
        }
        if (!authentication.isAuthenticated()) {
            log.trace("Cannot authorize, user is not authenticated");
            return false;
        }
        return true;
    }
}
