/*
 * Around advice that times methods of classes annotated with Profiling, and methods annotated with
 * it, unless the method carries NoProfiling. It resolves the effective annotation on the target's
 * own method or class and derives a profiler name and key. It then wraps the call in a Monitor
 * from ProfilerManager.
 */
package pl.dormezo.hyperon.common.profiler.annotation;

import java.lang.reflect.Method;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.hyperon.common.profiler.Profiler;
import pl.dormezo.hyperon.common.profiler.ProfilerManager;

@Aspect
@Component
public class ProfilingAspect {
    private static final Logger log = LoggerFactory.getLogger(ProfilingAspect.class);

    @Pointcut("@within(pl.dormezo.hyperon.common.profiler.annotation.Profiling)")
    private void profilingClass() {
    }

    @Pointcut("@annotation(pl.dormezo.hyperon.common.profiler.annotation.Profiling)")
    private void profilingMethod() {
    }

    /**
     * Checks only the method, so NoProfiling opts a single method out of an annotated class.
     */
    @Pointcut("!@annotation(pl.dormezo.hyperon.common.profiler.annotation.NoProfiling)")
    private void noSwitchOffProfiling() {
    }

    @Pointcut("within(pl.dormezo.eagent.framework..*)")
    public void frameworkMethod() {
    }

    @Around("noSwitchOffProfiling() && (profilingClass() || profilingMethod())")
    public Object profiling(ProceedingJoinPoint pjp) throws Throwable {
        Signature signature = pjp.getSignature();
        Class<?> targetClass = pjp.getTarget().getClass();
        Profiling profilingAnnotation = getProfilingAnnotation(signature, targetClass);
        if (Objects.isNull(profilingAnnotation)) {
            throw new IllegalStateException("no profiling annotation found");
        }
        String profiler = profilingAnnotation.profilerName();
        // Empty attributes fall back to defaults: with both left empty, method save on class
        // OrderService is profiled under profiler OrderService, key save.
        if ("".equals(profiler)) {
            profiler = targetClass.getSimpleName();
        }
        String key = profilingAnnotation.key();
        if ("".equals(key)) {
            key = signature.getName();
        }

        // Try-with-resources stops the monitor even when the call throws, so failing calls are
        // timed too; the result or exception passes through unchanged.
        try (Profiler.Monitor monitor = ProfilerManager.startProfile(profiler, key)) {
            return pjp.proceed();
        }
    }

    private Profiling getProfilingAnnotation(Signature signature, Class<?> targetClass) {
        MethodSignature methodSignature = (MethodSignature) signature;
        Method method = methodSignature.getMethod();

        Method targetMethod;
        try {
            // Looks the method up again on the concrete target class so annotations on the
            // implementation are seen even when the join point signature comes from an interface;
            // getMethod finds only public methods, so any other method ends in
            // IllegalStateException.
            targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            String msg = String.format("cannot find method %s at class %s", method.getName(), targetClass.getName());
            log.error(msg, e);
            throw new IllegalStateException(msg, e);
        }
        // A method-level annotation takes precedence over the class-level one.
        Profiling profilingAnnotation = targetMethod.getAnnotation(Profiling.class);
        if (profilingAnnotation == null) {
            profilingAnnotation = targetClass.getAnnotation(Profiling.class);
        }

        if (profilingAnnotation == null) {
            log.error("cannot find profiling annotation for method {} and class {}", method.getName(), targetClass.getName());
        }
        return profilingAnnotation;
    }
}
