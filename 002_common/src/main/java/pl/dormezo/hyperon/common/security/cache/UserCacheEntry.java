package pl.dormezo.hyperon.common.security.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import pl.dormezo.hyperon.common.security.AccessByProfileServiceImpl;

/**
 * A user's rights and preferences as cached for authorization; id 0 means an unknown user.
 */
@Data
public class UserCacheEntry {

    /** Preference holding the profile the user works in. */
    public static final String CURRENT_PROFILE_PREFERENCE = "currentProfile";
    /** Right to read parameters that have no access control. */
    public static final String READ_NO_AC_PARAMS_RIGHT = "PAR_R";
    /** Prefix of the rights to read an access-controlled parameter. */
    public static final String READ_AC_PARAM_PREFIX = "PAR_R_";

    private int id;
    /**
     * Insertion-ordered, so the rights keep the order they are added in, which is code order from
     * UserJdbcDao.
     */
    private Set<String> rights = new LinkedHashSet<>();
    private Map<String, String> preferences = new HashMap<>();

    public boolean hasRight(String right) {
        return rights.contains(right);
    }

    public String getPreference(String key) {
        return preferences.get(key);
    }

    public void addPreference(String key, String value) {
        preferences.put(key, value);
    }

    public String getCurrentProfile() {
        return getPreference(CURRENT_PROFILE_PREFERENCE);
    }

    public boolean canReadAnyACParam() {
        // Any single right with this prefix is enough, such as PAR_R_X. The bare PAR_R lacks the
        // underscore and does not count.
        return rights.stream().anyMatch(right -> right.startsWith(READ_AC_PARAM_PREFIX));
    }

    public boolean canReadNoACParams() {
        return hasRight(READ_NO_AC_PARAMS_RIGHT);
    }

    public Set<String> getDomainWriteRights() {
        // Returns a new set on each call, so changes to it do not reach the entry.
        return rightsStartingWith(AccessByProfileServiceImpl.WRITE_ACCESS_PREFIX);
    }

    public Set<String> getDomainReadRights() {
        return rightsStartingWith(AccessByProfileServiceImpl.READ_ACCESS_PREFIX);
    }

    private Set<String> rightsStartingWith(String prefix) {
        return rights.stream().filter(right -> right.startsWith(prefix)).collect(Collectors.toSet());
    }
}
