/*
 * Log section describing the dialect currently held by DialectTemplate: its class, JDBC driver,
 * Hibernate dialect, sequence query and validation query. For a DefaultDialect it also adds the
 * column and table alias maps. It keeps the interface's default priority, so it sorts after
 * sections with a lower one.
 */
package pl.dormezo.hyperon.common.logger;

import io.higson.runtime.sql.DialectTemplate;
import io.higson.runtime.sql.RuntimeDialect;
import io.higson.runtime.sql.dialect.DefaultDialect;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class DatabaseDialectConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final DialectTemplate dialectTemplate;

    @Override
    public String getName() {
        return "Database dialect";
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        RuntimeDialect dialect = dialectTemplate.getDialect();
        properties.put("Dialect class name", dialect.getClass().getName());
        properties.put("JDBC driver class", dialect.jdbcDriverClassName());
        properties.put("Hibernate dialect", dialect.hibernateDialect());
        // The literal name [seq] is passed only to show the shape of this dialect's sequence
        // query.
        properties.put("Select from sequence query", dialect.selectFromSequence("[seq]"));
        properties.put("Validation query", dialect.validationQuery());
        // Only DefaultDialect exposes alias maps, so other dialects print without these two rows.
        if (dialect instanceof DefaultDialect defaultDialect){
            properties.put("Column name replacements", defaultDialect.getColumnAliases());
            properties.put("Table  name replacements", defaultDialect.getTableAliases());
        }
        return properties;
    }
}
