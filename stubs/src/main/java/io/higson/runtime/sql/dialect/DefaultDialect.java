/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.sql.dialect;

import io.higson.runtime.sql.RuntimeDialect;

import java.util.Map;

/** A dialect given by its driver, Hibernate dialect, validation query and sequence query pattern (%s = sequence). */
public class DefaultDialect implements RuntimeDialect {

    private final String jdbcDriverClassName;
    private final String hibernateDialect;
    private final String validationQuery;
    private final String sequenceQueryPattern;

    public DefaultDialect(String jdbcDriverClassName, String hibernateDialect, String validationQuery, String sequenceQueryPattern) {
        this.jdbcDriverClassName = jdbcDriverClassName;
        this.hibernateDialect = hibernateDialect;
        this.validationQuery = validationQuery;
        this.sequenceQueryPattern = sequenceQueryPattern;
    }

    @Override
    public String jdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    @Override
    public String hibernateDialect() {
        return hibernateDialect;
    }

    @Override
    public String validationQuery() {
        return validationQuery;
    }

    @Override
    public String selectFromSequence(String sequenceName) {
        return String.format(sequenceQueryPattern, sequenceName);
    }

    /** No column is renamed. */
    public Map<String, String> getColumnAliases() {
        return Map.of();
    }

    /** No table is renamed. */
    public Map<String, String> getTableAliases() {
        return Map.of();
    }
}
