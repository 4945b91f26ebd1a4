/*
 * GraphQL section of the spec: named configs that routes look up by name, and static helpers that
 * decide per route whether GraphQL inspection applies. GraphQL counts as enabled at a route only
 * when the route's Coraza filter is on and the route sets its own graphql block.
 */
package ch.usp.core.waap.spec.v1.spec.coraza.graphql;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;
import ch.usp.core.waap.spec.v1.spec.coraza.WaapCoraza;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapGraphql.WaapGraphqlBuilder.class)
public class WaapGraphql {
    @Builder.Default
    @JsonPropertyDescription("GraphQL configs that routes refer to by name")
    private List<WaapGraphqlConfig> configs = new LinkedList<>();

    /**
     * Linear search by name: if names repeat, the first config with that name wins, and an unknown
     * name throws a WaapSpecValidationException instead of returning null.
     */
    public WaapGraphqlConfig getConfig(final String ref) {
        return configs.stream()
                .filter(c -> c.getName().equals(ref))
                .findFirst()
                .orElseThrow(() -> new WaapSpecValidationException("GraphQL config '" + ref + "' is not defined"));
    }

    public static WaapCoraza.FeatureEnabledState getFeatureEnabledStateForRoute(final WaapSpec waapSpec,
                                                                               final WaapRoute waapRoute) {
        // The flag is just whether the route's Coraza settings carry a graphql block; the
        // spec-level configs do not enter into it.
        return WaapCoraza.FeatureEnabledState.forRoute(waapRoute, waapRoute.getEffectiveCoraza().getGraphql() != null);
    }

    public static boolean isGraphqlEnabledAtRoute(final WaapSpec waapSpec, final WaapRoute waapRoute) {
        return getFeatureEnabledStateForRoute(waapSpec, waapRoute)
                == WaapCoraza.FeatureEnabledState.CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_ENABLED;
    }

    public static boolean isGraphqlEnabledAtAnyRoute(final WaapSpec waapSpec) {
        // False for a spec with no routes; otherwise true as soon as one route passes
        // isGraphqlEnabledAtRoute.
        return waapSpec.getRoutes().stream().anyMatch(r -> isGraphqlEnabledAtRoute(waapSpec, r));
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapGraphqlBuilder {
    }

}
