/*
 * Contract for user accounts: lookup by id, login or e-mail; create, update, modify and import;
 * preferences; role assignment; password changes and encoding; and reset-password tokens. It also
 * exposes each user's cached rights and preferences as a UserCacheEntry.
 */
package pl.dormezo.hyperon.common.security;

import java.util.List;
import java.util.Optional;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordMailType;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

public interface UserManagementService {

    List<SystemUser> getUsers();

    SystemUser getUser(Integer id);

    SystemUser getUserByLogin(String login);

    /**
     * Returns an Optional, while getUserByLogin and getUserByEmail return the user directly.
     */
    Optional<SystemUser> getUserByLoginWithIgnoreCase(String login);

    /**
     * SystemUserValidator treats a null result as meaning no user has this e-mail.
     */
    SystemUser getUserByEmail(String email);

    List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status);

    /**
     * Both overloads return the updated SystemUser, one keyed by login and one by user object.
     */
    SystemUser modifyOrCreateSystemUserPreference(String login, String key, String value);

    SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String key, String value);

    void add(SystemUser user, boolean sendMail);

    void update(SystemUser user);

    void modify(SystemUser user);

    void changePassword(Integer userId, String password, boolean sendMail, PasswordStatus status);

    void addOrUpdateResetPasswordToken(String login, ResetPasswordMailType type);

    String addActiveResetPasswordToken(String userNameOrEmail);

    ResetPasswordToken getPasswordTokenByEmail(String email);

    SystemUser getUserByPasswordToken(String resetPasswordTokenWithBarSplitted);

    void persistPasswordToken(ResetPasswordToken resetPasswordToken);

    void removeRoleFromUsers(List<SystemUser> users, SystemRole role);

    void addRoleToUsers(List<SystemUser> users, SystemRole role);

    void importUser(SystemUser userUpdated);

    List<String> getUsersToFilter();

    SystemUser removeSystemUserPreference(String login, String key, String value);

    UserCacheEntry getUserCacheEntry(String login);

    Optional<SystemUser> getUserByLoginCommonData(String login);

    String passwordEncode(String rawPassword);

    boolean isPasswordMatching(String rawPassword, SystemUser user);
}
