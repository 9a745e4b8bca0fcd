/*
 * Reports the runtime REST security type as a one-entry section of the logged configuration, under
 * a fixed section name.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class RuntimeRestSecurityLoggerSection implements ConfigurationLoggerSection {

    private final String runtimeRestSecurityType;

    @Override
    public String getName() {
        return "Runtime REST security";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of rejects a null value, so the type must be set when this section is built.
        return Map.of("Security type", runtimeRestSecurityType);
    }
}
