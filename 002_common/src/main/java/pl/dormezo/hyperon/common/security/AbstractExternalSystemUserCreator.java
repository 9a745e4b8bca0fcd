/*
 * Maps a user record from an external identity source, of a subclass-chosen type T, onto a stored
 * SystemUser. createOrUpdate looks the login up case-insensitively: a found user is overwritten
 * and modified, and otherwise a new one is built and added. Both paths share setUserFields, which
 * copies status, login, names and email through the subclass getters and then validates the
 * result. Only when the subclass reports that roles come from outside does it replace the user's
 * roles with those whose codes the role service resolves.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

public abstract class AbstractExternalSystemUserCreator<T> {

    private static final Logger log = LoggerFactory.getLogger(AbstractExternalSystemUserCreator.class);

    private final SystemUserValidator systemUserValidator;
    private final UserManagementService userManagementService;
    private final SystemRoleManagementService systemRoleManagementService;

    /**
     * The lookup ignores case, but the given login is written back onto the user, so an existing
     * user found as JSmith for login jsmith is saved as jsmith afterwards.
     */
    public SystemUser createOrUpdate(String login, T userInfoObj) {
        return userManagementService.getUserByLoginWithIgnoreCase(login)
                .map(user -> update(login, user, userInfoObj))
                .orElseGet(() -> create(login, userInfoObj));
    }

    protected abstract String[] getRoles(T userInfo);

    protected abstract String getFirstName(T userInfo);

    protected abstract String getLastName(T userInfo);

    protected abstract String getEmail(T userInfo);

    /**
     * Czy role pobierane są z zewnętrznego systemu
     */
    protected abstract boolean isExternalRolesOrigin();

    private SystemUser create(String login, T userInfo){
        log.info("Creating new external user in Higson Studio with login {}.", login);
        final SystemUser systemUser = new SystemUser();
        setUserFields(login, systemUser, userInfo);
        userManagementService.add(systemUser, false);
        return systemUser;
    }

    private SystemUser update(String login, SystemUser systemUser, T userInfo) {
        log.debug("Updating external systemUser {}. Login {}.", systemUser.getLogin(), login);
        setUserFields(login, systemUser, userInfo);
        userManagementService.modify(systemUser);
        return systemUser;
    }

    private void setUserFields(String login, SystemUser systemUser, T userInfo){
        systemUser.setStatus(UserStatus.EXTERNAL);
        systemUser.setLogin(login);
        systemUser.setFirstName(getFirstName(userInfo));
        systemUser.setLastName(getLastName(userInfo));
        systemUser.setEmail(getEmail(userInfo));

        // Validation runs after the fields are filled and before roles are touched, so if it
        // throws, the role set is not cleared and neither add nor modify is called.
        systemUserValidator.validate(systemUser);

        if (isExternalRolesOrigin()) {
            setRoles(systemUser, userInfo);
        }
    }

    private void setRoles(SystemUser systemUser, T userInfo) {
        log.debug("Clearing all roles for systemUser {}.", systemUser.getLogin());
        // Roles are replaced, not merged: the set is emptied first, so an empty or null array from
        // getRoles leaves the user with no roles at all.
        systemUser.getRoles().clear();
        String[] roles = getRoles(userInfo);
        if (ArrayUtils.isEmpty(roles)) {
            log.debug("No roles sent from external authentication provider for systemUser {}.", systemUser.getLogin());
            return;
        }
        for (String role : roles) {
            setRole(systemUser, role);
        }
    }


    private void setRole(SystemUser systemUser, String role) {
        log.debug("Trying to set role {} for systemUser {}.", role, systemUser.getLogin());
        SystemRole systemRole = systemRoleManagementService.getRoleByCode(role);

        // Unknown codes are skipped with a debug log instead of failing; for example, roles ADMIN
        // and X where only ADMIN resolves leave the user with just ADMIN.
        if (Objects.isNull(systemRole)) {
            log.debug("Role {} not found in Higson Studio.", role);
            return;
        }

        log.debug("Role {} found in Higson Studio, setting for systemUser {}.", role, systemUser.getLogin());
        systemUser.addRole(systemRole);
    }

    public AbstractExternalSystemUserCreator(SystemUserValidator systemUserValidator,
                                             UserManagementService userManagementService,
                                             SystemRoleManagementService systemRoleManagementService) {
        this.systemUserValidator = systemUserValidator;
        this.userManagementService = userManagementService;
        this.systemRoleManagementService = systemRoleManagementService;
    }

}
