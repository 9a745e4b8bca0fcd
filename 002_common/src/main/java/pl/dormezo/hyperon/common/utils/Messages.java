package pl.dormezo.hyperon.common.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * User messages from the bundle messages/common; arguments fill {0}, {1}, ... Works without
 * Spring, as it is read in static initializers.
 */
public final class Messages {

    private static final String BUNDLE = "messages/common";

    private Messages() {
    }

    public static String message(String key, Object... args) {
        // Single quotes escape in MessageFormat: write it''s to print it's. A missing key throws
        // MissingResourceException.
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args);
    }
}
