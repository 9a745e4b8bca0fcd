/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.sql.dialect;

import java.util.Map;

/** Maps a JDBC URL to a dialect code (also the Liquibase changelog folder and the DialectRegistry key). */
public final class DialectParser {

    private static final Map<String, String> PREFIXES = Map.of(
            "jdbc:postgresql:", "postgresql",
            "jdbc:oracle:", "oracle",
            "jdbc:sqlserver:", "mssql",
            "jdbc:h2:", "h2");

    private DialectParser() {
    }

    public static String getDatabaseDialect(String jdbcUrl) {
        if (jdbcUrl != null) {
            for (Map.Entry<String, String> e : PREFIXES.entrySet()) {
                if (jdbcUrl.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        throw new IllegalArgumentException("unsupported database url: " + jdbcUrl);
    }
}
