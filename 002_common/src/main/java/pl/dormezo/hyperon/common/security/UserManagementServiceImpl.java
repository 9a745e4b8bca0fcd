/*
 * Manages stored users, their roles and preferences, and reset-password tokens over the user, role
 * and token DAOs, mapping entities to SystemUser DTOs. Every user write goes through the private
 * save, which stamps lastUpdate and registers an after-commit hook that drops the login from
 * UsersCacheManager. That registration needs active transaction synchronization, which the
 * class-level @Transactional supplies. copyData is shared by add, update, modify and importUser,
 * and it replaces the roles with those found by id. Tokens are kept to one active token per user:
 * createActiveToken reuses that token and gives it a fresh UUID.
 */
package pl.dormezo.hyperon.common.security;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import pl.dormezo.hyperon.common.security.cache.UserCacheEntry;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dao.ResetPasswordTokenDao;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.dao.UserManagementDao;
import pl.dormezo.hyperon.common.security.domain.PasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordMailType;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.mapper.SystemUserMapper;

/**
 * Users over this part's tables. Every change stamps the user's last update (read by the users
 * cache watcher) and, once committed, drops the login from this node's users cache. This part sends no mail: where
 * a mail is asked for, the reset token it would carry is created.
 */
@Service
@Transactional
@RequiredArgsConstructor
public class UserManagementServiceImpl implements UserManagementService {

    private final UserManagementDao userDao;
    private final SystemRoleDao roleDao;
    private final ResetPasswordTokenDao tokenDao;
    private final SystemUserMapper userMapper;
    private final UsersCacheManager usersCache;
    private final PasswordEncoder passwordEncoder;

    @Override
    @Transactional(readOnly = true)
    public List<SystemUser> getUsers() {
        return userDao.findAll().stream().map(userMapper::toDto).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUser(Integer id) {
        // An unknown id gives null rather than an exception.
        return userDao.findById(id).map(userMapper::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByLogin(String login) {
        return userMapper.toDto(userDao.findByLogin(login));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<SystemUser> getUserByLoginWithIgnoreCase(String login) {
        // The query lowers both sides, so "Admin" finds the login "admin".
        return userDao.findByLoginIgnoreCase(login).map(userMapper::toDto);
    }

    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByEmail(String email) {
        // Several users may share an e-mail; the first match is taken, and no match gives null.
        return userDao.findByEmail(email).stream().findFirst().map(userMapper::toDto).orElse(null);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResetPasswordToken> getPasswordTokensByStatus(ResetPasswordStatus status) {
        return tokenDao.findByStatus(status);
    }

    @Override
    public SystemUser modifyOrCreateSystemUserPreference(String login, String key, String value) {
        // For an unknown login, findByLogin gives null, so the next line throws
        // NullPointerException before anything is written.
        SystemUserJPA entity = userDao.findByLogin(login);
        // put adds the key, or overwrites its value if the key is already present.
        entity.getPreferences().put(key, value);
        save(entity);
        return userMapper.toDto(entity);
    }

    @Override
    public SystemUser modifyOrCreateSystemUserPreference(SystemUser user, String key, String value) {
        // Only the login of the given user is read.
        return modifyOrCreateSystemUserPreference(user.getLogin(), key, value);
    }

    @Override
    public void add(SystemUser user, boolean sendMail) {
        SystemUserJPA entity = new SystemUserJPA();
        copyData(user, entity);
        // A null password leaves the entity's password unset; a given password is stored hashed.
        if (user.getPassword() != null) {
            entity.setPassword(passwordEncoder.encode(user.getPassword()));
        }
        // The generated id is written back into the caller's DTO.
        user.setId(save(entity).getId());
        if (sendMail) {
            // The token is looked up by login, so the user must already have been saved above.
            addOrUpdateResetPasswordToken(user.getLogin(), ResetPasswordMailType.NEW_USER);
        }
    }

    /**
     * Like modify, and also stores the user's password as given (a hash, as getUser returns it).
     */
    @Override
    public void update(SystemUser user) {
        // A missing id throws NoSuchElementException and rolls the transaction back.
        SystemUserJPA entity = userDao.findById(user.getId()).orElseThrow();
        copyData(user, entity);
        entity.setPassword(user.getPassword());
        save(entity);
    }

    @Override
    public void modify(SystemUser user) {
        // Password and password status stay as stored; only copyData's fields and the roles
        // change.
        SystemUserJPA entity = userDao.findById(user.getId()).orElseThrow();
        copyData(user, entity);
        save(entity);
    }

    /**
     * sendMail asks for nothing here: a changed password carries no token, and this part sends no
     * mail.
     */
    @Override
    public void changePassword(Integer userId, String password, boolean sendMail, PasswordStatus status) {
        SystemUserJPA entity = userDao.findById(userId).orElseThrow();
        // Hashed with the injected PasswordEncoder before it is stored.
        entity.setPassword(passwordEncoder.encode(password));
        entity.setPasswordStatus(status);
        save(entity);
    }

    @Override
    public void addOrUpdateResetPasswordToken(String login, ResetPasswordMailType type) {
        // An unknown login passes null to createActiveToken, which then throws
        // NullPointerException on user.getId().
        createActiveToken(userDao.findByLogin(login), type);
    }

    /**
     * Null when no user has this login or e-mail.
     */
    @Override
    public String addActiveResetPasswordToken(String userNameOrEmail) {
        // The login is tried first; only when no user has it is the value tried as an e-mail,
        // taking the first match.
        SystemUserJPA entity = userDao.findByLogin(userNameOrEmail);
        if (entity == null) {
            entity = userDao.findByEmail(userNameOrEmail).stream().findFirst().orElse(null);
        }
        return entity == null ? null : createActiveToken(entity, ResetPasswordMailType.RESET_PASSWORD).getToken();
    }

    @Override
    @Transactional(readOnly = true)
    public ResetPasswordToken getPasswordTokenByEmail(String email) {
        // Only an active token is found, and only the first one if several users share the e-mail.
        return tokenDao.findFirstByUserEmailAndStatus(email, ResetPasswordStatus.ACTIVE);
    }

    /**
     * The token is the dash-separated form addActiveResetPasswordToken hands out; null when it is
     * not active.
     */
    @Override
    @Transactional(readOnly = true)
    public SystemUser getUserByPasswordToken(String resetPasswordTokenWithBarSplitted) {
        ResetPasswordToken token = tokenDao.findByTokenAndStatus(resetPasswordTokenWithBarSplitted, ResetPasswordStatus.ACTIVE);
        return token == null ? null : userMapper.toDto(token.getUser());
    }

    @Override
    public void persistPasswordToken(ResetPasswordToken resetPasswordToken) {
        // Written as given, without touching the user or the cache.
        tokenDao.save(resetPasswordToken);
    }

    @Override
    public void removeRoleFromUsers(List<SystemUser> users, SystemRole role) {
        for (SystemUser user : users) {
            // Each user is reloaded by id. An unknown id throws and, as everything runs in one
            // transaction, undoes the changes to earlier users too; their after-commit cache drops
            // then never run.
            SystemUserJPA entity = userDao.findById(user.getId()).orElseThrow();
            entity.getRoles().removeIf(r -> r.getId() == role.getId());
            save(entity);
        }
    }

    @Override
    public void addRoleToUsers(List<SystemUser> users, SystemRole role) {
        // The role is loaded once and added to every user, and each user's save drops that login
        // from the cache after the commit.
        SystemRoleJPA roleEntity = roleDao.findById(role.getId()).orElseThrow();
        for (SystemUser user : users) {
            SystemUserJPA entity = userDao.findById(user.getId()).orElseThrow();
            entity.getRoles().add(roleEntity);
            save(entity);
        }
    }

    /**
     * Creates or updates the user by login; the password is taken as given (already a hash).
     */
    @Override
    public void importUser(SystemUser userUpdated) {
        // Matched by login; afterwards the DTO's id is overwritten with the stored one.
        SystemUserJPA entity = userDao.findByLogin(userUpdated.getLogin());
        if (entity == null) {
            entity = new SystemUserJPA();
        }
        copyData(userUpdated, entity);
        entity.setPassword(userUpdated.getPassword());
        userUpdated.setId(save(entity).getId());
    }

    @Override
    @Transactional(readOnly = true)
    public List<String> getUsersToFilter() {
        // Returns logins only, sorted by the query.
        return userDao.findAllLogins();
    }

    /**
     * Removes the preference only while it still holds this value.
     */
    @Override
    public SystemUser removeSystemUserPreference(String login, String key, String value) {
        SystemUserJPA entity = userDao.findByLogin(login);
        // Map.remove(key, value) keeps the entry when the stored value differs. For example, with
        // "p1" stored, removing "p2" changes nothing, yet the user is still stamped and saved.
        entity.getPreferences().remove(key, value);
        save(entity);
        return userMapper.toDto(entity);
    }

    @Override
    public UserCacheEntry getUserCacheEntry(String login) {
        // Reads the cache directly, with no database write.
        return usersCache.getUserCacheEntry(login);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<SystemUser> getUserByLoginCommonData(String login) {
        // Optional.ofNullable turns a null result into an empty Optional.
        return Optional.ofNullable(getUserByLogin(login));
    }

    @Override
    public String passwordEncode(String rawPassword) {
        return passwordEncoder.encode(rawPassword);
    }

    @Override
    public boolean isPasswordMatching(String rawPassword, SystemUser user) {
        // Compares the raw password with the stored hash, so the DTO must hold the encoded form.
        return passwordEncoder.matches(rawPassword, user.getPassword());
    }

    /**
     * Copies the data and the roles (found by id).
     */
    private void copyData(SystemUser user, SystemUserJPA entity) {
        // Only these fields and the roles are copied; password, password status and preferences
        // are left to the callers.
        entity.setLogin(user.getLogin());
        entity.setFirstName(user.getFirstName());
        entity.setLastName(user.getLastName());
        entity.setEmail(user.getEmail());
        entity.setStatus(user.getStatus());
        // Roles are cleared and then refilled, so the DTO's role list replaces the stored one; an
        // unknown role id throws.
        entity.getRoles().clear();
        for (SystemRole role : user.getRoles()) {
            entity.getRoles().add(roleDao.findById(role.getId()).orElseThrow());
        }
    }

    private SystemUserJPA save(SystemUserJPA entity) {
        // Read before the hook is created so the hook keeps a plain string. The hook runs only if
        // the transaction commits.
        String login = entity.getLogin();
        // dropped after the commit, so the next lookup reads the committed rows
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                usersCache.invalidate(login);
            }
        });
        // Stamped on every write; the users cache watcher reads this as the latest change time.
        entity.setLastUpdate(LocalDateTime.now());
        return userDao.save(entity);
    }

    private ResetPasswordToken createActiveToken(SystemUserJPA user, ResetPasswordMailType type) {
        // An existing active token is reused rather than a second one created, so an earlier token
        // string stops matching once it is replaced below.
        ResetPasswordToken token = tokenDao.findFirstByUserIdAndStatus(user.getId(), ResetPasswordStatus.ACTIVE);
        if (token == null) {
            token = new ResetPasswordToken();
            token.setUser(user);
            token.setStatus(ResetPasswordStatus.ACTIVE);
        }
        // Each call sets a fresh random UUID string, which getUserByPasswordToken later matches
        // exactly.
        token.setToken(UUID.randomUUID().toString());
        token.setMailType(type);
        // The create date is reset on each reissue.
        token.setCreateDate(LocalDateTime.now());
        return tokenDao.save(token);
    }
}
