/*
 * A message-only AuthenticationException; throwing it fails the current authentication attempt.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class NotUniqueLoginException extends AuthenticationException {

    public NotUniqueLoginException(String msg) {
        super(msg);
    }
}
