/*
 * Per-route Coraza settings: a switch for the filter, CRS settings for the route and an optional
 * GraphQL block.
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
@JsonDeserialize(builder = WaapRouteCoraza.WaapRouteCorazaBuilder.class)
public class WaapRouteCoraza {
    /**
     * When false, FeatureEnabledState.forRoute reports the filter off, so CRS and GraphQL are
     * treated as off at the route regardless of their own settings.
     */
    @Builder.Default
    @JsonPropertyDescription("Whether the Coraza filter is on at this route || default true")
    private boolean enabled = true;
    @Builder.Default
    @JsonPropertyDescription("CRS settings at this route")
    private WaapRouteCorazaCrs crs = new WaapRouteCorazaCrs();
    /**
     * Only whether this is set counts in WaapGraphql.getFeatureEnabledStateForRoute.
     */
    @JsonPropertyDescription("GraphQL settings at this route (GraphQL is off at the route if unset)")
    private WaapRouteCorazaGraphql graphql;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteCorazaBuilder {
    }

}
