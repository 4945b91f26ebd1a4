/*
 * One named GraphQL config: where the schema is kept in a Kubernetes ConfigMap, whether
 * introspection is allowed, and the query thresholds.
 */
package ch.usp.core.waap.spec.v1.spec.coraza.graphql;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.kubernetes.api.model.ConfigMapKeySelector;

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
@JsonDeserialize(builder = WaapGraphqlConfig.WaapGraphqlConfigBuilder.class)
public class WaapGraphqlConfig {
    /**
     * Matched exactly, case included, by WaapGraphql.getConfig; the first config with a given name
     * is the one found.
     */
    @JsonPropertyDescription("Name of the config, which routes refer to")
    private String name;
    @JsonPropertyDescription("ConfigMap and key that hold the GraphQL schema")
    private ConfigMapKeySelector schemaSource;
    /**
     * A primitive, so a config without this flag forbids introspection.
     */
    @JsonPropertyDescription("Whether introspection queries are allowed || default false")
    private boolean allowIntrospection;
    /**
     * Defaults to thresholds of complexity 1000, depth 10 and batch size 10 when the JSON leaves
     * them out.
     */
    @Builder.Default
    @JsonPropertyDescription("Thresholds for GraphQL queries")
    private WaapGraphqlConfigQueryThresholds queryThresholds = new WaapGraphqlConfigQueryThresholds();

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapGraphqlConfigBuilder {
    }

}
