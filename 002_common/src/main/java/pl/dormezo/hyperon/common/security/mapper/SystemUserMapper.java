/*
 * Builds a SystemUser from a SystemUserJPA field by field, then converts each role through
 * SystemRoleMapper and appends it to the user's role list. Preferences and password status are not
 * copied.
 */
package pl.dormezo.hyperon.common.security.mapper;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

/**
 * Returns null for null input; roles are mapped too, so call it inside a transaction.
 */
@Component
@RequiredArgsConstructor
public class SystemUserMapper {

    private final SystemRoleMapper systemRoleMapper;

    public SystemUser toDto(SystemUserJPA model) {
        if (model == null) {
            return null;
        }
        SystemUser user = new SystemUser();
        user.setId(model.getId());
        user.setLogin(model.getLogin());
        user.setFirstName(model.getFirstName());
        user.setLastName(model.getLastName());
        user.setEmail(model.getEmail());
        user.setPassword(model.getPassword());
        user.setStatus(model.getStatus());
        // The list takes whatever order the roles set yields, so callers should not rely on role
        // order.
        for (SystemRoleJPA role : model.getRoles()) {
            user.addRole(systemRoleMapper.toDto(role));
        }
        return user;
    }
}
