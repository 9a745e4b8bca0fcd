/*
 * Carries only a message; as an AuthenticationException it makes the login attempt fail.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class NotUniqueEmailException extends AuthenticationException {

    public NotUniqueEmailException(String msg) {
        super(msg);
    }
}
