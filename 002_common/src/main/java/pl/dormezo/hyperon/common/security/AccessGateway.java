/*
 * Front door for login. authenticate checks that login and password are filled, refuses logins in
 * cool-down, then runs the credentials through the AuthenticationManager. On success it stores the
 * result in the security context, records a success event and registers the session.
 * authenticateOmittingPassword skips the password and builds the context straight from the loaded
 * UserDetails. Failures become an AuthResult carrying a user-facing message rather than an
 * exception, and a failure login event is recorded when the user can be loaded. The attempt
 * counters live in one LoginAttemptHolder owned by this instance.
 */
package pl.dormezo.hyperon.common.security;

import static pl.dormezo.hyperon.common.utils.Messages.message;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AccountStatusException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestContextHolder;

import pl.dormezo.hyperon.common.security.activedirectory.exception.EmptyFirstOrLastNameException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.InternalUserException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueLoginException;
import pl.dormezo.hyperon.common.security.domain.LoginEvent;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

public class AccessGateway {

    private static final Logger log = LoggerFactory.getLogger(AccessGateway.class);
    private static final String UNAUTHORIZED_MESSAGE = message("authorization.unauthorized");
    /**
     * These exceptions count as credential failures; subclasses count too, since each entry is
     * matched with isAssignableFrom.
     */
    private static final ImmutableSet<Class<? extends AuthenticationException>> AUTHENTICATION_EXCEPTIONS = ImmutableSet.of(
            BadCredentialsException.class,
            NotUniqueEmailException.class,
            NotUniqueLoginException.class,
            InternalUserException.class,
            EmptyFirstOrLastNameException.class
    );


    private final UserDetailsService userDetailsService;
    private final LoginEventService loginService;
    private final LoginAttemptHolder loginAttemptHolder;
    private final SessionRegistry sessionRegistry;
    private final AuthenticationManager authenticationManager;

    public AccessGateway(AuthenticationManager authenticationManager, UserDetailsService userDetailsService, LoginEventService loginService, LoginConfiguration loginConfiguration,
                         SessionRegistry sessionRegistry) {
        this.authenticationManager = authenticationManager;
        this.userDetailsService = userDetailsService;
        this.loginService = loginService;
        // The holder is built here rather than injected, so attempt counts exist only in this
        // gateway's memory and clamp the configured values.
        this.loginAttemptHolder = new LoginAttemptHolder(loginConfiguration.getMaxLoginAttempts(), loginConfiguration.getCoolDown());
        this.sessionRegistry = sessionRegistry;
    }

    /**
     * Uwierzytelnia użytkownika na podstawie podanego loginu i hasła
     *
     * @param login    -  login użytkownika
     * @param password - hasło
     */
    public AuthResult authenticate(String login, String password) {
        log.debug("Authenticate and role check for {}", login);
        if (StringUtils.isBlank(login) || StringUtils.isBlank(password)) {
            return new AuthResult(false, message("authorization.loginAndPasswordShouldBeFilled"));
        }
        // A login in cool-down is refused before the manager is called, so even the right password
        // fails until the window ends.
        if (loginAttemptHolder.reachedAttemptsLimit(login)){
            return createCoolDownAuthResult();
        }
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(login, password);
        log.trace("Attempt to authenticate with token {} ", token);
        try {
            return authenticate(login, token);
        } catch (AuthenticationException e) {
            // Only AuthenticationException becomes a failed result; other exceptions from the
            // manager leave the method.
            String message = getAuthExceptionMessage(login, e);
            return new AuthResult(false, message);
        }
    }

    private String getAuthExceptionMessage(String login, AuthenticationException e) {
        // The failure event is written before the message is chosen, for known and unknown
        // exceptions alike.
        saveFailureLoginEvent(login, e);
        if (isKnownException(e)){
            log.info("Authentication failed, reason:{}", e.getMessage());
            // BadCredentialsException shows the generic incorrect-password text, while other known
            // exceptions such as NotUniqueEmailException pass their own message to the user.
            return e.getClass().isAssignableFrom(BadCredentialsException.class) ? message(
                    "authorization.incorrectPassword") : e.getMessage();
        }
        // Unknown failures are logged with their stack trace but are shown to the user as a wrong
        // password.
        log.warn("Authentication failed", e); //include stacktrace
        return message("authorization.incorrectPassword");
    }

    private AuthResult createCoolDownAuthResult() {
        return new AuthResult(false, message("authorization.login.attempt.cooldown",
                loginAttemptHolder.getMaxAttempts(),
                loginAttemptHolder.getFailureCoolDown()));
    }

    private AuthResult authenticate(String login, UsernamePasswordAuthenticationToken token) {
        // Counting before the manager call keeps a failed attempt counted when authenticate
        // throws; only the reset below, reached on success, clears it.
        loginAttemptHolder.incrementAttempt(login);
        Authentication authentication = authenticationManager.authenticate(token);
        // Clearing first drops any authentication left on this thread from an earlier login before
        // the new one is stored.
        SecurityContextHolder.clearContext();
        SecurityContextHolder.getContext().setAuthentication(authentication);
        RequestContextHolder.currentRequestAttributes().getSessionId();
        // If no current user comes back, login still succeeds, but no event is saved and no
        // session is registered.
        Optional<MppUserDetails> userDetails = getCurrentUser();
        loginAttemptHolder.reset(login);
        userDetails.ifPresent(user -> {
            saveSuccessLoginEvent(user.getUser());
            registerNewSession(user);
        });
        return new AuthResult(true, message("authorization.passwordAndLoginMatch"));
    }

    private Optional<MppUserDetails> getCurrentUser() {
        return UserRoleChecker.currentUser();
    }

    private void registerNewSession(MppUserDetails user) {
        String sessionId = RequestContextHolder.currentRequestAttributes().getSessionId();
        // A null registry is tolerated. The session id comes from the current request, so this
        // needs an active request context.
        Optional.ofNullable(sessionRegistry).ifPresent(reg -> reg.registerNewSession(sessionId, user.getUser()));
    }

    private boolean isKnownException(AuthenticationException e) {
        Class<? extends AuthenticationException> clazz = e.getClass();
        if (isInstanceOfAuthenticationExceptions(clazz)) {
            return true;
        }
        // DisabledException is also treated as known, so its own message reaches the user.
        return clazz.isAssignableFrom(DisabledException.class);
    }

    /**
     * Uwierzytelnia użytkownika na podstawie loginu
     *
     * @param username -  login użytkownika
     */
    public AuthResult authenticateOmittingPassword(String username) {
        // No password check and no attempt counting: the user is loaded and placed in the context
        // directly. Any exception, including an unknown login, becomes an unauthorized result.
        log.debug("Only role checking for {}", username);
        try {
            UserDetails userDetails = userDetailsService.loadUserByUsername(username);
            SecurityContextHolder.clearContext();
            SecurityContextHolder.getContext().setAuthentication(new SimpleAuthentication(userDetails));
            return getCurrentUser()
                    .map(user -> authorizeUser(user, username))
                    .orElseGet(() -> new AuthResult(false, UNAUTHORIZED_MESSAGE));
        } catch (Exception e) {
            saveFailureLoginEvent(username, e);
            log.warn("Authentication fail: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    /**
     * Public so callers can record a success for an already-built user; a failure while saving the
     * event turns the result into unauthorized.
     */
    public AuthResult authorizeUser(MppUserDetails user, String username) {
        try {
            saveSuccessLoginEvent(user.getUser());
            return new AuthResult(true, message("authorization.passwordAndLoginMatch"));
        } catch (Exception e) {
            saveFailureLoginEvent(username, e);
            log.warn("Authorization failed: {}", e.getMessage());
            return new AuthResult(false, UNAUTHORIZED_MESSAGE);
        }
    }

    private void saveSuccessLoginEvent(SystemUser user) {
        loginService.saveLoginEvent(user, LoginEvent.Type.SUCCESS);
    }

    private void saveFailureLoginEvent(String username, Exception e) {
        try {
            // The user is loaded again so the event can be attached to it. An unknown login is
            // only logged, and exceptions outside both categories record nothing.
            MppUserDetails mppUser = (MppUserDetails) userDetailsService.loadUserByUsername(username);
            // This check comes first, so a DisabledException, which in Spring Security extends
            // AccountStatusException, is recorded as ACCOUNT_INACTIVE rather than BAD_CREDENTIALS.
            if (e instanceof AccountStatusException) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.ACCOUNT_INACTIVE);
            } else if (isInstanceOfAuthenticationExceptions(e.getClass())) {
                loginService.saveLoginEvent(mppUser.getUser(), LoginEvent.Type.BAD_CREDENTIALS);
            }
        } catch (UsernameNotFoundException ex) {
            log.error("username:{} not found", ex.getMessage());
        }
    }

    private boolean isInstanceOfAuthenticationExceptions(Class clazz) {
        return AUTHENTICATION_EXCEPTIONS.stream().anyMatch(e -> e.isAssignableFrom(clazz));
    }

}
