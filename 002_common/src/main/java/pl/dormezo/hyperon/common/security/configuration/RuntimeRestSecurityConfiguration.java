/*
 * Adds a filter chain for the API execution endpoints, only when RuntimeRestSecurityCondition
 * holds. Highest precedence puts this chain before the others, so it claims matching paths first.
 */
package pl.dormezo.hyperon.common.security.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;

import pl.dormezo.hyperon.common.SecurityConstants;

/**
 * When the runtime REST security type is set, the execution endpoints (and only they) need an
 * authenticated caller with HTTP Basic; the program's own chain handles every other path.
 */
@Configuration
public class RuntimeRestSecurityConfiguration {

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @Conditional(RuntimeRestSecurityCondition.class)
    SecurityFilterChain runtimeRestSecurityFilterChain(HttpSecurity http) throws Exception {
        // securityMatcher limits the chain to those paths, so other requests fall through to later
        // chains. A stateless session means every call must send its Basic credentials again, and
        // with CSRF disabled, non-GET calls need no token.
        return http.securityMatcher(SecurityConstants.API_EXECUTION_ENDPOINTS)
                .authorizeHttpRequests(requests -> requests.anyRequest().authenticated())
                .httpBasic(Customizer.withDefaults())
                .csrf(AbstractHttpConfigurer::disable)
                .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .build();
    }
}
