/*
 * Gives static access to the signed-in user held in Spring Security's thread-bound
 * SecurityContextHolder; the class cannot be instantiated. currentUser returns empty when there is
 * no authentication or when the principal has another type, such as the anonymous user's string.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Optional;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class UserRoleChecker {

    private UserRoleChecker() {
    }

    /**
     * The signed-in user of this thread, when its principal is an MppUserDetails.
     */
    public static Optional<MppUserDetails> currentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof MppUserDetails user) {
            return Optional.of(user);
        }
        return Optional.empty();
    }
}
