package pl.dormezo.hyperon.common.utils;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * The signed-in user's name on this thread, null when nobody is signed in.
     */
    public static String getCurrentUserName() {
        // An anonymous authentication still counts: its name is returned, not null.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
