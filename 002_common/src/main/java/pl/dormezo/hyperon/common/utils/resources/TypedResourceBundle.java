package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of typed resource bundle, based on a Map of property - value by property name.
 *
 * @param <T> Bundle value type
 */
public class TypedResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    /**
     * Properties map.
     */
    private final Map<String, T> props;

    /**
     * Creates bundle with an empty property map.
     */
    public TypedResourceBundle() {
        this.props = Collections.emptyMap();
    }

    /**
     * Creates bundle with property map filed with provided content.
     *
     * @param content content for bundle property map
     */
    public TypedResourceBundle(Map<String, T> content) {
        // This is a read-only view; later changes to content still show through it, and getMap
        // hands out the same view.
        this.props = Collections.unmodifiableMap(content);
    }

    @Override
    protected T handleGetObject(String key) {
        if (key == null) {
            // Guards against a null key explicitly because props.get may accept null depending on
            // the map type.
            throw new NullPointerException();
        }
        // A missing key returns null, so ResourceBundle falls back to the parent and then throws
        // MissingResourceException.
        return props.get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        return props.keySet();
    }

    public Map<String, T> getMap() {
        return props;
    }

    /**
     * Abstract implementation of AbstractTypedControl for TypedResourceBundle.
     *
     * @param <T> TypedResourceBundle property value class
     */
    public abstract static class TypedControl<T> extends AbstractTypedControl<T, TypedResourceBundle<T>> {

        /**
         * Instantiate control with supported formats.
         *
         * @param formats list of supported formats
         */
        public TypedControl(List<String> formats) {
            super(formats);
        }

        @Override
        protected final TypedResourceBundle<T> readBundle(BufferedInputStream inputStream, String format)
                throws IOException, IllegalAccessException, InstantiationException {
            // A null map from readMap fails inside unmodifiableMap with a NullPointerException,
            // which newBundle wraps as an IOException.
            Map<String, T> propertiesMap = readMap(inputStream);
            return new TypedResourceBundle<>(propertiesMap);
        }

        /**
         * Abstract method for map read operation implementation.
         *
         * @param inputStream buffered input stream to be read
         * @return Result of read bundle properties Map
         * @throws IOException
         * @throws IllegalAccessException
         * @throws InstantiationException
         */
        protected abstract Map<String, T> readMap(BufferedInputStream inputStream)
                throws IOException, IllegalAccessException, InstantiationException;
    }

}
