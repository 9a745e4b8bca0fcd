/*
 * Checks the in-memory failure counter against a clock the test controls. It shows that the
 * configured limits are capped and that a login locks on its own count only. It also shows that
 * the lock lapses after the cool-down and that reset clears the count.
 */
package pl.dormezo.hyperon.common.security;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class LoginAttemptHolderTest {

    private final AtomicLong now = new AtomicLong(System.currentTimeMillis());

    @Test
    void limitsAreCappedAndTheLockEndsAfterTheCoolDown() {
        LoginAttemptHolder holder = new LoginAttemptHolder(now::get, 10, 60);
        // Asked for 10 attempts and 60 seconds, the holder keeps 5 and 30.
        assertThat(holder.getMaxAttempts()).isEqualTo(5);
        assertThat(holder.getFailureCoolDown()).isEqualTo(30);

        for (int i = 0; i < 4; i++) {
            holder.incrementAttempt("ana");
        }
        assertThat(holder.reachedAttemptsLimit("ana")).isFalse();
        holder.incrementAttempt("ana");
        assertThat(holder.reachedAttemptsLimit("ana")).isTrue();
        assertThat(holder.reachedAttemptsLimit("eve")).isFalse();

        // The clock counts milliseconds while the cool-down is in seconds, so 31 000 ms is past
        // the 30-second cool-down.
        now.addAndGet(31_000);
        assertThat(holder.reachedAttemptsLimit("ana")).isFalse();
    }

    @Test
    void aResetForgetsTheFailures() {
        LoginAttemptHolder holder = new LoginAttemptHolder(now::get, 2, 20);
        holder.incrementAttempt("ana");
        holder.reset("ana");
        holder.incrementAttempt("ana");
        assertThat(holder.reachedAttemptsLimit("ana")).isFalse();
    }
}
