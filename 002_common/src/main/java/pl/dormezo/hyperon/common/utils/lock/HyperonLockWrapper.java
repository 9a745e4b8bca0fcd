package pl.dormezo.hyperon.common.utils.lock;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import pl.dormezo.hyperon.common.utils.functional.Doable;

/**
 * Runs actions one at a time in this process; a failing action goes to the error handler.
 */
public final class HyperonLockWrapper {

    /**
     * One lock for the whole process, shared by all callers; reentrant, so an action may call
     * executeWithLock again on its own thread.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();

    private HyperonLockWrapper() {
    }

    public static void executeWithLock(Doable action, Consumer<RuntimeException> onError) {
        LOCK.lock();
        try {
            action.execute();
        } catch (RuntimeException e) {
            onError.accept(e);
        } finally {
            LOCK.unlock();
        }
    }
}
