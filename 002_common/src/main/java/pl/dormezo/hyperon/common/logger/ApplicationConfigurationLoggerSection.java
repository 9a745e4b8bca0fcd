/*
 * Log section named Application that reports the configured version; its priority of -1 sorts it
 * ahead of sections that keep the default priority.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class ApplicationConfigurationLoggerSection implements ConfigurationLoggerSection {
    private final ApplicationInfoProperties applicationInfoProperties;

    @Override
    public String getName() {
        return "Application";
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public Map<String, Object> getProperties() {
        return Map.of("Version", applicationInfoProperties.getApplicationVersion());
    }
}
