package pl.dormezo.hyperon.common.security.oauth2;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.SystemUserAttributeNotFoundException;
import pl.dormezo.hyperon.common.security.activedirectory.exception.NotUniqueEmailException;
import pl.dormezo.hyperon.common.security.domain.UserStatus;
import pl.dormezo.hyperon.common.security.dto.SystemRole;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class OAuth2SystemUserCreatorTest extends CommonIntegrationTest {

    @Autowired OAuth2SystemUserCreator creator;

    @Test
    void anIdentityProviderUserIsCreatedThenUpdatedIgnoringCaseWithTheRolesItNames() {
        SystemRole role = role();
        String login = unique("ext");

        SystemUser created = creator.createOrUpdate(login, info(login, "Lopez", login + "@idp.local", role.getCode(), "UNKNOWN_ROLE"));
        SystemUser updated = creator.createOrUpdate(login.toUpperCase(), info(login, "Perez", login + "@idp.local"));

        assertThat(created.getRoles()).containsExactly(role);
        assertThat(userService.getUser(created.getId())).satisfies(user -> {
            assertThat(user.getLogin()).isEqualTo(login.toUpperCase());
            assertThat(user.getLastName()).isEqualTo("Perez");
            assertThat(user.getStatus()).isEqualTo(UserStatus.EXTERNAL);
            assertThat(user.getRoles()).isEmpty();
        });
        assertThat(updated.getId()).isEqualTo(created.getId());
    }

    @Test
    void aMissingAttributeOrAnotherUsersEmailIsRefused() {
        SystemUser other = systemUser(UserStatus.ACTIVE);
        String login = unique("ext");

        assertThatThrownBy(() -> creator.createOrUpdate(login, info(login, null, login + "@idp.local")))
                .isInstanceOf(SystemUserAttributeNotFoundException.class).hasMessageContaining("surname");
        assertThatThrownBy(() -> creator.createOrUpdate(login, info(login, "Lopez", other.getEmail())))
                .isInstanceOf(NotUniqueEmailException.class);
        assertThat(userService.getUserByLogin(login)).isNull();
    }

    private static HyperonOidcUserDetails info(String login, String lastName, String email, String... roles) {
        Map<String, Object> claims = new java.util.HashMap<>(Map.of("sub", login, "name", login, "given_name", "Ana", "email", email));
        if (lastName != null) {
            claims.put("family_name", lastName);
        }
        OidcIdToken token = new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60), claims);
        return new HyperonOidcUserDetails(List.of(roles).stream().map(SimpleGrantedAuthority::new).toList(), token, "name");
    }
}
