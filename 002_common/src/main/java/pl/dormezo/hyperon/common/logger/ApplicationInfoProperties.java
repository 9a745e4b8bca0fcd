/*
 * Binds higson.info.* settings: the path to the logo resource and the application version, which
 * stays N/A when unset.
 */
package pl.dormezo.hyperon.common.logger;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("higson.info")
@Data
class ApplicationInfoProperties {

    private static final String NOT_AVAILABLE = "N/A";

    private String logoPath = "classpath:misc/mpp_logo.txt";
    private String applicationVersion = NOT_AVAILABLE;

}
