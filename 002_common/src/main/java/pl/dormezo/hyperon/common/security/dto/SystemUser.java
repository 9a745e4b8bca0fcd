package pl.dormezo.hyperon.common.security.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import lombok.Data;

import pl.dormezo.hyperon.common.security.domain.UserStatus;

/**
 * A user as the callers see it; the password is the stored hash.
 */
@Data
public class SystemUser implements Serializable {

    private int id;
    private String login;
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private UserStatus status;
    private Collection<SystemRole> roles = new ArrayList<>();

    /**
     * Appends without a duplicate check; a null role is kept too.
     */
    public void addRole(SystemRole role) {
        roles.add(role);
    }
}
