/*
 * Spring Data repository for users, adding lookups by login and e-mail and a sorted list of all
 * logins.
 */
package pl.dormezo.hyperon.common.security.dao;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import pl.dormezo.hyperon.common.security.domain.SystemUserJPA;

public interface UserManagementDao extends JpaRepository<SystemUserJPA, Integer> {

    /**
     * Null when no user has this login.
     */
    SystemUserJPA findByLogin(String login);

    /**
     * Both sides are lowered in the JPQL, so "Admin" matches "admin"; more than one match fails,
     * because the result is a single Optional.
     */
    @Query("select u from SystemUserJPA u where lower(u.login) = lower(:login)")
    Optional<SystemUserJPA> findByLoginIgnoreCase(@Param("login") String login);

    /**
     * Returns a list because several users may share an e-mail.
     */
    List<SystemUserJPA> findByEmail(String email);

    @Query("select u.login from SystemUserJPA u order by u.login")
    List<String> findAllLogins();
}
