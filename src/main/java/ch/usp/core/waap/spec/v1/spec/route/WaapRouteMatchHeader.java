/*
 * One header condition of a route match: a name, a value and whether the value is compared exactly
 * or as a regex, deserialized through the Lombok builder so that an omitted valueType stays EXACT.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapRouteMatchHeader.WaapRouteMatchHeaderBuilder.class)
public class WaapRouteMatchHeader {
    /**
     * Pseudo-headers use the same field as ordinary headers, so authority and method conditions go
     * in the same headers list of WaapRouteMatch.
     */
    @JsonPropertyDescription("Header name, e.g. ':authority', ':method' or 'content-type'")
    private String name;
    @JsonPropertyDescription("Value or regex that the header must match")
    private String value;
    @Builder.Default
    @JsonPropertyDescription("How the value is matched: EXACT or REGEX || default EXACT")
    private ValueType valueType = ValueType.EXACT;

    public enum ValueType {
        EXACT, REGEX
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteMatchHeaderBuilder {
    }

}
