/*
 * Unchecked error for an unsupported setting; ("provider", "x", {"a"}) gives "Unsupported
 * provider: x, supported: [a]".
 */
package pl.dormezo.hyperon.common.security.oauth2;

import java.util.Set;

public class OAuth2PropertyException extends RuntimeException {

    public OAuth2PropertyException(String what, String value, Set<String> supported) {
        super("Unsupported " + what + ": " + value + ", supported: " + supported);
    }
}
