package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Abstract resource bundle that requires implementations to specify value of type T.
 *
 * @see <pre>AbstractTypedControl</pre> for creator of {@link ResourceBundle}
 * @param <T> Bundle value type
 */
public abstract class AbstractTypedResourceBundle<T> extends ResourceBundle {

    @Override
    protected abstract T handleGetObject(String key);

    @Override
    public Enumeration<String> getKeys() {
        // Keys come from keySet, so parent bundle keys are included along with handleKeySet.
        return Collections.enumeration(keySet());
    }

    @Override
    protected abstract Set<String> handleKeySet();

    public T getValue(String key) {
        // Unchecked cast; getObject throws MissingResourceException when the key is found neither
        // here nor in a parent.
        return (T) getObject(key);
    }

    /**
     * Loads a {@link AbstractTypedResourceBundle} using baseName and control that provided by AbstractTypedResourceBundle child.
     *
     * @param baseName the base bundle name of the resource bundle, a fully qualified class name
     * @param control  Control that can instantiate concrete AbstractTypedResourceBundle
     * @param <U>      Bundle value type
     * @param <V>      AbstractTypedResourceBundle subclass
     * @return Loaded resource bundle
     */
    public static <U, V extends AbstractTypedResourceBundle<U>> V getTypedBundle(String baseName, AbstractTypedControl<U, V> control) {
        // The cast is unchecked; it holds only because the control's newBundle returns R, and
        // ResourceBundle caches the bundle per base name, locale and control.
        return (V) ResourceBundle.getBundle(baseName, control);
    }

    /**
     * Abstract resource bundle control that enables loading of typed resource bundle with abstract reasouce bundle.
     *
     * @param <T> Bundle value type
     * @param <R> AbstractTypedResourceBundle implementation type
     */
    public abstract static class AbstractTypedControl<T, R extends AbstractTypedResourceBundle<T>> extends Control {

        private final List<String> supportedFormats;

        protected AbstractTypedControl(List<String> formats) {
            this.supportedFormats = formats;
        }


        @Override
        public List<String> getFormats(String baseName) {
            Objects.requireNonNull(baseName);
            // The same list is returned for every base name, and newBundle uses it to accept or
            // reject a format.
            return supportedFormats;
        }

        @Override
        public R newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IOException, InstantiationException, IllegalAccessException {
            // ResourceBundle.Control requires a NullPointerException for any null argument.
            if (baseName == null || locale == null || format == null || loader == null) {
                throw new NullPointerException();
            }
            if (supportedFormats.contains(format)) {
                return getTypedBundle(baseName, locale, format, loader, reload);
            }
            // Null tells ResourceBundle to try the next format or locale candidate.
            return null;
        }


        private R getTypedBundle(final String baseName, final Locale locale,
                                 final String format, final ClassLoader loader, final boolean reload)
                throws IOException, IllegalAccessException, InstantiationException {
            String bundleName = toBundleName(baseName, locale);
            final String resourceName = toResourceName(bundleName, format);
            final URL url = loader.getResource(resourceName);
            if (url == null) {
                return null;
            }
            final URLConnection connection = url.openConnection();
            if (connection == null) {
                return null;
            }

            // On reload, the URL cache is bypassed so a changed resource file is read again.
            if (reload) {
                connection.setUseCaches(false);
            }
            try (InputStream stream = connection.getInputStream()) {
                if (stream == null) {
                    return null;
                }
                BufferedInputStream bis = new BufferedInputStream(stream);
                return readBundle(bis, format);
            } catch (IOException | IllegalAccessException | InstantiationException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }

        }


        /**
         * The stream is closed after this returns, so implementations must read everything here
         * and keep no reference to it.
         */
        protected abstract R readBundle(BufferedInputStream inputStream, String format)
                throws IOException, IllegalAccessException, InstantiationException;

    }

}
