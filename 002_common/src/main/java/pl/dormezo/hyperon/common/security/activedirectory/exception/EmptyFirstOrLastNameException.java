/*
 * An authentication failure that carries only a message; Spring Security handles it as a failed
 * login.
 */
package pl.dormezo.hyperon.common.security.activedirectory.exception;

import org.springframework.security.core.AuthenticationException;

public class EmptyFirstOrLastNameException extends AuthenticationException {

    public EmptyFirstOrLastNameException(String msg) {
        super(msg);
    }
}
