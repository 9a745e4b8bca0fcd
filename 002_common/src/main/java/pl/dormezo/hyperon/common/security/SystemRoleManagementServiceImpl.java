/*
 * Looks up one role by code with SystemRoleDao.findByCode in a read-only transaction and maps it
 * with SystemRoleMapper.toDto. Only this method is transactional; the class carries no class-level
 * @Transactional.
 */
package pl.dormezo.hyperon.common.security;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.mapper.SystemRoleMapper;

@Service
@RequiredArgsConstructor
public class SystemRoleManagementServiceImpl implements SystemRoleManagementService {

    private final SystemRoleDao systemRoleDao;
    private final SystemRoleMapper systemRoleMapper;

    @Override
    @Transactional(readOnly = true)
    public SystemRole getRoleByCode(String code) {
        return systemRoleMapper.toDto(systemRoleDao.findByCode(code));
    }
}
