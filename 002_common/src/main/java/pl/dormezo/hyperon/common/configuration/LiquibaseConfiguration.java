/*
 * Builds the Liquibase migration bean only when spring.liquibase.url is set. It picks the
 * changelog folder from the database dialect parsed from that URL and copies the other Spring Boot
 * Liquibase properties onto the bean. The bean is a SpringLiquibase subclass: after Liquibase
 * creates its database object, any Postgres database is swapped for a variant whose mixed-case
 * check on table names always answers false.
 */
package pl.dormezo.hyperon.common.configuration;

import io.higson.runtime.sql.dialect.DialectParser;

import java.sql.Connection;

import javax.sql.DataSource;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.resource.ResourceAccessor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "spring.liquibase.url")
@EnableConfigurationProperties(LiquibaseProperties.class)
public class LiquibaseConfiguration {

    /**
     * Bound spring.liquibase.* settings, made available by the EnableConfigurationProperties
     * annotation on the class.
     */
    private final LiquibaseProperties properties;

    @Bean
    public SpringLiquibase liquibase(DataSource dataSource) {
        // Set as a system property, so it affects every Liquibase run in the JVM, not only this
        // bean, and lets changesets with repeated identifiers load.
        System.setProperty("liquibase.allowDuplicatedChangesetIdentifiers", "true");

        final SpringLiquibase springLiquibase = new HyperonSpringLiquibase();
        springLiquibase.setDataSource(dataSource);
        // The dialect comes from the property URL, while migrations run on the injected
        // DataSource, so both must point to the same kind of database. For example, a parsed
        // dialect "x" loads classpath:liquibase/changelog/x/changelog.xml.
        final String databaseDialect = DialectParser.getDatabaseDialect(properties.getUrl());
        springLiquibase.setChangeLog("classpath:liquibase/changelog/" + databaseDialect + "/changelog.xml");
        springLiquibase.setClearCheckSums(properties.isClearChecksums());
        // A context list such as [a, b] becomes "a,b"; a null list stays null, because
        // StringUtils.join returns null for null input.
        springLiquibase.setContexts(StringUtils.join(properties.getContexts(), ","));
        springLiquibase.setDefaultSchema(properties.getDefaultSchema());
        springLiquibase.setLiquibaseSchema(properties.getLiquibaseSchema());
        springLiquibase.setLiquibaseTablespace(properties.getLiquibaseTablespace());
        springLiquibase.setDatabaseChangeLogTable(properties.getDatabaseChangeLogTable());
        springLiquibase.setDatabaseChangeLogLockTable(properties.getDatabaseChangeLogLockTable());
        springLiquibase.setDropFirst(properties.isDropFirst());
        // With enabled set to false, the bean still exists but runs no migrations.
        springLiquibase.setShouldRun(properties.isEnabled());
        springLiquibase.setChangeLogParameters(properties.getParameters());
        springLiquibase.setRollbackFile(properties.getRollbackFile());
        springLiquibase.setTestRollbackOnUpdate(properties.isTestRollbackOnUpdate());
        springLiquibase.setTag(properties.getTag());
        return springLiquibase;
    }

    public LiquibaseConfiguration(LiquibaseProperties properties) {
        this.properties = properties;
    }

    /**
     * {@link SpringLiquibase} that replaces a created Postgres database with {@link HyperonPostgresDatabase}.
     */
    static class HyperonSpringLiquibase extends SpringLiquibase {
        @Override
        protected Database createDatabase(Connection connection, ResourceAccessor resourceAccessor) throws DatabaseException {
            // Liquibase builds its database object first, so the replacement can reuse the
            // connection it already opened.
            Database database = super.createDatabase(connection, resourceAccessor);
            // Only Postgres is replaced; every other database type is returned unchanged.
            if (database instanceof PostgresDatabase) {
                return new HyperonPostgresDatabase(database.getConnection());
            }
            return database;
        }
    }

    /**
     * @see LiquibaseConfiguration.HyperonSpringLiquibase
     */
    static class HyperonPostgresDatabase extends PostgresDatabase {

        public HyperonPostgresDatabase(DatabaseConnection databaseConnection) {
            // The connection is set explicitly because this wrapper is built from an existing
            // connection, not by Liquibase's own factory.
            setConnection(databaseConnection);
        }

        protected boolean hasMixedCase(String tableName) {
            // table names are never treated as mixed case
            return false;
        }
    }
}
