/*
 * Extends Spring Security's DefaultOidcUser with one mutable slot for the program's
 * MppUserDetails. The constructor only forwards authorities, ID token and name attribute key, so
 * the slot stays null until setHyperonUserDetails is called; OAuth2SystemUserCreator reads names,
 * e-mail and authorities from the inherited OIDC data.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

import pl.dormezo.hyperon.common.security.MppUserDetails;

/**
 * The OIDC user with the system user's details attached.
 */
public class HyperonOidcUserDetails extends DefaultOidcUser {

    private MppUserDetails hyperonUserDetails;

    public HyperonOidcUserDetails(Collection<? extends GrantedAuthority> authorities, OidcIdToken idToken, String nameAttributeKey) {
        super(authorities, idToken, nameAttributeKey);
    }

    public MppUserDetails getHyperonUserDetails() {
        return hyperonUserDetails;
    }

    public void setHyperonUserDetails(MppUserDetails hyperonUserDetails) {
        this.hyperonUserDetails = hyperonUserDetails;
    }
}
