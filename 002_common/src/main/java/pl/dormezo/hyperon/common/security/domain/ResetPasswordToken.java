/*
 * Maps one row of sec_reset_password_token: a token string that belongs to one SystemUserJPA, with
 * its status, mail kind and creation time. Status and mail type are stored as enum names, so
 * renaming a constant leaves stored rows unreadable. The primitive id reads 0 until the database
 * assigns it on insert.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity
@Table(name = "sec_reset_password_token")
@Getter
@Setter
public class ResetPasswordToken extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * The user is required, so set it before persisting the token.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id")
    private SystemUserJPA user;

    @Column(nullable = false, length = L100)
    private String token;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = CODE_FIELD_LENGTH)
    private ResetPasswordStatus status;

    /**
     * Unlike status, the mail type may be null.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "mail_type", length = CODE_FIELD_LENGTH)
    private ResetPasswordMailType mailType;

    @Column(name = "create_date", nullable = false)
    private LocalDateTime createDate;
}
