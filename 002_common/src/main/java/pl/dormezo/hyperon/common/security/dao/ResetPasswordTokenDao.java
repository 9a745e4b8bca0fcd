/*
 * Spring Data repository for reset-password tokens whose finders are derived from their method
 * names. The single-result finders return null when nothing matches, and the status arguments
 * filter by token state.
 */
package pl.dormezo.hyperon.common.security.dao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import pl.dormezo.hyperon.common.security.domain.ResetPasswordStatus;
import pl.dormezo.hyperon.common.security.domain.ResetPasswordToken;

public interface ResetPasswordTokenDao extends JpaRepository<ResetPasswordToken, Integer> {

    List<ResetPasswordToken> findByStatus(ResetPasswordStatus status);

    /**
     * userId and userEmail go through the token's user association.
     */
    ResetPasswordToken findFirstByUserIdAndStatus(int userId, ResetPasswordStatus status);

    ResetPasswordToken findFirstByUserEmailAndStatus(String email, ResetPasswordStatus status);

    ResetPasswordToken findByTokenAndStatus(String token, ResetPasswordStatus status);
}
