/*
 * Immutable holder for the login attempt limit and the cool-down in seconds, read from
 * higson.studio.security.login properties with defaults of 3 and 20; LoginAttemptHolder caps them
 * at 5 and 30.
 */
package pl.dormezo.hyperon.common.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@lombok.Value
@Component
public class LoginConfiguration {

    int maxLoginAttempts;
    int coolDown;

    public LoginConfiguration(@Value("${higson.studio.security.login.attempts-limit:3}") int maxLoginAttempts,
                              @Value("${higson.studio.security.login.attempts-cooldown:20}") int coolDown) {
        this.maxLoginAttempts = maxLoginAttempts;
        this.coolDown = coolDown;
    }
}
