/*
 * JPA entity for the table sec_login_event, recording one login attempt: user id, login, outcome
 * type and time, with an identity-generated id.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * One login attempt's outcome for a known user.
 */
@Entity
@Table(name = "sec_login_event")
@Getter
@Setter
public class LoginEvent extends BaseEntity {

    /**
     * Stored by name through EnumType.STRING, so renaming a constant breaks reading existing rows
     * while reordering the constants does not.
     */
    public enum Type {
        SUCCESS, ACCOUNT_INACTIVE, BAD_CREDENTIALS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * A plain int column, not a JPA association to the user.
     */
    @Column(name = "user_id")
    private int userId;

    @Column(length = L100)
    private String login;

    @Enumerated(EnumType.STRING)
    @Column(name = "event_type", nullable = false, length = CODE_FIELD_LENGTH)
    private Type type;

    @Column(name = "event_date", nullable = false)
    private LocalDateTime eventDate;
}
