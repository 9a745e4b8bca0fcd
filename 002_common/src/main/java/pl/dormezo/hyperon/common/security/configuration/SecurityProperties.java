package pl.dormezo.hyperon.common.security.configuration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The password hashing settings shown in the start-up log.
 */
@Component
@ConfigurationProperties("higson.studio.security")
@Getter
@Setter
public class SecurityProperties {

    private String passwordEncoder = "bcrypt";
    /**
     * Read as the bcrypt cost: 10 means 2^10 = 1024 rounds.
     */
    private int bcryptComplexity = 10;
}
