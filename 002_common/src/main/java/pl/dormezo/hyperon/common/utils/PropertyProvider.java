package pl.dormezo.hyperon.common.utils;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The program's settings by name.
 */
@Component
@RequiredArgsConstructor
public class PropertyProvider {

    private final Environment environment;

    /**
     * Null when the setting is absent.
     */
    public String getProperty(String name) {
        return environment.getProperty(name);
    }
}
