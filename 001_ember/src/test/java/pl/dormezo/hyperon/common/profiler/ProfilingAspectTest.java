/*
 * Checks that calls on the UsersCacheManager bean are counted and timed by the profiling aspect
 * under the "userCache" profiler, per method name. The counts live in the static ProfilerManager.
 */
package pl.dormezo.hyperon.common.profiler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.common.CommonIntegrationTest;
import pl.dormezo.hyperon.common.security.cache.UsersCacheManager;

import static org.assertj.core.api.Assertions.assertThat;

class ProfilingAspectTest extends CommonIntegrationTest {

    @Autowired UsersCacheManager cache;

    @Test
    void callsOfTheUsersCacheAreTimedUnderItsProfilerPerMethod() {
        // Makes sure the entry exists before taking the baseline. Earlier calls in the same JVM
        // may have counted already, so only the difference is asserted.
        cache.hasRight("nobody", "X");
        int before = ProfilerManager.getProfiler("userCache").getEntry("hasRight").getCount();

        // Two more calls with fresh names must raise the count by exactly two.
        cache.hasRight(unique("nobody"), "X");
        cache.hasRight(unique("nobody"), "X");

        Profiler.Entry entry = ProfilerManager.getProfiler("userCache").getEntry("hasRight");
        assertThat(entry.getCount()).isEqualTo(before + 2);
        // The slowest time is at least the fastest and above zero, and the profiler's text names
        // the method.
        assertThat(entry.getMaxTime()).isGreaterThanOrEqualTo(entry.getMinTime()).isPositive();
        assertThat(ProfilerManager.getProfiler("userCache").toString()).contains("hasRight");
    }
}
