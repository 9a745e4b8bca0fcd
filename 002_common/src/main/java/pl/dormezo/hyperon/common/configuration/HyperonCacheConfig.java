package pl.dormezo.hyperon.common.configuration;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Caching, and the scheduling that runs the users cache watcher.
 */
@Configuration
@EnableCaching
@EnableScheduling
public class HyperonCacheConfig {
}
