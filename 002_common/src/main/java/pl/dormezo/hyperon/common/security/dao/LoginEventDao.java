/*
 * Spring Data repository for login events keyed by an integer id, with only the inherited CRUD
 * methods.
 */
package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.LoginEvent;

public interface LoginEventDao extends JpaRepository<LoginEvent, Integer> {
}
