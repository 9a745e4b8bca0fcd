/*
 * A Spring condition that holds when the runtime REST security type property has text. A missing,
 * empty or whitespace-only value counts as unset, because StringUtils.hasText decides.
 */
package pl.dormezo.hyperon.common.security.configuration;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

import pl.dormezo.hyperon.common.SecurityConstants;

/**
 * Matches when the runtime REST security type is set.
 */
public class RuntimeRestSecurityCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return StringUtils.hasText(context.getEnvironment().getProperty(SecurityConstants.HIGSON_RUNTIME_REST_SECURITY_TYPE));
    }
}
