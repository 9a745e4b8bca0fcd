/*
 * Spring configuration that imports the runtime REST security and cache configurations. It also
 * scans the whole common package for components and enables JPA repositories under that same
 * package.
 */
package pl.dormezo.hyperon.common.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import pl.dormezo.hyperon.common.security.configuration.RuntimeRestSecurityConfiguration;

@Configuration
@Import(value = {RuntimeRestSecurityConfiguration.class, HyperonCacheConfig.class})
@ComponentScan(basePackages = {"pl.dormezo.hyperon.common"})
@EnableJpaRepositories(basePackages = "pl.dormezo.hyperon.common")
public class HyperonCommonConfiguration {
}
