/*
 * Copies a role entity's id, code and description into a new SystemRole. The rights are left out,
 * so mapping a role never reads its lazily loaded rights set.
 */
package pl.dormezo.hyperon.common.security.mapper;

import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.dto.SystemRole;

/**
 * Returns null for null input, like SystemRightMapperImpl.
 */
@Component
public class SystemRoleMapper {

    public SystemRole toDto(SystemRoleJPA model) {
        if (model == null) {
            return null;
        }
        SystemRole role = new SystemRole();
        role.setId(model.getId());
        role.setCode(model.getCode());
        role.setDescription(model.getDescription());
        return role;
    }
}
