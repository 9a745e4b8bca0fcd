package pl.dormezo.hyperon.common.utils.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Control implementation parsing yml file based on {@link com.fasterxml.jackson.dataformat.yaml.YAMLFactory}.
 * Supports maps with keys as Strings and values converted to T using {@link com.fasterxml.jackson.databind.ObjectMapper}
 *
 * @param <T> Bundle value type
 */
public class YAMLBundleControl<T> extends TypedResourceBundle.TypedControl<T> {

    /**
     * Only the "yml" suffix is accepted, so ".yaml" files are never found.
     */
    private static final List<String> YAML_FORMATS = Collections.singletonList("yml");

    private Class<T> targetClass;

    public YAMLBundleControl(final Class<T> targetClass) {
        super(YAML_FORMATS);
        this.targetClass = targetClass;
    }

    @Override
    protected Map<String, T> readMap(BufferedInputStream inputStream) throws IOException {
        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

        // Every top-level YAML value must be a mapping; a scalar or list value makes readValue
        // fail.
        Map<String, Map> props = yamlMapper.readValue(inputStream, new TypeReference<Map<String, Map>>() {});

        ObjectMapper tMapper = new ObjectMapper();

        // Collected into a HashMap, which takes the null value of a key left empty.
        return props.entrySet()
                .stream()
                .collect(HashMap::new, (map, e) -> map.put(e.getKey(), tMapper.convertValue(e.getValue(), targetClass)), HashMap::putAll);

    }


}
