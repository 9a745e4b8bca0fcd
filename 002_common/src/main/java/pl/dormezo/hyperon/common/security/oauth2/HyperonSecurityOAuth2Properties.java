/*
 * Binds the OAuth2 client definitions under the prefix higson.studio.security.oauth2 and converts
 * each into a Spring Security ClientRegistration when the object is constructed. Each nested
 * Client keeps its raw strings. toClientRegistration joins the issuer with each endpoint path and
 * resolves the grant type and authentication method through fixed lookup tables. Because
 * conversion runs in the constructor, an unsupported value in any client makes construction fail.
 * Later calls to setClients change only the raw list, never the registrations.
 */
package pl.dormezo.hyperon.common.security.oauth2;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.IdTokenClaimNames;

@OAuth2PropertyCondition
@ConfigurationProperties("higson.studio.security.oauth2")
public class HyperonSecurityOAuth2Properties { //NOSONAR

  private static final Logger log = LoggerFactory.getLogger(HyperonSecurityOAuth2Properties.class);

  /**
   * Spring Security fills in the {baseUrl} and {registrationId} placeholders per request, so the
   * same template serves every client.
   */
  private static final String REDIRECT_URI = "{baseUrl}/login/oauth2/code/{registrationId}";
  private List<Client> clients;
  /**
   * This list is computed once in the constructor and is never rebuilt.
   */
  private final List<ClientRegistration> clientRegistrations;

  public HyperonSecurityOAuth2Properties(List<Client> clients) {

    this.clients = clients;
    // Conversion is eager. A grant type or method outside the lookup tables throws
    // OAuth2PropertyException here, which stops the bean from being created.
    clientRegistrations = this.clients.stream()
                                      .map(Client::toClientRegistration)
                                      .collect(Collectors.toList());
  }

  @PostConstruct
  void log() {
    // The client list is written only at trace level, after binding completes.
    log.trace("clients {}", clients);
  }

  @Override
  public String toString() {
    // Only the raw clients are printed; the derived registrations are left out.
    return "HyperonOAuthProperties{clients=" + clients + "}";
  }

  public List<Client> getClients() {
    return clients;
  }

  public List<ClientRegistration> getClientRegistrations() {
    return clientRegistrations;
  }

  /**
   * Replacing the clients here does not update the registration list, which still reflects the
   * constructor argument.
   */
  public void setClients(List<Client> clients) {
    this.clients = clients;
  }

  /**
   * Holds one identity provider's settings as plain strings. They are checked only when converted
   * to a registration.
   */
  @SuppressWarnings("java:S1450")
  public static class Client {

    /**
     * Keys are lowercase and are matched against the lowercased configured value, so
     * "Refresh_Token" resolves to REFRESH_TOKEN. JWT bearer is accepted under the short key
     * jwt_bearer instead of its own grant type value.
     */
    private static final Map<String, AuthorizationGrantType> SUPPORTED_GRANT_TYPES = Map.of(AuthorizationGrantType.REFRESH_TOKEN.getValue(),
        AuthorizationGrantType.REFRESH_TOKEN,
        AuthorizationGrantType.CLIENT_CREDENTIALS.getValue(),
        AuthorizationGrantType.CLIENT_CREDENTIALS,
        AuthorizationGrantType.PASSWORD.getValue(),
        AuthorizationGrantType.PASSWORD,
        "jwt_bearer",
        AuthorizationGrantType.JWT_BEARER,
        AuthorizationGrantType.AUTHORIZATION_CODE.getValue(),
        AuthorizationGrantType.AUTHORIZATION_CODE);

    /**
     * Only these three client authentication methods are accepted. Any other configured method is
     * rejected with the list of accepted keys.
     */
    private static final Map<String, ClientAuthenticationMethod> SUPPORTED_AUTH_METHODS = Map.of(ClientAuthenticationMethod.CLIENT_SECRET_BASIC.getValue(),
        ClientAuthenticationMethod.CLIENT_SECRET_BASIC,
        ClientAuthenticationMethod.CLIENT_SECRET_JWT.getValue(),
        ClientAuthenticationMethod.CLIENT_SECRET_JWT,
        ClientAuthenticationMethod.PRIVATE_KEY_JWT.getValue(),
        ClientAuthenticationMethod.PRIVATE_KEY_JWT);

    private String registrationId;
    private String issuer;
    private String clientId;
    private String clientSecret;
    private String authorizationGrantType;
    private String authorizationMethod;
    private List<String> scopes;
    private String clientName;
    private String tokenUri;
    private String authorizationEndpoint;
    private String userinfo;
    private String jwkUri;
    /**
     * This value is not used in the registration; it is read back only through getTokenLiveTime.
     */
    private String tokenLiveTime;

    /**
     * The endpoint URIs are built by plain concatenation with no separator added. For example, an
     * issuer ending in "/realms/main" and a tokenUri of "/token" give ".../realms/main/token", so
     * the slash must appear on exactly one side. The user name attribute is always the ID token's
     * sub claim.
     */
    private ClientRegistration toClientRegistration() {

      return ClientRegistration.withRegistrationId(registrationId)
                               .clientId(clientId)
                               .clientSecret(clientSecret)
                               .clientName(clientName)
                               .clientAuthenticationMethod(clientAuthenticationMethod())
                               .authorizationGrantType(authorizationGrantType())
                               .userNameAttributeName(IdTokenClaimNames.SUB)
                               .redirectUri(REDIRECT_URI)
                               .scope(scopes)
                               .authorizationUri(issuer + authorizationEndpoint)
                               .userInfoUri(issuer + userinfo)
                               .tokenUri(issuer + tokenUri)
                               .jwkSetUri(issuer + jwkUri)
                               .build();
    }


    /**
     * The lookup is case-insensitive. A missing grant type fails with a NullPointerException from
     * toLowerCase rather than with OAuth2PropertyException.
     */
    private AuthorizationGrantType authorizationGrantType() {

      return Optional.ofNullable(SUPPORTED_GRANT_TYPES.get(authorizationGrantType.toLowerCase()))
                     .orElseThrow(() -> new OAuth2PropertyException("authorization grant type",
                             authorizationGrantType,
                             SUPPORTED_GRANT_TYPES.keySet()));
    }

    /**
     * Resolves the method the same way as the grant type. A null authorizationMethod also fails
     * before the lookup.
     */
    private ClientAuthenticationMethod clientAuthenticationMethod() {

      return Optional.ofNullable(SUPPORTED_AUTH_METHODS.get(authorizationMethod.toLowerCase()))
                     .orElseThrow(() -> new OAuth2PropertyException("authorization method",
                             authorizationMethod,
                             SUPPORTED_AUTH_METHODS.keySet()));
    }

    public void setRegistrationId(String registrationId) {

      this.registrationId = registrationId;
    }

    public void setIssuer(String issuer) {

      this.issuer = issuer;
    }

    public void setClientId(String clientId) {

      this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {

      this.clientSecret = clientSecret;
    }

    public void setAuthorizationGrantType(String authorizationGrantType) {

      this.authorizationGrantType = authorizationGrantType;
    }

    public void setAuthorizationMethod(String authorizationMethod) {

      this.authorizationMethod = authorizationMethod;
    }

    public void setScopes(List<String> scopes) {

      this.scopes = scopes;
    }

    public void setClientName(String clientName) {

      this.clientName = clientName;
    }

    public void setTokenUri(String tokenUri) {

      this.tokenUri = tokenUri;
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {

      this.authorizationEndpoint = authorizationEndpoint;
    }

    public void setUserinfo(String userinfo) {

      this.userinfo = userinfo;
    }

    public void setJwkUri(String jwkUri) {

      this.jwkUri = jwkUri;
    }

    public void setTokenLiveTime(String tokenLiveTime) {

      this.tokenLiveTime = tokenLiveTime;
    }

    /**
     * Every value is stored as given; nothing is validated until toClientRegistration runs.
     */
    public Client(String registrationId,
                  String issuer,
                  String clientId,
                  String clientSecret,
                  String authorizationGrantType,
                  String authorizationMethod,
                  List<String> scopes,
                  String clientName,
                  String tokenUri,
                  String authorizationEndpoint,
                  String userinfo,
                  String jwkUri,
                  String tokenLiveTime) {

      this.registrationId = registrationId;
      this.issuer = issuer;
      this.clientId = clientId;
      this.clientSecret = clientSecret;
      this.authorizationGrantType = authorizationGrantType;
      this.authorizationMethod = authorizationMethod;
      this.scopes = scopes;
      this.clientName = clientName;
      this.tokenUri = tokenUri;
      this.authorizationEndpoint = authorizationEndpoint;
      this.userinfo = userinfo;
      this.jwkUri = jwkUri;
      this.tokenLiveTime = tokenLiveTime;
    }

    /**
     * Issuer and token lifetime are the only raw values exposed for reading.
     */
    public String getIssuer() {

      return issuer;
    }

    public String getTokenLiveTime() {

      return tokenLiveTime;
    }
  }

}
