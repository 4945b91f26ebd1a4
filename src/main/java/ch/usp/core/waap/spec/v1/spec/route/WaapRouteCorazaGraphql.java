/*
 * Per-route GraphQL settings: which named GraphQL config of the spec applies and whether
 * violations are blocked or only detected. Jackson builds it through the Lombok builder, so
 * omitted properties keep their defaults.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import ch.usp.core.waap.spec.v1.spec.coraza.WaapCoraza;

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
@JsonDeserialize(builder = WaapRouteCorazaGraphql.WaapRouteCorazaGraphqlBuilder.class)
public class WaapRouteCorazaGraphql {
    /**
     * Stays null when not given; nothing in this class checks that the name exists in the spec.
     */
    @JsonPropertyDescription("Name of the GraphQL config of the spec to apply at this route")
    private String ref;
    /**
     * The default also holds through the builder, so JSON without mode gives BLOCK.
     */
    @Builder.Default
    @JsonPropertyDescription("BLOCK or only DETECT GraphQL violations at this route || default BLOCK")
    private WaapCoraza.Mode mode = WaapCoraza.Mode.BLOCK;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteCorazaGraphqlBuilder {
    }

}
