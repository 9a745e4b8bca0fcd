package pl.dormezo.hyperon.common.utils.configuration;

/**
 * Marker for Configuration Item permitting multiple occurrences
 */
@FunctionalInterface
public interface MultipleConfigurationItem<E> extends ConfigurationItem<E> {
}
