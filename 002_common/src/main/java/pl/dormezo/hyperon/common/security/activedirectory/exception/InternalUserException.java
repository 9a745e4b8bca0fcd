/*
 * An AuthenticationException with just a message, so throwing it ends authentication as failed.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class InternalUserException extends AuthenticationException {

    public InternalUserException(String msg) {
        super(msg);
    }
}
