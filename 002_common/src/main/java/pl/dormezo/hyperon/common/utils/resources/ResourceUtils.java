package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Optional;

/**
 * Utility class covering common operations around resources.
 * Where possible it"s better to use higher level abstractions / resources / data source from other
 * utilities.
 *
 */
public class ResourceUtils {

    private ResourceUtils() {
        // Throwing here also stops instantiation by reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Get {@link InputStream} for resource located in classpath.
     *
     * @param resourceFilename full filename (path, name, extension)
     * @return InputStream that can consume content of file
     */
    public static InputStream getInputStream(String resourceFilename) {
        // Returns null when the resource does not exist; the reader methods below then fail with a
        // NullPointerException from InputStreamReader.
        return ResourceUtils.class.getClassLoader()
                .getResourceAsStream(resourceFilename);
    }

    /**
     * Returns a {@link URL} instance representing resource on a given name in a active class loader.
     *
     * @param resourceFileName name of resource file
     * @return {@link URL} if resource exists, {@link Optional#empty()} otherwise
     */
    public static Optional<URL> getResource(String resourceFileName) {
        return Optional.ofNullable(ResourceUtils.class.getClassLoader().getResource(resourceFileName));
    }

    /**
     * Get {@link Reader} for resource located in classpath.
     *
     * @param resourceFilename full filename (path, name, extension)
     * @return Reader that can consume content of file
     */
    public static Reader getReader(String resourceFilename) {
        // Uses the platform default charset, so non-ASCII content can decode differently from one
        // machine to another.
        return new InputStreamReader(getInputStream(resourceFilename));
    }

    /**
     * Fun equivalent to {@link ResourceUtils#getBufferedReader(String, int)} with
     * standard buffer size.
     *
     * @param resourceFilename full filename (path, name, extension)
     * @return BufferedReader that can consume content of file
     */
    public static BufferedReader getBufferedReader(String resourceFilename) {
        return new BufferedReader(getReader(resourceFilename));
    }

    /**
     * Get {@link Reader} for resource located in classpath utilizing {@link BufferedReader}
     * that enables configuring buffer length.
     *
     * @param resourceFilename full filename (path, name, extension)
     * @param bufferSize       size of the reader buffer
     * @return BufferedReader that can consume content of file
     */
    public static BufferedReader getBufferedReader(String resourceFilename, int bufferSize) {
        // BufferedReader rejects a bufferSize of zero or less with IllegalArgumentException.
        return new BufferedReader(getReader(resourceFilename), bufferSize);
    }

}
