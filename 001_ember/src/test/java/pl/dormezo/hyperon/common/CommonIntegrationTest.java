package pl.dormezo.hyperon.common;

import com.jaltanex.ember.EmberApplication;
import com.jaltanex.ember.support.IntegrationTest;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import pl.dormezo.hyperon.common.security.SystemRightService;
import pl.dormezo.hyperon.common.security.UserManagementService;
import pl.dormezo.hyperon.common.security.dao.SystemRoleDao;
import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRightDto;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;
import pl.dormezo.hyperon.common.security.mapper.SystemRoleMapper;

/**
 * The program's context with users, roles and rights of 002_common stored through its own services.
 * The program's class is named, because it is not found upwards from this package.
 */
@SpringBootTest(classes = EmberApplication.class)
public abstract class CommonIntegrationTest extends IntegrationTest {

    @Autowired protected UserManagementService userService;
    @Autowired protected SystemRightService rightService;
    @Autowired protected SystemRoleDao roleDao;
    @Autowired protected SystemRoleMapper roleMapper;
    @Autowired protected JdbcTemplate jdbc;

    /** A new role holding the given rights, which are created where missing. */
    protected SystemRole role(String... rights) {
        // The unique code keeps roles made by different tests from colliding.
        SystemRoleJPA entity = new SystemRoleJPA();
        entity.setCode(unique("ROLE"));
        entity.setLastUpdate(LocalDateTime.now());
        SystemRole role = roleMapper.toDto(roleDao.save(entity));
        for (String code : rights) {
            // An unknown code answers null. A new right with no roles is built instead and stored
            // by save.
            SystemRightDto right = rightService.getRight(code);
            if (right == null) {
                right = new SystemRightDto();
                right.setCode(code);
                right.setRoles(Set.of());
            }
            // Copied because a new right holds the immutable Set.of(). Roles the right already had
            // are kept in what is saved.
            Set<SystemRole> roles = new HashSet<>(right.getRoles());
            roles.add(role);
            rightService.save(right, roles);
        }
        return role;
    }

    /** A stored user with one role holding the rights; its password stays PASSWORD in plain. */
    protected SystemUser systemUser(UserStatus status, String... rights) {
        // The email is derived from the login, so it is unique as well.
        SystemUser user = new SystemUser();
        user.setLogin(unique("login"));
        user.setFirstName("Ana");
        user.setLastName("Lopez");
        user.setEmail(user.getLogin() + "@test.local");
        user.setPassword(PASSWORD);
        user.setStatus(status);
        // A single role carries all the given rights. With no rights, the role is empty.
        user.addRole(role(rights));
        userService.add(user, false);
        return user;
    }
}
