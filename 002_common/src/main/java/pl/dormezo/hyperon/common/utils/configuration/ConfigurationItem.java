package pl.dormezo.hyperon.common.utils.configuration;

/**
 * A piece of configuration applied to a target of type E.
 */
public interface ConfigurationItem<E> {

    void apply(E target);
}
