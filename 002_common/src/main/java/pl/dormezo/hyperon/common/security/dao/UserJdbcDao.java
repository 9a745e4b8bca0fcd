package pl.dormezo.hyperon.common.security.dao;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;

/**
 * Reads the users cache data straight from the user tables.
 */
@Repository
@RequiredArgsConstructor
public class UserJdbcDao {

    private final JdbcTemplate jdbcTemplate;

    /**
     * The latest change time over users, roles and rights; null while all tables are empty.
     */
    public Date getLastUpdate() {
        // Each table gives its own maximum. The outer max picks the latest, and SQL max skips the
        // nulls from empty tables.
        return jdbcTemplate.queryForObject(
                "select max(t) from (select max(last_update) t from sec_user"
                        + " union all select max(last_update) from sec_role"
                        + " union all select max(last_update) from sec_right) x", Date.class);
    }

    /**
     * The user's id and the codes of the rights of all its roles; id 0 when the login is unknown.
     */
    public UserCacheEntry getUserRights(String login) {
        UserCacheEntry entry = new UserCacheEntry();
        // Uses a list rather than queryForObject, so an unknown login gives an empty list instead
        // of an exception.
        List<Integer> ids = jdbcTemplate.queryForList("select id from sec_user where login = ?", Integer.class, login);
        if (ids.isEmpty()) {
            return entry;
        }
        entry.setId(ids.get(0));
        // Distinct because two roles may grant the same right. Code order feeds the entry's
        // ordered set.
        entry.getRights().addAll(jdbcTemplate.queryForList(
                "select distinct r.code from sec_right r"
                        + " join sec_role_right rr on rr.right_id = r.id"
                        + " join sec_user_role ur on ur.role_id = rr.role_id"
                        + " where ur.user_id = ? order by r.code", String.class, entry.getId()));
        return entry;
    }

    /**
     * Replaces the entry's preferences with the stored ones.
     */
    public void getUserPreferences(UserCacheEntry entry) {
        // Cleared first, so preferences removed from the table do not linger in the entry.
        entry.getPreferences().clear();
        jdbcTemplate.query("select pref_key, pref_value from sec_user_preference where user_id = ?",
                rs -> {
                    entry.addPreference(rs.getString(1), rs.getString(2));
                }, entry.getId());
    }
}
