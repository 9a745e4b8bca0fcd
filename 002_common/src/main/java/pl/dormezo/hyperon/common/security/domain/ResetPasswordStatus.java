/*
 * Reset token state, saved as its name in sec_reset_password_token.status.
 */
package pl.dormezo.hyperon.common.security.domain;

public enum ResetPasswordStatus {
    ACTIVE, USED
}
