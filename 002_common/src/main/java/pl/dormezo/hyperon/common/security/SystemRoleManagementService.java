package pl.dormezo.hyperon.common.security;

import pl.dormezo.hyperon.common.security.dto.SystemRole;

/**
 * Read access to roles, looked up by their code.
 */
public interface SystemRoleManagementService {

    /**
     * Null when no role has this code.
     */
    SystemRole getRoleByCode(String code);
}
