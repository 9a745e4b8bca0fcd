/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.sql;

import io.higson.runtime.sql.dialect.DefaultDialect;

import java.util.Map;

/** The dialects for the codes DialectParser gives. */
public final class DialectRegistry {

    private static final Map<String, RuntimeDialect> DIALECTS = Map.of(
            "postgresql", new DefaultDialect("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQLDialect", "select 1", "select nextval('%s')"),
            "oracle", new DefaultDialect("oracle.jdbc.OracleDriver", "org.hibernate.dialect.OracleDialect", "select 1 from dual", "select %s.nextval from dual"),
            "mssql", new DefaultDialect("com.microsoft.sqlserver.jdbc.SQLServerDriver", "org.hibernate.dialect.SQLServerDialect", "select 1", "select next value for %s"),
            "h2", new DefaultDialect("org.h2.Driver", "org.hibernate.dialect.H2Dialect", "select 1", "select next value for %s"));

    private DialectRegistry() {
    }

    public static RuntimeDialect getDialectFor(String dialectCode) {
        RuntimeDialect dialect = DIALECTS.get(dialectCode);
        if (dialect == null) {
            throw new IllegalArgumentException("unknown dialect: " + dialectCode);
        }
        return dialect;
    }
}
