/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.engine.util;

import java.util.regex.Pattern;

public final class EngineUtil {

    private EngineUtil() {
    }

    /** Splits on every separator, keeping empty tokens; "a,,b" gives "a", "", "b". */
    public static String[] split(String text, char separator) {
        return text.split(Pattern.quote(String.valueOf(separator)), -1);
    }
}
