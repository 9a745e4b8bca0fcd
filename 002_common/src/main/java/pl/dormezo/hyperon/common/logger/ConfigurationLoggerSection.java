/*
 * Contract for one named group of properties in the configuration log; a lower priority prints
 * earlier.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.Map;

public interface ConfigurationLoggerSection {
    String getName();

    default int getPriority() {
        return Integer.MAX_VALUE;
    }

    Map<String, Object> getProperties();
}
