/*
 * Maps a row of sec_right: a right code with description and timestamps. The link to roles is
 * owned by SystemRoleJPA.rights through sec_role_right; the roles set here is only the inverse
 * side, so adding a role to it alone writes nothing to the join table.
 */
package pl.dormezo.hyperon.common.security.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.hyperon.common.persistence.jpa.BaseEntity;

@Entity
@Table(name = "sec_right")
@Getter
@Setter
public class SystemRightJPA extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    @Column(nullable = false, length = L100)
    private String code;

    @Column(length = NAME_FIELD_LENGTH)
    private String description;

    @Column(name = "create_date")
    private LocalDateTime createDate;

    @Column(name = "last_update")
    private LocalDateTime lastUpdate;

    @ManyToMany(mappedBy = "rights")
    private Set<SystemRoleJPA> roles = new HashSet<>();
}
