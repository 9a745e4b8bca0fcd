/*
 * Loads the startup logo text from the path in ApplicationInfoProperties, returning it when the
 * resource exists and empty otherwise.
 */
package pl.dormezo.hyperon.common.logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

@RequiredArgsConstructor
class LogoProvider {

    private static final Logger log = LoggerFactory.getLogger(LogoProvider.class);

    private final ResourceLoader resourceLoader;

    private final ApplicationInfoProperties applicationInfoProperties;

    public Optional<String> getLogo() {
        // The path is resolved by Spring's ResourceLoader, so prefixes such as classpath: or file:
        // apply.
        Resource logo = resourceLoader.getResource(applicationInfoProperties.getLogoPath());

        try {
            // A missing resource gives empty silently; only a read failure logs a warning.
            if (logo.exists()) {
                try (InputStream logoStream = logo.getInputStream()) {
                    // Decoded with the platform default charset, so how non-ASCII characters come
                    // out depends on the JVM's settings.
                    String logoContent = IOUtils.toString(logoStream, Charset.defaultCharset());
                    return Optional.of(logoContent);
                }
            }
        } catch (IOException e) {
            log.warn("Logo not present in path {}!", applicationInfoProperties.getLogoPath(), e);
        }
        return Optional.empty();
    }
}
