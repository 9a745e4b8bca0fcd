/*
 * Report section listing the configured password hashing function and bcrypt complexity from
 * SecurityProperties.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import pl.dormezo.hyperon.common.security.configuration.SecurityProperties;

@RequiredArgsConstructor
class PasswordEncoderConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final SecurityProperties securityProperties;

    @Override
    public String getName() {
        return "Password encoder";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of throws NullPointerException on a null value and keeps no entry order, so the
        // printed order need not match this listing.
        return Map.of(
                "Hashing function", this.securityProperties.getPasswordEncoder(),
                "Bcrypt complexity", this.securityProperties.getBcryptComplexity());
    }
}
