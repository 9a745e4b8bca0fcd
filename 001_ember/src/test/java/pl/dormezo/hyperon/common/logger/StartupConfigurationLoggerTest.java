/*
 * Checks ConfigurationPrinter. With the context's own sections, the printed block holds a logo
 * piece, the expected section headers, the driver and bcrypt values and the ext URL. From the
 * first row of 185 dashes down, every line is exactly 185 characters. With hand-built sections,
 * two sharing a name are merged and the order is set by priority before name.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import pl.dormezo.hyperon.common.CommonIntegrationTest;

import static org.assertj.core.api.Assertions.assertThat;

class StartupConfigurationLoggerTest extends CommonIntegrationTest {

    @Autowired ConfigurationPrinter printer;
    @Autowired List<ConfigurationLoggerSection> sections;

    @Test
    void theStartUpBlockHoldsTheLogoAndTheSectionsIn185WideFramedLines() {
        String block = printer.print(sections);
        String[] lines = block.split("\n");
        // Index of the first full-dash row. A positive value means the logo lines sit above it.
        int frame = List.of(lines).indexOf("-".repeat(185));

        assertThat(block).contains("\\____| \\___/").contains(" Application ", " Database dialect ", " External datasource ", " Password encoder ")
                .contains("org.postgresql.Driver", "bcrypt").containsPattern("Datasource ext URL : jdbc:postgresql:");
        assertThat(frame).isPositive();
        // Every line from the frame to the end is padded or cut to exactly 185 characters.
        assertThat(List.of(lines).subList(frame, lines.length)).allSatisfy(line -> assertThat(line).hasSize(185));
    }

    @Test
    void sectionsOfOneNameAreMergedAndSortedByPriorityThenName() {
        // The two Zeta sections have priorities 1 and 9 and Alpha has 5, each with one distinct
        // key.
        String block = printer.print(List.of(section("Zeta", 1, "a", 1), section("Alpha", 5, "b", 2), section("Zeta", 9, "c", 3)));

        // Zeta precedes Alpha even though Alpha sorts first by name, so priority decides here.
        assertThat(block.indexOf(" Zeta ")).isLessThan(block.indexOf(" Alpha "));
        // A limit of -1 keeps trailing empty parts, so exactly two parts means the " Zeta " header
        // occurs once.
        assertThat(block.split(" Zeta ", -1)).hasSize(2);
        // The slice between the two headers holds both "a : 1" and "c : 3", so the merged Zeta
        // section carries both keys.
        assertThat(block.substring(block.indexOf(" Zeta "), block.indexOf(" Alpha "))).containsPattern("a : 1").containsPattern("c : 3");
    }

    /**
     * Builds a one-property section from anonymous getters.
     */
    private static ConfigurationLoggerSection section(String name, int priority, String key, Object value) {
        return new ConfigurationLoggerSection() {
            public String getName() {
                return name;
            }

            public int getPriority() {
                return priority;
            }

            public Map<String, Object> getProperties() {
                return Map.of(key, value);
            }
        };
    }
}
