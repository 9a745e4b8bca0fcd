/*
 * Maps a sec_user row together with the user's links: roles through the join table sec_user_role
 * and a string-to-string preference map kept in sec_user_preference under pref_key. Roles are
 * fetched eagerly, and SystemUserMapper walks them when it builds a SystemUser. Status and
 * password status are stored as enum names; login and status are required.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

/**
 * A user of this part; lastUpdate is set on every change so the users cache watcher sees it.
 */
@Entity
@Table(name = "sec_user")
@Getter
@Setter
public class SystemUserJPA extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(nullable = false, length = L100)
    private String login;

    @Column(name = "first_name", length = L200)
    private String firstName;

    @Column(name = "last_name", length = L200)
    private String lastName;

    @Column(length = L200)
    private String email;

    /**
     * Copied as is into SystemUser.password by SystemUserMapper.
     */
    @Column(length = L200)
    private String password;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = CODE_FIELD_LENGTH)
    private UserStatus status;

    /**
     * Nullable, unlike status, so a user may have no recorded password state.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "password_status", length = CODE_FIELD_LENGTH)
    private PasswordStatus passwordStatus;

    @Column(name = "last_update")
    private LocalDateTime lastUpdate;

    // eager: HigsonUserDetailsService, created by its host without a transaction, maps the roles
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "sec_user_role", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<SystemRoleJPA> roles = new HashSet<>();

    /**
     * Element collections load lazily by default, so read preferences while the persistence
     * context is still open.
     */
    @ElementCollection
    @CollectionTable(name = "sec_user_preference", joinColumns = @JoinColumn(name = "user_id"))
    @MapKeyColumn(name = "pref_key", length = L100)
    @Column(name = "pref_value", length = LONG_FIELD_LENGTH)
    private Map<String, String> preferences = new HashMap<>();
}
