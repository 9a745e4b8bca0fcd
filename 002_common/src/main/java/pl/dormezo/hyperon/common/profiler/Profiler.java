/*
 * Collects timing statistics per key under one named profiler. A caller opens a Monitor with
 * startProfile, which captures System.nanoTime; stopping or closing it records the elapsed
 * microseconds into the Entry for its key. Entries live in a concurrent map and are created on the
 * first occurrence of a key, and each Entry updates count, total, min, max and average under its
 * own lock. toString renders all entries as a fixed-width text table.
 */
package pl.dormezo.hyperon.common.profiler;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Profilowanie kodu.
 */
public class Profiler {

    /**
     * Interfejs do obsługki profilowania razem z cyklem życia (start, act time, total time, stop).
     */
    public final class Monitor implements AutoCloseable {
        private final String key;
        private final long startTime;
        /**
         * Null while running; set once by stopProfile, and getTotalTime and toString test it to
         * tell a running monitor from a stopped one.
         */
        private Long endTime;

        private Monitor(String key) {
            this.key = Preconditions.checkNotNull(key);
            startTime = System.nanoTime();
        }

        public String getKey() {
            return this.key;
        }

        /**
         * Microseconds from start to now, truncated (1,500,900 ns gives 1500); it keeps counting
         * after a stop because it reads the current time.
         */
        public long getActTime() {
            return TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - startTime);
        }

        /**
         * Only valid after stopProfile; a running monitor throws IllegalStateException.
         */
        public long getTotalTime() {
            if (endTime == null) {
                throw new IllegalStateException(String.format("profiler monitor for key {%S} is now running", key));
            }
            return TimeUnit.NANOSECONDS.toMicros(endTime - startTime);
        }

        /**
         * A monitor may be stopped only once: a second call, including close after an explicit
         * stop, throws.
         */
        public void stopProfile() {
            if (endTime != null) {
                throw new IllegalStateException(String.format("profiler monitor for key {%s} was already stopped", key));
            }
            endTime = System.nanoTime();
            // Records the time, in microseconds, into the enclosing Profiler that created this
            // monitor.
            Profiler.this.addOccurrence(key, getTotalTime());
        }

        @Override
        public void close() {
            stopProfile();
        }

        @Override
        public String toString() {
            MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("key", key);
            // Shows the final time once stopped and the live time otherwise, so toString never
            // hits the exception in getTotalTime.
            if (endTime != null) {
                helper.add("totalTime", getTotalTime());
            }else{
                helper.add("actTime", getActTime());
            }
            return helper.toString();
        }
    }

    /**
     * Wpis dla grupy (key).
     */
    public final class Entry {

        private final String key;
        private int count = 0;
        private long totalTime = 0;
        /**
         * Starts at Long.MAX_VALUE so the first occurrence always replaces it; an entry read
         * before its first occurrence shows this value.
         */
        private long minTime = Long.MAX_VALUE;
        private long maxTime = 0;
        private double avgTime = 0;

        private Entry(String key) {
            this.key = Preconditions.checkNotNull(key);
        }

        /**
         * Synchronized so concurrent monitors for the same key do not lose updates to the running
         * totals.
         */
        public synchronized void addOccurrence(long time) {
            count++;
            totalTime += time;
            if (minTime > time) {
                minTime = time;
            }
            if (maxTime < time) {
                maxTime = time;
            }
            // Recomputed from the total on each call; totals of 100 and 200 over 2 calls give 300
            // / 2 = 150.0.
            avgTime = (double) totalTime / count;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("key", key)
                    .add("count", count)
                    .add("totalTime", totalTime)
                    .add("minTime", minTime)
                    .add("maxTime", maxTime)
                    .add("avgTime", avgTime)
                    .toString();
        }

        public String getKey() {
            return key;
        }

        public int getCount() {
            return count;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public long getMinTime() {
            return minTime;
        }

        public long getMaxTime() {
            return maxTime;
        }

        public double getAvgTime() {
            return avgTime;
        }
    }

    private final String name;
    /**
     * Concurrent map, so unlocked lookups are safe while another thread adds; entry creation is
     * guarded by locking on this map.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Profiler(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    /**
     * Zwraca wpis (group) - null gdy brak.
     */
    public Entry getEntry(String key) {
        return entries.get(key);
    }

    /**
     * Zwraca wszystkie grupy.
     */
    public Collection<Entry> getEntries() {
        return entries.values();
    }

    /**
     * Dodaje pojedynczy wpis do grupy.
     */
    public void addOccurrence(String key, long time) {
        Entry entry = entries.get(key);
        if (entry == null) {
            synchronized (entries) {
                // Re-checked under the lock so two threads adding the first occurrence of a key do
                // not each create an Entry, which would drop one thread's counts.
                entry = entries.get(key);
                if (entry == null) {
                    entry = new Entry(key);
                    entries.put(key, entry);
                }
            }
        }
        // Counted outside the map lock; only the Entry's own lock is taken.
        entry.addOccurrence(time);
    }

    /**
     * Inicjalizuje obsługę mierzenia czasu.
     */
    public Monitor startProfile(String key) {
        return new Monitor(key);
    }

    /**
     * Czyści statystyki profilera.
     */
    public void clear() {
        // Running monitors are unaffected; when they stop they create fresh entries.
        entries.clear();
    }

    /**
     * Czyści wpisy dla danego klucza (grupy)
     */
    public void clear(String key) {
        entries.remove(key);
    }

    @Override
    public String toString() {
        // Column widths in characters; padEnd does not cut longer keys or values, so these push
        // later columns out of line.
        final int keyFieldLength = 70;
        final int countFieldLength = 10;
        final int timeFieldLength = 15;
        StringBuilder sb = new StringBuilder();
        sb.append("Profiler{").append(this.name).append('}');
        sb.append('\n').append(Strings.padEnd("key", keyFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("count", countFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("total[ms]", timeFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("min[us]", timeFieldLength, ' '));
        sb.append('|').append(Strings.padEnd("max[us]", timeFieldLength, ' '));
        sb.append("|avg[us]");
        for (Map.Entry<String, Entry> element : this.entries.entrySet()) {
            Entry entry = element.getValue();
            sb.append('\n').append(Strings.padEnd(entry.getKey(), keyFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Integer.toString(entry.getCount()), countFieldLength, ' '));
            // Totals are stored in microseconds and shown in milliseconds, truncated: 2,500,900 us
            // prints as 2500.
            sb.append('|').append(Strings.padEnd(Long.toString(TimeUnit.MICROSECONDS.toMillis(entry.getTotalTime())), timeFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Long.toString(entry.getMinTime()), timeFieldLength, ' '));
            sb.append('|').append(Strings.padEnd(Long.toString(entry.getMaxTime()), timeFieldLength, ' '));
            sb.append('|').append(entry.getAvgTime());
        }
        return sb.toString();
    }

}
