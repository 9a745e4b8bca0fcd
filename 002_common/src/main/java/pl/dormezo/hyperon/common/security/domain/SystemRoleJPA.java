/*
 * Maps a row of sec_role: a role code with description and last update time, plus the rights it
 * grants. This entity owns the role-to-right link, so changes to the rights set are what write and
 * delete rows in sec_role_right (role_id, right_id); SystemRightJPA.roles only mirrors it.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity
@Table(name = "sec_role")
@Getter
@Setter
public class SystemRoleJPA extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(nullable = false, length = CODE_FIELD_LENGTH)
    private String code;

    @Column(length = NAME_FIELD_LENGTH)
    private String description;

    @Column(name = "last_update")
    private LocalDateTime lastUpdate;

    @ManyToMany
    @JoinTable(name = "sec_role_right", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "right_id"))
    private Set<SystemRightJPA> rights = new HashSet<>();
}
