/*
 * Meta-annotation that registers a type only when higson.info.logging-enabled is true. A missing
 * property also counts as enabled; any other value disables it.
 */
package pl.dormezo.hyperon.common.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConditionalOnProperty(prefix = "higson.info", name = "logging-enabled", havingValue = "true", matchIfMissing = true)
public @interface ConfigurationLoggerCondition {}
