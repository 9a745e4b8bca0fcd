/*
 * Log section that reads the same raw properties as ExternalDataSourceProvider and reports each
 * listed name with its URL and username, never the password. It does not consult the created
 * pools, so a name skipped for incomplete settings still appears here.
 */
package pl.dormezo.hyperon.common.logger;

import com.google.common.base.Splitter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.hyperon.common.external.ExternalDataSourceProvider;
import pl.dormezo.hyperon.common.utils.PropertyProvider;

@AllArgsConstructor
class ExternalDatasourceConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final PropertyProvider propertyProvider;

    @Override
    public String getName() {
        return "External datasource";
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();

        // A missing names property becomes an empty string instead of null.
        String datasourceNames = StringUtils.defaultString(propertyProvider.getProperty(ExternalDataSourceProvider.PROPERTY_SQL_NAMES));
        properties.put("Configured external datasource's names", datasourceNames);

        // Splitter keeps empty results, so an unset list yields one empty name and still adds rows
        // such as "Datasource  URL" with blank values.
        List<String> splitDatasourceNames = Splitter.on(",").trimResults().splitToList(datasourceNames);
        for (String datasourceName : splitDatasourceNames) {
            String url = propertyProvider.getProperty("higson.runtime.external-datasource.sql.%s.url".formatted(datasourceName));
            String user = propertyProvider.getProperty("higson.runtime.external-datasource.sql.%s.username".formatted(datasourceName));
            // defaultString turns a missing URL or username into an empty string in the output.
            properties.put("Datasource %s URL".formatted(datasourceName), StringUtils.defaultString(url));
            properties.put("Datasource %s username".formatted(datasourceName), StringUtils.defaultString(user));
        }

        return properties;
    }
}
