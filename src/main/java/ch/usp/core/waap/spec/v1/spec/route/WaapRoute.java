/*
 * One route of the spec, tying an Envoy route index to a request match and optional Coraza
 * settings for that route.
 */
package ch.usp.core.waap.spec.v1.spec.route;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
@JsonDeserialize(builder = WaapRoute.WaapRouteBuilder.class)
public class WaapRoute {
    @JsonPropertyDescription("Index of the Envoy route that this route is rendered to")
    private int index;
    @JsonPropertyDescription("Which requests the route matches")
    private WaapRouteMatch match;
    @JsonPropertyDescription("Coraza settings at this route")
    private WaapRouteCoraza coraza;

    /**
     * Without a Coraza block the route gets a fresh default, not stored, whose filter is on and
     * whose graphql is unset, so such a route runs Coraza with GraphQL off.
     */
    @JsonIgnore
    public WaapRouteCoraza getEffectiveCoraza() {
        return coraza == null ? new WaapRouteCoraza() : coraza;
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteBuilder {
    }

}
