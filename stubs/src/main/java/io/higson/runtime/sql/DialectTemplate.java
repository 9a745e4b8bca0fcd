/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.sql;

/** Holds the dialect of the program's main database. */
public class DialectTemplate {

    private final RuntimeDialect dialect;

    public DialectTemplate(RuntimeDialect dialect) {
        this.dialect = dialect;
    }

    public RuntimeDialect getDialect() {
        return dialect;
    }
}
