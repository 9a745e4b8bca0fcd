/*
 * Checks that Doable.executeNTimes runs the action once per count for a positive count and not at
 * all for zero or a negative count.
 */
package pl.dormezo.hyperon.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import pl.dormezo.hyperon.common.utils.functional.Doable;

import static org.assertj.core.api.Assertions.assertThat;

class SharedTypesTest {

    @Test
    void aDoableRunsExactlyNTimesAndNeverForZeroOrLess() {
        AtomicInteger runs = new AtomicInteger();
        Doable doable = runs::incrementAndGet;

        doable.executeNTimes(3);
        doable.executeNTimes(0);
        doable.executeNTimes(-2);

        // All three runs come from the first call; 0 and -2 added none.
        assertThat(runs).hasValue(3);
    }
}
