/*
 * Renders the configuration log as one text block: the optional logo, a dashed line, each section
 * as a centred header followed by key : value rows, then another dashed line. Sections that share
 * a name are merged first, taking the smallest priority and the union of their properties. The
 * merged list is then sorted by priority and then by name.
 */
package pl.dormezo.hyperon.common.logger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
class ConfigurationPrinter {

    /**
     * A row is 2 + 89 + 3 + 89 + 2 = 185 characters, which equals FRAME_WIDTH while the key and
     * value each fit in COLUMN_WIDTH; leftPad and rightPad never truncate, so longer text makes a
     * wider row.
     */
    private static final int FRAME_WIDTH = 185;
    private static final int CONTENT_WIDTH = FRAME_WIDTH - 4;
    private static final int COLUMN_WIDTH = 89;
    private static final String SEPARATOR = "-";
    private static final String FRAME_LEFT = "- ";
    private static final String FRAME_RIGHT = " -";
    private static final String CONFIGURATION_SEPARATOR = SEPARATOR.repeat(FRAME_WIDTH);
    private static final int WORD_SPACING = 2;

    private final LogoProvider logoProvider;

    String print(List<ConfigurationLoggerSection> sections) {
        StringBuilder content = new StringBuilder("\n");
        printLogo(content);
        printConfigurationSeparator(content);
        printSections(content, sections);
        printConfigurationSeparator(content);
        return content.toString();
    }

    private void printConfigurationSeparator(StringBuilder content) {
        content.append(CONFIGURATION_SEPARATOR).append("\n");
    }

    private void printLogo(StringBuilder content) {
        logoProvider.getLogo().ifPresent(logo -> content.append(logo).append("\n"));
    }

    private void printSections(StringBuilder content, List<ConfigurationLoggerSection> sections) {
        // Every section, even one with a unique name, is rebuilt through merge; groupingBy returns
        // a HashMap, so the sort that follows is what gives a fixed order.
        List<ConfigurationLoggerSection> mergedSections = mergeDuplicatedSections(sections);
        List<ConfigurationLoggerSection> sortedMergedSections = sortSections(mergedSections);
        for (ConfigurationLoggerSection section : sortedMergedSections) {
            printSectionSeparator(content, section.getName());
            for (Map.Entry<String, Object> property : section.getProperties().entrySet()) {
                printSectionProperty(content, property.getKey(), property.getValue());
            }
        }
    }

    private List<ConfigurationLoggerSection> mergeDuplicatedSections(List<ConfigurationLoggerSection> sections) {
        Map<String, List<ConfigurationLoggerSection>> groupedByNameSections = sections.stream()
                .collect(Collectors.groupingBy(ConfigurationLoggerSection::getName));
        return groupedByNameSections.entrySet().stream()
                .map(this::mergeSectionsGroupedByName)
                .collect(Collectors.toList());
    }

    private InternalConfigurationLoggerSection mergeSectionsGroupedByName(
            Map.Entry<String, List<ConfigurationLoggerSection>> entry) {
        // Starting from a fresh section at MAX_VALUE means the result keeps the group's lowest
        // priority; for example, priorities 5 and 3 give 3. For a repeated key, the later
        // section's value wins. Merged rows go into a HashMap, so the order of rows within a
        // section is not kept.
        return entry.getValue().stream()
                .reduce(new InternalConfigurationLoggerSection(entry.getKey()),
                        InternalConfigurationLoggerSection::merge,
                        InternalConfigurationLoggerSection::merge);
    }

    private List<ConfigurationLoggerSection> sortSections(List<ConfigurationLoggerSection> sections) {
        Comparator<ConfigurationLoggerSection> comparator = Comparator.comparing(ConfigurationLoggerSection::getPriority)
                .thenComparing(ConfigurationLoggerSection::getName);
        return sections.stream().sorted(comparator).toList();
    }

    private static void printSectionSeparator(StringBuilder content, String header) {
        // For "Application" (11 chars): left = (185 - 11 - 2) / 2 = 86 and right = 185 - 99 = 86;
        // with an odd remainder the extra dash goes right. A header over 183 chars gives a
        // negative count, and String.repeat throws.
        int leftPaddingSize = (FRAME_WIDTH - header.length() - WORD_SPACING) / 2;
        int rightPaddingSize = FRAME_WIDTH - (leftPaddingSize + WORD_SPACING + header.length());
        content.append(SEPARATOR.repeat(leftPaddingSize))
                .append(" ").append(header).append(" ")
                .append(SEPARATOR.repeat(rightPaddingSize))
                .append("\n");
    }

    /**
     * String.valueOf prints a null value as "null".
     */
    private void printSectionProperty(StringBuilder content, String key, Object value) {
        content.append(FRAME_LEFT)
                .append(StringUtils.leftPad(key, COLUMN_WIDTH))
                .append(" : ")
                .append(StringUtils.rightPad(String.valueOf(value), COLUMN_WIDTH))
                .append(FRAME_RIGHT)
                .append("\n");
    }

    @RequiredArgsConstructor
    @Getter
    private static class InternalConfigurationLoggerSection implements ConfigurationLoggerSection {

        private final String name;
        /**
         * Starts at MAX_VALUE so that the first Math.min in merge takes the incoming section's
         * priority.
         */
        private int priority = Integer.MAX_VALUE;
        private final Map<String, Object> properties = new HashMap<>();

        private InternalConfigurationLoggerSection merge(ConfigurationLoggerSection section) {
            priority = Math.min(priority, section.getPriority());
            properties.putAll(section.getProperties());
            return this;
        }
    }
}
