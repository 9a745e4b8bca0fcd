package pl.dormezo.hyperon.common.security.oauth2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

import pl.dormezo.hyperon.common.SecurityConstants;

/**
 * Active only when the studio security type is oauth2.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@ConditionalOnProperty(name = SecurityConstants.HIGSON_STUDIO_SECURITY_TYPE, havingValue = "oauth2")
public @interface OAuth2PropertyCondition {
}
