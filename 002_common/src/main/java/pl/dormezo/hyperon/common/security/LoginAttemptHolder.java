/*
 * Keeps per-login attempt counters in memory and turns every maxAttempts-th counted attempt into a
 * cool-down window. The caller increments before each try and resets after a success.
 * reachedAttemptsLimit is true only while a recorded expiry lies in the future.
 */
package pl.dormezo.hyperon.common.security;

import io.higson.runtime.utils.Clock;
import io.higson.runtime.utils.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoginAttemptHolder {

    static final int MAX_ATTEMPTS_LIMIT = 5;
    static final int MAX_COOL_DOWN_IN_SECONDS = 30;

    private final int maxAttempts;
    private final int failureCoolDown; // secs
    private Map<String, LoginAttempts> loginToAttemptsMapping;
    private Clock expirationCheckClock;

    public LoginAttemptHolder(int maxAttempts, int failureCooldownInSeconds) {
        this(new SystemClock(), maxAttempts, failureCooldownInSeconds);
    }

    LoginAttemptHolder(Clock expirationCheckClock, int maxAttempts, int failureCooldownInSeconds) {
        this.expirationCheckClock = expirationCheckClock;
        // Configured values are capped, never raised: an attempt limit of 10 becomes 5 and a
        // cooldown of 60 becomes 30. With a limit of 0 or below, the counter never equals it, so
        // no cool-down is ever set.
        this.maxAttempts = Math.min(maxAttempts, MAX_ATTEMPTS_LIMIT);
        this.failureCoolDown = Math.min(failureCooldownInSeconds, MAX_COOL_DOWN_IN_SECONDS);
        loginToAttemptsMapping = new HashMap<>();
    }

    public boolean reachedAttemptsLimit(String login) {
        if (loginToAttemptsMapping.containsKey(login)) {
            return checkExpirationDate(login);
        }
        return false;
    }

    private boolean checkExpirationDate(String login) {
        LoginAttempts loginAttempts = loginToAttemptsMapping.get(login);
        // An entry with no expiry, or one whose expiry has passed, is not blocked; the entry
        // itself stays in the map until reset.
        return loginAttempts.expireOn != null && loginAttempts.expireOn.after(getCurrentDate());

    }
    private Date getCurrentDate() {
        return new Date(expirationCheckClock.getTime());
    }

    public void incrementAttempt(String login) {
        if (!loginToAttemptsMapping.containsKey(login)) {
            loginToAttemptsMapping.put(login, new LoginAttempts());
        }
        loginToAttemptsMapping.get(login).increment();
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getFailureCoolDown() {
        return failureCoolDown;
    }

    public void reset(String login) {
        loginToAttemptsMapping.remove(login);
    }


    private class LoginAttempts {
        private int loginCounter;
        private Date expireOn;

        void increment() {
            loginCounter++;
            // With a limit of 3, attempts 1 and 2 leave no expiry, and attempt 3 locks the login
            // for failureCoolDown seconds and restarts the count. The next counted attempt after
            // the window clears the expiry.
            if (loginCounter == maxAttempts) {
                setExpireDate();
                resetCounter();
            } else {
                expireOn = null;
            }
        }

        private void resetCounter() {
            loginCounter = 0;
        }


        private void setExpireDate() {
            // The expiry uses real calendar time while the check reads expirationCheckClock, so an
            // injected test clock moves only the checking side.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, failureCoolDown);
            expireOn = cal.getTime();
        }
    }

}
