package pl.dormezo.hyperon.common.security;

/**
 * Outcome of a login call with the message for the user.
 */
public record AuthResult(boolean success, String message) {
}
