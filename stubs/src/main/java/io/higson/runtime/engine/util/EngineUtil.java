/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.engine.util;

import java.util.ArrayList;
import java.util.List;

public final class EngineUtil {

    private EngineUtil() {
    }

    /** Splits on every separator, keeping empty tokens; "a,,b" gives "a", "", "b". */
    public static String[] split(String text, char separator) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                tokens.add(text.substring(start, i));
                start = i + 1;
            }
        }
        tokens.add(text.substring(start));
        return tokens.toArray(new String[0]);
    }
}
