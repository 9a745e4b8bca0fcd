/*
 * Kind of mail tied to a reset token, stored by constant name.
 */
package pl.dormezo.hyperon.common.security.domain;

public enum ResetPasswordMailType {
    NEW_USER, RESET_PASSWORD
}
