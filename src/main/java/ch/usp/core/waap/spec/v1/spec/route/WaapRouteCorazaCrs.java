/*
 * Per-route switches for the Core Rule Set, bound from JSON through the Lombok builder so that any
 * property left out keeps its declared default; for example an empty object gives enabled true and
 * skipBody false.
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
@JsonDeserialize(builder = WaapRouteCorazaCrs.WaapRouteCorazaCrsBuilder.class)
public class WaapRouteCorazaCrs {
    /**
     * Builder.Default makes the builder, and so Jackson, start from true; without it a built
     * object would hold false.
     */
    @Builder.Default
    @JsonPropertyDescription("Whether the CRS is on at this route || default true")
    private boolean enabled = true;
    @JsonPropertyDescription("Whether request bodies are not inspected at this route || default false")
    private boolean skipBody;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteCorazaCrsBuilder {
    }

}
