package ch.usp.core.waap.spec.v1.spec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Merges spec objects with defaults through their JSON trees.
 */
public class MergeUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /**
     * @return the spec with every setting that it leaves unset taken from the defaults (nested objects
     * merged setting by setting, lists and single values set in the spec win whole)
     */
    public static <T> T applyDefaults(final T spec, final T defaults, final Class<T> type) {

        if (defaults == null) {
            return spec;
        }

        final ObjectNode merged = MAPPER.valueToTree(defaults);
        merge(merged, MAPPER.valueToTree(spec));
        return MAPPER.convertValue(merged, type);

    }

    private static void merge(final ObjectNode target, final JsonNode source) {

        source.properties().forEach(field -> {
            final JsonNode value = field.getValue();
            final JsonNode targetValue = target.get(field.getKey());
            if (value.isObject() && targetValue != null && targetValue.isObject()) {
                merge((ObjectNode) targetValue, value);
            } else if (!value.isNull()) {
                target.set(field.getKey(), value);
            }
        });

    }

}
