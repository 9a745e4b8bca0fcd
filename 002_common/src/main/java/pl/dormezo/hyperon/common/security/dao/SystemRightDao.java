package pl.dormezo.hyperon.common.security.dao;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.SystemRightJPA;

/**
 * Rights keyed by id. The services find them by code.
 */
public interface SystemRightDao extends JpaRepository<SystemRightJPA, Integer> {

    /**
     * Null when no right has this code.
     */
    SystemRightJPA findByCode(String code);
}
