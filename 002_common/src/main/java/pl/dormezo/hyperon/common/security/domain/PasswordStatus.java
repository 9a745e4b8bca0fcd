/*
 * Password state, stored by constant name, so renaming breaks saved rows.
 */
package pl.dormezo.hyperon.common.security.domain;

public enum PasswordStatus {
    VALID, TEMPORARY
}
