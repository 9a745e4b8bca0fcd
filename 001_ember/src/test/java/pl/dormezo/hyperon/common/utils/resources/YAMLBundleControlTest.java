/*
 * Checks the typed YAML resource bundle and the classpath resource helpers against the test file
 * common/dishes.yml. Each top-level key maps to a Dish record, and a missing key or bundle raises
 * MissingResourceException.
 */
package pl.dormezo.hyperon.common.utils.resources;

import java.io.BufferedReader;
import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class YAMLBundleControlTest {

    /**
     * The value type that each top-level YAML entry is read into, by its name and price
     * components.
     */
    public record Dish(String name, int price) {
    }

    @Test
    void aYmlBundleGivesTypedValuesByKey() {
        TypedResourceBundle<Dish> bundle = AbstractTypedResourceBundle.getTypedBundle("common/dishes", new YAMLBundleControl<>(Dish.class));

        assertThat(bundle.getValue("soup")).isEqualTo(new Dish("Tomato soup", 7));
        assertThat(bundle.keySet()).containsExactlyInAnyOrder("soup", "cake");
        assertThatThrownBy(() -> bundle.getValue("tea")).isInstanceOf(MissingResourceException.class);
        // A bundle whose file does not exist fails on lookup rather than giving an empty bundle.
        assertThatThrownBy(() -> AbstractTypedResourceBundle.getTypedBundle("common/none", new YAMLBundleControl<>(Dish.class)))
                .isInstanceOf(MissingResourceException.class);
    }

    @Test
    void classpathResourcesAreFoundAndRead() throws Exception {
        assertThat(ResourceUtils.getResource("common/dishes.yml")).isPresent();
        // A missing resource comes back as an empty Optional, not as null or an exception.
        assertThat(ResourceUtils.getResource("common/none.yml")).isEmpty();
        try (BufferedReader reader = ResourceUtils.getBufferedReader("common/dishes.yml", 16)) {
            assertThat(reader.readLine()).isEqualTo("soup:");
        }
    }
}
