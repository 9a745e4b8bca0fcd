/*
 * Wires the startup configuration report: a logo provider feeds a printer, and a logger hands that
 * printer every ConfigurationLoggerSection bean in the context. Each section bean declared here
 * exposes one area of settings: application info, password encoder, external datasource, database
 * dialect or runtime REST security. The whole configuration is active only when
 * ConfigurationLoggerCondition allows it.
 */
package pl.dormezo.hyperon.common.logger;

import io.higson.runtime.sql.DialectTemplate;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

import pl.dormezo.hyperon.common.security.configuration.RuntimeRestSecurityCondition;
import pl.dormezo.hyperon.common.security.configuration.SecurityProperties;
import pl.dormezo.hyperon.common.utils.PropertyProvider;

/**
 * Registers ApplicationInfoProperties as a bean so that the logo provider and the application
 * section below can inject it.
 */
@EnableConfigurationProperties({ApplicationInfoProperties.class})
@ConfigurationLoggerCondition
@Configuration
class LoggerConfiguration {

    @Bean
    LogoProvider logoProvider(ResourceLoader resourceLoader, ApplicationInfoProperties applicationInfoProperties) {
        return new LogoProvider(resourceLoader, applicationInfoProperties);
    }

    @Bean
    ConfigurationPrinter configurationPrinter(LogoProvider logoProvider) {
        return new ConfigurationPrinter(logoProvider);
    }

    // Spring injects all ConfigurationLoggerSection beans as this list, including ones declared
    // outside this class, so adding a section only needs a bean of that type.
    @Bean
    StartupConfigurationLogger startupConfigurationLogger(ConfigurationPrinter configurationPrinter, List<ConfigurationLoggerSection> configurationLoggerSections) {
        return new StartupConfigurationLogger(configurationPrinter, configurationLoggerSections);
    }

    //---------------------------------------------- SECTIONS ----------------------------------------------

    @Bean
    ApplicationConfigurationLoggerSection applicationConfigurationLogger(ApplicationInfoProperties applicationInfoProperties) {
        return new ApplicationConfigurationLoggerSection(
                applicationInfoProperties
        );
    }

    @Bean
    PasswordEncoderConfigurationLoggerSection passwordEncoderConfigurationLogger(SecurityProperties securityProperties) {
        return new PasswordEncoderConfigurationLoggerSection(
                securityProperties
        );
    }

    @Bean
    ExternalDatasourceConfigurationLoggerSection coreExternalDatasourceConfigurationLogger(
            PropertyProvider propertyProvider
    ) {
        return new ExternalDatasourceConfigurationLoggerSection(propertyProvider);
    }

    @Bean
    DatabaseDialectConfigurationLoggerSection databaseDialectConfigurationLogger(
            DialectTemplate dialectTemplate
    ) {
        return new DatabaseDialectConfigurationLoggerSection(dialectTemplate
        );
    }

    // Created only when RuntimeRestSecurityCondition matches; the placeholder has no default, so
    // the property must be set or startup fails.
    @Bean
    @Conditional(RuntimeRestSecurityCondition.class)
    RuntimeRestSecurityLoggerSection runtimeRestSecurityLoggerSection(
            @Value("${higson.runtime-rest.security.type}") String runtimeRestSecurityType
    ) {
        return new RuntimeRestSecurityLoggerSection(runtimeRestSecurityType);
    }
}
