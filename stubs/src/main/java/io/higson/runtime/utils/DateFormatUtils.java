/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    public static String formatDateTimeWithMillis(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }
}
