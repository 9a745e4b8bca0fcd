package pl.dormezo.hyperon.common.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Times the public methods of a class, or one method; empty names fall back to the class's simple
 * name and the method name (see ProfilingAspect).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Profiling {

    // Profiling that uses the same name shares one Profiler in ProfilerManager.
    String profilerName() default "";

    String key() default "";
}
