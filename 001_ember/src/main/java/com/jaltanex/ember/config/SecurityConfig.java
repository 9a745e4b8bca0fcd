package com.jaltanex.ember.config;

import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.time.Clock;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;

/**
 * The program's main security chain: stateless JWT sign-in, method security for the controllers'
 * {@code @PreAuthorize} rules, BCrypt passwords and CORS from {@link CorsProperties}.
 */
@Configuration
@EnableMethodSecurity
@EnableConfigurationProperties(CorsProperties.class)
public class SecurityConfig {

    /** Last in order: narrower chains (e.g. /api/execution/**) are matched first. */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public SecurityFilterChain emberSecurityFilterChain(HttpSecurity http, JwtService jwtService,
                                                        UserRepository userRepository,
                                                        PlatformOperatorRepository operatorRepository,
                                                        RestaurantRepository restaurantRepository,
                                                        Clock clock, Environment environment) throws Exception {
        // The last argument is deploymentModeEnforced, which is true unless the "hub" profile is
        // active.
        JwtAuthenticationFilter jwtFilter = new JwtAuthenticationFilter(jwtService, userRepository,
                operatorRepository, restaurantRepository, clock,
                !environment.acceptsProfiles(Profiles.of("hub")));
        // STATELESS means no HTTP session is created, so every request must bring its own token.
        return http
                .csrf(AbstractHttpConfigurer::disable)
                .cors(Customizer.withDefaults())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/auth/**", "/error",
                                "/" + WebSocketSessionAttributes.PRINT_AGENT_ENDPOINT + "/**").permitAll()
                        .anyRequest().authenticated())
                .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)))
                .addFilterBefore(jwtFilter, UsernamePasswordAuthenticationFilter.class)
                .build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt with the default strength of 10. Changing it affects only newly hashed passwords,
        // since the strength is stored in each hash.
        return new BCryptPasswordEncoder();
    }

    /**
     * Spring Security's cors(withDefaults()) finds this bean by its name, corsConfigurationSource.
     */
    @Bean
    public CorsConfigurationSource corsConfigurationSource(CorsProperties properties) {
        CorsConfiguration cors = new CorsConfiguration();
        cors.setAllowedOrigins(properties.getAllowedOrigins());
        // Exact origins and patterns both apply. With allowCredentials true, Spring rejects an
        // allowed origin of "*", so a pattern must be used instead.
        cors.setAllowedOriginPatterns(properties.getAllowedOriginPatterns());
        cors.setAllowedMethods(properties.getAllowedMethods());
        cors.setAllowedHeaders(properties.getAllowedHeaders());
        cors.setExposedHeaders(properties.getExposedHeaders());
        cors.setAllowCredentials(properties.isAllowCredentials());
        // The maximum age is in seconds, and browsers cache preflight answers for that long.
        cors.setMaxAge(properties.getMaxAge());
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // One configuration covers every path.
        source.registerCorsConfiguration("/**", cors);
        return source;
    }
}
