/*
 * Lazily caches each user's rights and preferences by login, loading an entry from the DAO on
 * first request. The watcher clears the whole map, and single logins can be evicted, so the next
 * lookup reloads from the database. Preferences can be reread or added into a cached entry in
 * place.
 */
package pl.dormezo.hyperon.common.security.cache;

import static java.util.Objects.nonNull;
import static org.slf4j.LoggerFactory.getLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.profiler.annotation.Profiling;
import pl.dormezo.hyperon.common.security.dao.UserJdbcDao;

@Service
@Profiling(profilerName = "userCache")
public class UsersCacheManager {

    private static final Logger log = getLogger(UsersCacheManager.class);

    private final UserJdbcDao dao;
    /**
     * ConcurrentHashMap rejects null keys, which is why every lookup checks the login for null
     * before touching the map.
     */
    private Map<String, UserCacheEntry> loginCache = new ConcurrentHashMap<>();

    @Autowired
    public UsersCacheManager(UserJdbcDao dao) {
        this.dao = dao;
    }

    public void invalidate() {
        loginCache.clear();
    }

    public void invalidate(String login) {
        loginCache.remove(login);
    }

    public UserCacheEntry getUserCacheEntry(String login) {
        reloadCache(login);

        // A null login or a user the DAO did not find yields null; if an invalidation lands
        // between the check and get, get also returns null.
        if (nonNull(login) && loginCache.containsKey(login)) {
            return loginCache.get(login);
        } else {
            return null;
        }
    }

    public boolean hasRight(String login, String rightCode) {
        // The entry is fetched once, so a watcher invalidating it meanwhile gives false and not a
        // null entry.
        UserCacheEntry entry = getUserCacheEntry(login);
        if (entry != null) {
            return entry.hasRight(rightCode);
        } else {
            return false;
        }
    }

    public String getCurrentProfile(String login) {
        UserCacheEntry entry = getUserCacheEntry(login);
        return entry != null ? entry.getCurrentProfile() : null;
    }

    /**
     * Logins the DAO does not find are not cached, so every later request for them queries the
     * database again.
     */
    private void reloadCache(String login) {
        if (nonNull(login) && !loginCache.containsKey(login)) {
            log.info("reloading user cache for user {}", login);
            UserCacheEntry user = reloadUser(login);

            if (user != null) {
                loginCache.put(login, user);
            }
        }
    }

    private UserCacheEntry reloadUser(String login) {
        UserCacheEntry dto = dao.getUserRights(login);
        // The DAO's result carries id 0 when the login is unknown; that is treated as no user.
        if (dto.getId() == 0) {
            return null;
        }

        // Preferences are filled into the same entry object before it is published in the map.
        dao.getUserPreferences(dto);

        return dto;
    }

    /**
     * A cached entry is updated in place and stays visible to its holders; on a miss, the full
     * entry, preferences included, is loaded instead.
     */
    public void reloadPreferences(String login) {
        log.info("reloading preferences for {}", login);
        UserCacheEntry current = loginCache.get(login);
        if (current != null) {
            dao.getUserPreferences(current);
        } else {
            reloadCache(login);
        }
    }

    /**
     * Loads the entry first so the preference lands in the cache; for an unknown login nothing is
     * stored.
     */
    public void addPreference(String login, String key, String value) {
        reloadCache(login);
        UserCacheEntry current = loginCache.get(login);
        if (current != null) {
            current.addPreference(key, value);
        }
    }
}
