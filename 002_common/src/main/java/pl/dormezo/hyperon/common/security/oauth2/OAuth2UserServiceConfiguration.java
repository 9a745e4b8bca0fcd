/*
 * Supplies the OIDC user service that runs at login. It delegates loading to Spring's
 * OidcUserService, keeps only the role-named authorities and wraps the result in
 * HyperonOidcUserDetails. It then creates or updates the matching system user and attaches
 * MppUserDetails built with that user's cache entry. The wrapper is stored in the HTTP session and
 * is returned again for the same ID token while an authentication exists. The lambda needs a
 * servlet request bound to the current thread, because currentRequestAttributes throws when there
 * is none.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import jakarta.servlet.http.HttpSession;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUserAuthority;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import pl.dormezo.hyperon.common.security.MppUserDetails;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;
import pl.dormezo.hyperon.common.security.dto.SystemUser;

@Configuration
@OAuth2PropertyCondition
@EnableConfigurationProperties(HyperonSecurityOAuth2Properties.class)
public class OAuth2UserServiceConfiguration {

  /**
   * This one key serves as the details' name attribute and as the source of the login used to find
   * or create the system user.
   */
  private static final String NAME_ATTRIBUTE_KEY = "name";
  /**
   * Session attribute under which the built details are cached between loads.
   */
  private static final String HYPERON_OIDC_USER = "hyperonOidcUser";

  private final OAuth2SystemUserCreator oAuth2SystemUserCreator;
  private final UsersCacheManager userCache;

    public OAuth2UserServiceConfiguration(OAuth2SystemUserCreator oAuth2SystemUserCreator,
                                        UsersCacheManager userCache) {
        this.oAuth2SystemUserCreator = oAuth2SystemUserCreator;
        this.userCache = userCache;
    }

  @Bean
  public OAuth2UserService<OidcUserRequest, OidcUser> oidcUserService() {
    // One delegate instance is shared by every invocation of the returned service.
    final OidcUserService delegate = new OidcUserService();

    return (userRequest) -> {
        // Delegate to the default implementation for loading a user
        OidcUser oidcUser = delegate.loadUser(userRequest);
        // When an authentication already exists, the details stored in the session are returned
        // without rebuilding, but only while they hold the ID token just loaded.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication(); //NOSONAR
        // The cast assumes a servlet request; in other request types this line throws
        // ClassCastException.
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        //get the session if exists else if not create a new session
        HttpSession session = attr.getRequest().getSession(true);
        // This attribute is written only at the end of this lambda, so a stored value is always a
        // HyperonOidcUserDetails.
        HyperonOidcUserDetails stored = (HyperonOidcUserDetails) session.getAttribute(HYPERON_OIDC_USER);
        if (authentication != null && stored != null //NOSONAR
            && stored.getIdToken().getTokenValue().equals(oidcUser.getIdToken().getTokenValue())) {
          return stored;
        }

        // Keep only the OIDC authorities that name a role
        Set<SimpleGrantedAuthority> authorities = getAuthorities(oidcUser);
        // The ID token is passed on whole so that its token value can be compared with later loads
        // of the same session.
        OidcIdToken idToken = oidcUser.getIdToken();

        HyperonOidcUserDetails hyperonOidcUserDetails = new HyperonOidcUserDetails(authorities,
                                                                                   idToken,
                                                                                   NAME_ATTRIBUTE_KEY);

        // This must run before MppUserDetails is built, since the login and the cache lookup come
        // from the returned system user.
        SystemUser systemUser = createOrUpdateSystemUser(hyperonOidcUserDetails);

        // The cache entry is looked up by the system user's login and not by the OIDC subject.
        MppUserDetails hyperonUserDetails = MppUserDetails.createMppUserDetails(systemUser,
                                                                                userCache.getUserCacheEntry(systemUser.getLogin()));

        hyperonOidcUserDetails.setHyperonUserDetails(hyperonUserDetails);

        // Stored so that later loads of the same ID token within the authenticated session reuse this object.
        session.setAttribute(HYPERON_OIDC_USER, hyperonOidcUserDetails);
        return hyperonOidcUserDetails;
    };
  }

  /**
   * Keeps only OidcUserAuthority entries whose authority text contains "role" in any case. For
   * example, "App_Role_Admin" is kept and "SCOPE_email" is dropped. Duplicate texts collapse into
   * one entry of the unmodifiable set.
   */
  private static Set<SimpleGrantedAuthority> getAuthorities(OidcUser oidcUser) {

    return oidcUser.getAuthorities()
                   .stream()
                   .filter(it -> it instanceof OidcUserAuthority)
                   .map(GrantedAuthority::getAuthority)
                   .filter(authority -> authority.toLowerCase() //NOSONAR
                                                 .contains("role"))
                   .map(SimpleGrantedAuthority::new)
                   .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Reads the login from the "name" attribute and hands it, together with the details, to the
   * creator, which returns the system user to attach.
   */
  private SystemUser createOrUpdateSystemUser(HyperonOidcUserDetails hyperonOidcUserDetails) {
        String login = hyperonOidcUserDetails.getAttribute(NAME_ATTRIBUTE_KEY);
        return oAuth2SystemUserCreator.createOrUpdate(login,
                                                  hyperonOidcUserDetails);
    }

}
