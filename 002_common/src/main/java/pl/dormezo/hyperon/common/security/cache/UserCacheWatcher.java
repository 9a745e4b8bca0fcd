/*
 * Polls the user table's last-update time and clears the whole user cache whenever that time moves
 * forward. Polling starts 10 seconds after startup and repeats 4 seconds after each run ends,
 * through the lock wrapper. No work happens until the application-ready event sets the enabled
 * flag. After a failure, the scheduler thread pauses for 30 seconds before the next poll.
 */
package pl.dormezo.hyperon.common.security.cache;

import static io.higson.runtime.utils.DateFormatUtils.formatDateTimeWithMillis;
import static org.slf4j.LoggerFactory.getLogger;
import static pl.dormezo.hyperon.common.utils.lock.HyperonLockWrapper.executeWithLock;

import java.util.Date;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.security.dao.UserJdbcDao;

@Service
public class UserCacheWatcher {

    private static final Logger log = getLogger(UserCacheWatcher.class);

    private static final int INITIAL_DELAY_SEC = 10;

    private static final int FIXED_DELAY_SEC = 4;

    private static final int ERROR_RECOVERY_SEC = 30;


    private final UserJdbcDao cacheDao;
    private final UsersCacheManager cacheManager;
    /**
     * Last update time already acted on; null until the first non-null read, which therefore
     * always invalidates.
     */
    private Date timestamp;
    /**
     * Volatile because start and stop run on other threads than the scheduled poll that reads it.
     */
    private volatile boolean enabled;


    @Autowired
    public UserCacheWatcher(UserJdbcDao cacheDao, UsersCacheManager cacheManager) {
        this.cacheDao = cacheDao;
        this.cacheManager = cacheManager;
    }


    @Scheduled(initialDelay = INITIAL_DELAY_SEC * 1000, fixedDelay = FIXED_DELAY_SEC * 1000)
    public void watch() {
        executeWithLock(this::doWatch, this::handleException);
    }

    /**
     * The sleep blocks the scheduling thread, and because the delay is fixed, the next poll begins
     * 4 seconds after the pause ends.
     */
    private void handleException(RuntimeException e) {
        log.error("user cache watcher failed but will retry", e);
        sleep();
        log.trace("user cache watcher reactivated after error pause");
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        enabled = true;
        log.info("{} started...", this.getClass().getSimpleName());
    }

    public void stop() {
        enabled = false;
        log.info("{} stopped...", this.getClass().getSimpleName());
    }

    private void doWatch() {
        if (!enabled) {
            return;
        }

        log.trace("checking user cache accuracy");

        Date lastUpdate = cacheDao.getLastUpdate();
        log.trace("read last update: {}", lastUpdate);

        // The timestamp moves only after invalidate returns, so if invalidation throws, the next
        // poll sees the same change and tries again.
        if (possibleModification(lastUpdate)) {
            invalidate();
            timestamp = lastUpdate;
            log.debug("last update set to: {}", printTimestamp());
        }
    }

    protected void invalidate() {
        cacheManager.invalidate();
    }

    private String printTimestamp() {
        return formatDateTimeWithMillis(timestamp);
    }

    private boolean possibleModification(Date lastUpdate) {
        // Strictly newer only: with a stored time of 1000 ms, a read of 1000 ms is ignored and
        // 1001 ms invalidates; a null read never triggers anything.
        return lastUpdate != null && (timestamp == null || lastUpdate.getTime() > timestamp.getTime());
    }

    private void sleep() {
        try {
            Thread.sleep(ERROR_RECOVERY_SEC * 1000L);
        } catch (InterruptedException e) {
            log.trace("user cache watcher sleep was interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

}
