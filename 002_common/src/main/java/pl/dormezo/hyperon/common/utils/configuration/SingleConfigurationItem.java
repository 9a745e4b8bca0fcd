package pl.dormezo.hyperon.common.utils.configuration;

/**
 * Marker for Configuration Item that permits usage only once
 */
@FunctionalInterface
public interface SingleConfigurationItem<E> extends ConfigurationItem<E> {

}
