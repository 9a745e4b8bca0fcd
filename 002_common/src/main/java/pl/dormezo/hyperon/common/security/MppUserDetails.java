/*
 * Adapts a stored user plus its cached rights and preferences to Spring Security's UserDetails
 * contract. Authorities, right checks and preferences are all answered from the UserCacheEntry,
 * while login, password and status come from the SystemUser. The optional
 * UserDetailsAdditionalHolder, when present, overrides the account-state flags; when absent, those
 * flags default to true, except locking, which falls back to the user status. refresh swaps the
 * user and cache entry in place and keeps the holder.
 */
package pl.dormezo.hyperon.common.security;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.slf4j.LoggerFactory.getLogger;
import static pl.dormezo.hyperon.common.security.AuthoritiesCache.getAuthority;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.dto.SystemUserPreference;

public class MppUserDetails implements UserDetails {

    private static final Logger log = getLogger(MppUserDetails.class);
    private static final long serialVersionUID = -449783697128600774L;
    private static final String PARAM_WRITE_RIGHT_PREFIX = "PAR_W";

    /**
     * All three fields are transient, so a serialized instance comes back with them null and every
     * method that dereferences them fails until they are set again.
     */
    private transient SystemUser user;
    private transient UserCacheEntry userCacheEntry;
    private transient UserDetailsAdditionalHolder userDetailsAdditionalHolder;


    public MppUserDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        this.user = user;
        this.userCacheEntry = userCacheEntry;
        this.userDetailsAdditionalHolder = userDetailsAdditionalHolder;
    }

    public static MppUserDetails createMppUserDetails(SystemUser user, UserCacheEntry userCacheEntry) {
        return new MppUserDetails(user, userCacheEntry, null);
    }

    public static MppUserDetails createMppUserDetailsWithAdditionalDetails(SystemUser user, UserCacheEntry userCacheEntry, UserDetailsAdditionalHolder userDetailsAdditionalHolder) {
        return new MppUserDetails(user, userCacheEntry, userDetailsAdditionalHolder);
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A fresh list is built on each call, so callers may modify it; with no cache entry the
        // user simply has no authorities.
        List<GrantedAuthority> authorities = new ArrayList<>();
        if (userCacheEntry == null) {
            return authorities;
        }
        userCacheEntry.getRights().forEach(right -> authorities.add(getAuthority(right)));
        return authorities;
    }

    /**
     * Returns empty when there is no cache entry or the stored value is blank (null, empty or
     * whitespace only), so a preference set to "  " reads as unset.
     */
    public Optional<SystemUserPreference> getPreference(String userPreference) {
        if (userCacheEntry == null) {
            return Optional.empty();
        }

        String value = userCacheEntry.getPreference(userPreference);

        if (isBlank(value)) {
            return Optional.empty();
        }

        SystemUserPreference result = new SystemUserPreference();
        result.setKey(userPreference);
        result.setValue(value);

        return Optional.of(result);
    }

    /**
     * Only the user and cache entry are replaced; the additional holder given at construction
     * stays in force.
     */
    public void refresh(SystemUser userUpdated, UserCacheEntry userCacheEntry) {
        this.user = userUpdated;
        this.userCacheEntry = userCacheEntry;
    }

    @Override
    public String getPassword() {
        // Assumes user is non-null; there is no guard here or in getUsername.
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getLogin();
    }

    @Override
    public boolean isAccountNonExpired() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isAccountNonExpired();
    }

    @Override
    public boolean isAccountNonLocked() {
        // Without a holder the account counts as locked unless the status is exactly ACTIVE,
        // unlike the other flags, which default to true.
        return userDetailsAdditionalHolder != null ? userDetailsAdditionalHolder.isAccountNonLocked() : user.getStatus() == UserStatus.ACTIVE;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isCredentialsNonExpired();
    }

    @Override
    public boolean isEnabled() {
        return userDetailsAdditionalHolder == null || userDetailsAdditionalHolder.isEnabled();
    }

    /**
     * A missing cache entry means no rights at all, and the miss is logged at trace level with the
     * entry id to help trace denied checks.
     */
    public boolean hasRight(String right) {
        if (Objects.isNull(userCacheEntry)) {
            log.trace("User cache entry is null.");
            return false;
        }
        boolean hasRight = userCacheEntry.hasRight(right);
        if (hasRight) {
            return true;
        }
        log.trace("User does not have correct rights. Expected right {}, {}", right, userCacheEntry.getId());
        return false;
    }

    /**
     * Unlike hasRight, these helpers do not check for a null cache entry, so callers must only use
     * them once one is set.
     */
    private boolean canReadAnyACParam() {
        return userCacheEntry.canReadAnyACParam();
    }

    private boolean canReadNoACParam() {
        return userCacheEntry.canReadNoACParams();
    }

    boolean canReadAnyParam() {
        return canReadAnyACParam() || canReadNoACParam();
    }

    /**
     * Matches any right whose code begins with "PAR_W"; for example, "PAR_W_X" counts, while
     * "PAR_R_X" does not.
     */
    boolean hasAnyParamWriteRight() {
        return userCacheEntry.getRights()
                .stream()
                .anyMatch(right -> right.startsWith(PARAM_WRITE_RIGHT_PREFIX));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MppUserDetails that = (MppUserDetails) o;
        // Equality and hashCode use only the user and cache entry, so two instances that differ
        // only in their holder are equal.
        return Objects.equals(user, that.user) &&
                Objects.equals(userCacheEntry, that.userCacheEntry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, userCacheEntry);
    }

    public SystemUser getUser() {
        return user;
    }

    public void setUser(SystemUser user) {
        this.user = user;
    }

    public UserCacheEntry getUserCacheEntry() {
        return userCacheEntry;
    }
}
