/*
 * Writes the full configuration report once at startup, rendering all injected sections through
 * the printer into a single INFO log entry.
 */
package pl.dormezo.hyperon.common.logger;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
class StartupConfigurationLogger {

    private static final Logger log = LoggerFactory.getLogger(StartupConfigurationLogger.class);

    private final ConfigurationPrinter configurationPrinter;

    private final List<ConfigurationLoggerSection> sections;

    /**
     * Runs once after injection, so the report appears while the context is still starting.
     */
    @PostConstruct
    private void log() {
        log.info("{}", configurationPrinter.print(sections));
    }
}
