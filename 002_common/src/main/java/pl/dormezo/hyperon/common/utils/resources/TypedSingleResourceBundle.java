package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Single property bundle.
 *
 * @param <T> Bundle value type
 */
public class TypedSingleResourceBundle<T> extends AbstractTypedResourceBundle<T> {

    /**
     * Name of property.
     */
    private String key;
    /**
     * Property value.
     */
    private T value;

    /**
     * Creates empty single resource bundle.
     */
    public TypedSingleResourceBundle() {
    }

    /**
     * Creates single property bundle with provided value.
     */
    public TypedSingleResourceBundle(String key, T value) {
        // A null value leaves the bundle empty whatever the key is, so key is non-null exactly
        // when value is non-null.
        if (value != null) {
            if (key == null) {
                throw new IllegalArgumentException(
                        "Attempt to create " + TypedSingleResourceBundle.class.getSimpleName() + " with null key and non-null value");
            }
            this.key = key;
            this.value = value;
        }
    }

    @Override
    protected T handleGetObject(String key) {
        // Only the stored key matches; any other key returns null so lookup falls back to the
        // parent.
        if (hasValue() && this.key.equals(key)) {
            return this.value;
        }
        return null;
    }

    @Override
    protected Set<String> handleKeySet() {
        if (isEmpty()) {
            return Collections.emptySet();
        }
        return Collections.singleton(this.key);
    }


    public T getValue() {
        return value;
    }

    /**
     * Value presence is tracked through key, which the constructor sets only together with a
     * non-null value.
     */
    public boolean hasValue() {
        return this.key != null;
    }

    public boolean isEmpty() {
        return this.key == null;
    }

    /**
     * Abstract implementation of AbstractTypedControl for TypedSingleResourceBundle.
     * Implementation is the same as for {@link TypedResourceBundle} with the difference that holds only single value.
     *
     * @param <T> TypedSingleResourceBundle property value class
     */
    public abstract static class TypedSingleControl<T> extends AbstractTypedControl<T, TypedSingleResourceBundle<T>> {

        /**
         * Instantiate control with supported formats.
         *
         * @param formats list of supported formats
         */
        public TypedSingleControl(List<String> formats) {
            super(formats);
        }

        @Override
        protected final TypedSingleResourceBundle<T> readBundle(BufferedInputStream inputStream, String format)
                throws IOException, IllegalAccessException, InstantiationException {
            Map.Entry<String, T> entry = readSingleEntry(inputStream);
            // A null entry from readSingleEntry throws NullPointerException; a null value produces
            // an empty bundle.
            return new TypedSingleResourceBundle<>(entry.getKey(), entry.getValue());
        }

        /**
         * Abstract method for single entry read operation implementation.
         *
         * @param inputStream buffered input stream to be read
         * @return Result of read bundle property entry
         * @throws IOException
         * @throws IllegalAccessException
         * @throws InstantiationException
         */
        protected abstract Map.Entry<String, T> readSingleEntry(BufferedInputStream inputStream)
                throws IOException, IllegalAccessException, InstantiationException;
    }

}
