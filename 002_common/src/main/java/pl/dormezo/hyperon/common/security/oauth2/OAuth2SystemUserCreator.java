/*
 * Supplies the OIDC-specific lookups to AbstractExternalSystemUserCreator, which gets the
 * validator and the user and role services through the constructor. Each getter reads the
 * HyperonOidcUserDetails directly, and isExternalRolesOrigin returning true marks the roles as
 * coming from the provider.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.security.AbstractExternalSystemUserCreator;
import pl.dormezo.hyperon.common.security.SystemRoleManagementService;
import pl.dormezo.hyperon.common.security.SystemUserValidator;
import pl.dormezo.hyperon.common.security.UserManagementService;

/**
 * Provisions a system user from the provider's ID token: names and e-mail from the standard
 * claims, roles from the role authorities the user service kept.
 */
@Component
public class OAuth2SystemUserCreator extends AbstractExternalSystemUserCreator<HyperonOidcUserDetails> {

    public OAuth2SystemUserCreator(SystemUserValidator systemUserValidator,
                                   UserManagementService userManagementService,
                                   SystemRoleManagementService systemRoleManagementService) {
        super(systemUserValidator, userManagementService, systemRoleManagementService);
    }

    @Override
    protected String[] getRoles(HyperonOidcUserDetails userInfo) {
        // Returns every authority string in the collection's iteration order; with no authorities
        // the array is empty, not null.
        return userInfo.getAuthorities().stream().map(GrantedAuthority::getAuthority).toArray(String[]::new);
    }

    @Override
    protected String getFirstName(HyperonOidcUserDetails userInfo) {
        // The given_name, family_name and email claims; each getter gives null when the token
        // lacks that claim.
        return userInfo.getGivenName();
    }

    @Override
    protected String getLastName(HyperonOidcUserDetails userInfo) {
        return userInfo.getFamilyName();
    }

    @Override
    protected String getEmail(HyperonOidcUserDetails userInfo) {
        return userInfo.getEmail();
    }

    @Override
    protected boolean isExternalRolesOrigin() {
        return true;
    }
}
