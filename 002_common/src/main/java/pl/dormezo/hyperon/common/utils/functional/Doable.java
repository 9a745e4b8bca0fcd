package pl.dormezo.hyperon.common.utils.functional;

/**
 * Represents an operation that accepts no input parameter and returns no result. This is an analogy
 * to {@link java.util.function.Supplier} replacement of an abuse of {@link java.lang.Runnable}
 * for lack of better alternative when argument and return types are not relevant.
 * <p>
 * </p>
 *
 * This interface defines API between component and client exposing only one method {@link #execute()}
 *
 */
@FunctionalInterface
public interface Doable {

    void execute();

    /**
     * Runs execute exactly n times; zero or a negative n runs it not at all, because the
     * post-decrement test fails at once.
     */
    default void executeNTimes(int n) {
        while (n-- > 0) {
            execute();
        }
    }

}
