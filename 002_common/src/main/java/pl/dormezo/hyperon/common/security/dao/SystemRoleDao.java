/*
 * Spring Data repository for roles; derived findByCode returns the single match, or null when no
 * role has the code.
 */
package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.SystemRoleJPA;

public interface SystemRoleDao extends JpaRepository<SystemRoleJPA, Integer> {

    SystemRoleJPA findByCode(String code);
}
