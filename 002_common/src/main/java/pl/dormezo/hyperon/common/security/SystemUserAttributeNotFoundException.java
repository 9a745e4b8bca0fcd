/*
 * Authentication failure raised when a required user attribute is empty during validation.
 */
package pl.dormezo.hyperon.common.security;

import org.springframework.security.core.AuthenticationException;

public class SystemUserAttributeNotFoundException extends AuthenticationException {

    public SystemUserAttributeNotFoundException(String msg) {
        super(msg);
    }

}
