package pl.dormezo.hyperon.common.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The scheduling that runs the users cache watcher.
 */
@Configuration
@EnableScheduling
public class HyperonCacheConfig {
}
