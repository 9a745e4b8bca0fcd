package pl.dormezo.hyperon.common.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The profilers of the process, by name.
 */
public final class ProfilerManager {

    private static final Map<String, Profiler> PROFILERS = new ConcurrentHashMap<>();

    private ProfilerManager() {
    }

    /**
     * Null while nothing was profiled under this name.
     */
    public static Profiler getProfiler(String profilerName) {
        return PROFILERS.get(profilerName);
    }

    public static Profiler.Monitor startProfile(String profilerName, String key) {
        // computeIfAbsent creates the profiler on the first start; on the concurrent map, parallel
        // first calls get the same one.
        return PROFILERS.computeIfAbsent(profilerName, Profiler::new).startProfile(key);
    }
}
