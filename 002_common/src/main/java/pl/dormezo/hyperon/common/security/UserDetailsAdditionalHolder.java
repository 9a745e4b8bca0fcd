package pl.dormezo.hyperon.common.security;

/**
 * Account flags supplied from outside the stored user (e.g. by a directory).
 */
public interface UserDetailsAdditionalHolder {

    /**
     * These carry the same names as the account flags of Spring Security's UserDetails.
     */
    boolean isAccountNonExpired();

    boolean isAccountNonLocked();

    boolean isCredentialsNonExpired();

    boolean isEnabled();
}
