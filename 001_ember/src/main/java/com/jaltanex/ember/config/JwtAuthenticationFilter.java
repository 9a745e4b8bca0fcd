/*
 * Authenticates each request that carries a "Bearer " header and binds its tenant for the rest of
 * the chain. The token is verified by JwtService, and then one of two paths applies. Platform
 * tokens need an existing operator and get the e-mail string as principal. User tokens need an
 * existing, enabled user with a matching token version, and if they name a tenant,
 * TenantAccessCheck must find no denial. A refusal writes a JSON body and stops the chain. On
 * success the security context and the tenant are set before the chain continues, and the tenant
 * is cleared afterwards.
 */
package com.jaltanex.ember.config;

import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.identity.service.EmberUserDetails;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Reads the bearer JWT, refuses stale tokens and denied tenants ({@link TenantAccessCheck}), then sets
 * the principal (username = e-mail, authorities ROLE_&lt;role&gt;) and the tenant for the request.
 * Built by {@link SecurityConfig} only, so it runs inside the security chain and nowhere else.
 */
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /**
     * Includes the space and is case-sensitive, so a header such as "bearer x" passes through
     * unauthenticated.
     */
    private static final String BEARER = "Bearer ";

    private final JwtService jwtService;
    private final UserRepository userRepository;
    private final PlatformOperatorRepository operatorRepository;
    private final RestaurantRepository restaurantRepository;
    /**
     * Time source for the tenant denial check.
     */
    private final Clock clock;
    /** Off on the Hub, which serves its own HUB-mode restaurant. */
    private final boolean deploymentModeEnforced;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // No header, or another scheme, continues with no principal. Protected paths then get the
        // bare 401 from SecurityConfig's entry point.
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.startsWith(BEARER)) {
            chain.doFilter(request, response);
            return;
        }
        Claims claims;
        try {
            // Both a failed parse and a bad argument end as 401 INVALID_TOKEN, and the request
            // goes no further.
            claims = jwtService.parse(header.substring(BEARER.length()));
        } catch (JwtException | IllegalArgumentException e) {
            refuse(response, HttpStatus.UNAUTHORIZED, "INVALID_TOKEN");
            return;
        }
        String email = claims.getSubject();
        String tenantClaim = claims.get(JwtService.TENANT_ID, String.class);
        // JwtService.issue writes a null tenant claim for tokenless tenants, so tenantId is null
        // here and no tenant check runs.
        UUID tenantId = tenantClaim == null ? null : UUID.fromString(tenantClaim);

        Authentication authentication;
        // Boolean.TRUE.equals treats a missing or false claim as a user token.
        if (Boolean.TRUE.equals(claims.get(JwtService.PLATFORM, Boolean.class))) {
            PlatformOperator operator = operatorRepository.findByEmail(email).orElse(null);
            // A token for an operator who no longer exists is refused, even though its signature
            // is valid.
            if (operator == null) {
                refuse(response, HttpStatus.UNAUTHORIZED, "INVALID_TOKEN");
                return;
            }
            // The principal is a plain e-mail string here but an EmberUserDetails in the user
            // path, so code reading the principal must allow for both.
            authentication = new UsernamePasswordAuthenticationToken(email, null,
                    List.of(new SimpleGrantedAuthority("ROLE_" + operator.getRole())));
        } else {
            User user = userRepository.findByEmail(email).orElse(null);
            Integer tokenVersion = claims.get(JwtService.TOKEN_VERSION, Integer.class);
            EmberUserDetails details = user == null ? null : EmberUserDetails.of(user);
            // Checks are ordered so that details is never null when used. A token without a
            // version claim is refused outright.
            if (details == null || !details.isEnabled() || tokenVersion == null
                    || !TenantAccessCheck.tokenVersionMatches(details, tokenVersion)) {
                refuse(response, HttpStatus.UNAUTHORIZED, "INVALID_TOKEN");
                return;
            }
            if (tenantId != null) {
                TenantAccessCheck.Denial denial = TenantAccessCheck.denialOf(
                        restaurantRepository.findById(tenantId).orElse(null), deploymentModeEnforced, clock.instant());
                if (denial != null) {
                    // The denial's enum name becomes the error code, sent with 403.
                    refuse(response, HttpStatus.FORBIDDEN, denial.name());
                    return;
                }
            }
            authentication = new UsernamePasswordAuthenticationToken(details, null, details.getAuthorities());
        }
        SecurityContextHolder.getContext().setAuthentication(authentication);
        // The tenant from the claim is bound in both paths. Platform tokens skip the restaurant
        // check.
        TenantContextHolder.setTenantId(tenantId);
        try {
            chain.doFilter(request, response);
        } finally {
            // Threads are pooled, so without this the next request on the thread would inherit
            // this tenant.
            TenantContextHolder.clear();
        }
    }

    private static void refuse(HttpServletResponse response, HttpStatus status, String code) throws IOException {
        response.setStatus(status.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The message is the status reason phrase, e.g. "Unauthorized". The body matches
        // ApiExceptionHandler.ErrorBody.
        response.getWriter().write("{\"code\":\"" + code + "\",\"message\":\"" + status.getReasonPhrase() + "\"}");
    }
}
