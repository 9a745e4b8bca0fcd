/*
 * Two-argument consumer whose accept may throw the checked exception type E.
 */
package pl.dormezo.hyperon.common.utils.functional;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U, E extends Throwable> {
    void accept(T t, U u) throws E;
}
