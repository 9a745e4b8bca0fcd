/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.sql;

/** What 002_common asks of a database dialect. */
public interface RuntimeDialect {

    String jdbcDriverClassName();

    String hibernateDialect();

    String validationQuery();

    String selectFromSequence(String sequenceName);
}
