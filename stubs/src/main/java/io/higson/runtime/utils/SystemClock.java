/* Stand-in (stubs/) for the runtime library io.higson.runtime that 002_common calls; written from its callers. */
package io.higson.runtime.utils;

public class SystemClock implements Clock {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
