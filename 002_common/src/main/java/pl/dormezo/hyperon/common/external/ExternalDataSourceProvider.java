/*
 * Creates and holds extra c3p0 connection pools, each named by a code from a comma-separated
 * property. Each pool is configured through per-code url, username, password and pool-size
 * properties read from PropertyProvider. Spring passes the main DataSource to configure, which
 * stores it and builds the pools; from then on getDataSource returns the main source for a blank
 * code and the DataSourceProxy-wrapped pool for a registered code. Codes with incomplete settings
 * or a failed creation are logged and left out of the map. On shutdown, close reaches each pool
 * through unwrap and closes it.
 */
package pl.dormezo.hyperon.common.external;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import jakarta.annotation.PreDestroy;

import io.higson.runtime.engine.util.EngineUtil;
import io.higson.runtime.profiler.jdbc.proxy.DataSourceProxy;
import io.higson.runtime.sql.DialectRegistry;
import io.higson.runtime.sql.RuntimeDialect;
import io.higson.runtime.sql.dialect.DialectParser;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.utils.PropertyProvider;

@Component
public class ExternalDataSourceProvider {
    private static final Logger log = LoggerFactory.getLogger(ExternalDataSourceProvider.class);

    public static final String PROPERTY_SQL_NAMES = "higson.runtime.external-datasource.sql.names";
    public static final String PROPERTY_NORMALIZE_MATCHER_CELLS = "higson.runtime.external-datasource.normalize-matcher-cells";

    /**
     * Filled only by configure, in the order codes appear in the property minus any skipped ones;
     * a repeated code replaces the earlier entry.
     */
    private final Map<String, DataSource> dataSources = new LinkedHashMap<>();
    private final String externalDataSourceNames;
    private final PropertyProvider propertyProvider;
    private DataSource standardDataSource;

    /**
     * An absent names property defaults to an empty string, so configure creates no pools.
     */
    public ExternalDataSourceProvider(@Value("${" + PROPERTY_SQL_NAMES + ":}") String externalDataSourceNames, PropertyProvider propertyProvider) {
        this.externalDataSourceNames = externalDataSourceNames;
        this.propertyProvider = propertyProvider;
    }

    /**
     * Null stays null so that create can apply its defaults; non-numeric text throws
     * NumberFormatException, which createDataSource catches as a RuntimeException.
     */
    private static Integer toInteger(String value) {
        return value != null ? Integer.valueOf(value) : null;
    }

    /**
     * As an autowired method, Spring calls this after construction with the context's DataSource;
     * before that call, getDataSource returns null for every code.
     */
    @Autowired
    public void configure(DataSource dataSource) {
        this.standardDataSource = dataSource;
        if (StringUtils.isNotBlank(externalDataSourceNames)) {
            String[] codes = getDataSourceNames(externalDataSourceNames);
            log.info("creating external datasources: {}", Arrays.toString(codes));
            for (String token : codes) {
                createDataSource(token);
            }
        }
    }

    /**
     * A null, empty or whitespace code selects the main DataSource; an unknown code returns null.
     */
    public DataSource getDataSource(String code) {
        if (StringUtils.isBlank(code)) {
            return standardDataSource;
        }
        return dataSources.get(code);
    }

    /**
     * Reads the property on every call; a missing property gives false, and any text other than
     * "true" (case-insensitive) also gives false.
     */
    public boolean isNormalizeMatcherCells() {
        return getBooleanProp(PROPERTY_NORMALIZE_MATCHER_CELLS, false);
    }

    /**
     * Closes the pool behind each entry. The map is not cleared afterwards.
     */
    @PreDestroy
    public void close() {
        for (Map.Entry<String, DataSource> e : dataSources.entrySet()) {
            String code = e.getKey();
            DataSource dataSource = e.getValue();
            log.info("closing external datasource: {}", code);
            // Each pool is closed inside its own try, so a failure on one still lets the remaining
            // pools close.
            close(dataSource);
        }
    }

    public Collection<String> getDataSourceNames() {
        // Returns a copy, so changes to the result do not touch the registry.
        return new ArrayList<>(dataSources.keySet());
    }

    public boolean hasExternalDataSourceWith(String externalSourceCode) {
        return dataSources.containsKey(externalSourceCode);
    }

    private String[] getDataSourceNames(String text) {
        String[] tokens = EngineUtil.split(text, ',');
        for (int i = 0; i < tokens.length; i++) {
            // Trimming means spaces around commas are not part of a code, so "a, b" yields codes
            // "a" and "b".
            tokens[i] = tokens[i].trim();
        }
        return tokens;
    }

    private void createDataSource(String dataSourceCode) {
        log.info("creating datasource: {}", dataSourceCode);
        String url = getProp("higson.runtime.external-datasource.sql.%s.url", dataSourceCode);
        String user = getProp("higson.runtime.external-datasource.sql.%s.username", dataSourceCode);
        String pass = getProp("higson.runtime.external-datasource.sql.%s.password", dataSourceCode);
        // Only url and username are required; a blank or missing password still creates the pool.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(user)) {
            log.warn("datasource {} - incomplete configuration, skipping...", dataSourceCode);
            return;
        }
        createDataSource(dataSourceCode, url, user, pass);
    }

    private void createDataSource(String dataSourceCode, String url, String user, String pass) {
        try {
            log.info("creating datasource with url: {}, user: {}", url, user);
            DataSource dataSource = create(dataSourceCode, url, user, pass);
            register(dataSourceCode, dataSource);
        } catch (PropertyVetoException | RuntimeException e) {
            log.error("failed to create datasource: {}", dataSourceCode, e);
        }
    }

    private DataSource create(String dataSourceCode, String url, String user, String pass) throws PropertyVetoException {
        ComboPooledDataSource ds = new ComboPooledDataSource();
        // The driver class and validation query come from the dialect parsed from this code's own
        // URL, not from the main DataSource.
        RuntimeDialect runtimeDialect = getExternalSourceDialect(url);
        final Integer minPoolSize = toInteger(getProp("higson.runtime.external-datasource.sql.%s.min-pool-size", dataSourceCode));
        final Integer maxPoolSize = toInteger(getProp("higson.runtime.external-datasource.sql.%s.max-pool-size", dataSourceCode));

        ds.setDriverClass(runtimeDialect.jdbcDriverClassName());
        ds.setJdbcUrl(url);
        ds.setUser(user);
        ds.setPassword(pass);
        ds.setInitialPoolSize(1);
        // Missing pool-size properties fall back to a minimum of 1 and a maximum of 8; the pool
        // always starts with one connection.
        ds.setMinPoolSize(minPoolSize != null ? minPoolSize : 1);
        ds.setMaxPoolSize(maxPoolSize != null ? maxPoolSize : 8);
        ds.setPreferredTestQuery(runtimeDialect.validationQuery());
        // In c3p0 units, idle connections are tested every 20 s and retired after 600 s. A
        // checkout waits up to 120000 ms (2 minutes), and a connection not returned within 7200 s
        // (2 hours) is destroyed.
        ds.setIdleConnectionTestPeriod(20);
        ds.setMaxConnectionAge(600);
        ds.setCheckoutTimeout(120000);
        ds.setUnreturnedConnectionTimeout(7200);
        return new DataSourceProxy(ds);
    }

    private RuntimeDialect getExternalSourceDialect(String url) {
        final String databaseDialect = DialectParser.getDatabaseDialect(url);
        log.debug("resolved dialect:{} from url:{}", databaseDialect, url);
        return DialectRegistry.getDialectFor(databaseDialect);
    }

    private void register(String code, DataSource dataSource) {
        log.info("registering datasource: {} -> {}", code, dataSource);
        dataSources.put(code, dataSource);
    }


    private void close(DataSource dataSource) {
        try {
            // The entries are DataSourceProxy wrappers, so the pool is reached through unwrap.
            if (dataSource.isWrapperFor(ComboPooledDataSource.class)) {
                dataSource.unwrap(ComboPooledDataSource.class).close();
            }
        } catch (SQLException | RuntimeException e) {
            log.error("failed to close external datasource", e);
        }
    }

    private String getProp(String pattern, String dataSourceCode) {
        // The pattern's single %s is replaced by the code, so code "ext" gives
        // higson.runtime.external-datasource.sql.ext.url.
        String propName = String.format(pattern, dataSourceCode);
        return propertyProvider.getProperty(propName);
    }

    private boolean getBooleanProp(String propName, boolean defaultValue) {
        String value = propertyProvider.getProperty(propName);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public Map<String, DataSource> getDataSources() {
        // Returns the live map itself, unlike getDataSourceNames, which returns a copy.
        return dataSources;
    }
}
