/*
 * User state, stored by name in sec_user.status, which is required.
 */
package pl.dormezo.hyperon.common.security.domain;

public enum UserStatus {
    ACTIVE, INACTIVE, EXTERNAL
}
