/*
 * Upper limits for GraphQL queries, each with its own default, so a JSON object that sets only one
 * of them keeps the defaults for the other two through the Lombok builder.
 */
package ch.usp.core.waap.spec.v1.spec.coraza.graphql;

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
@JsonDeserialize(builder = WaapGraphqlConfigQueryThresholds.WaapGraphqlConfigQueryThresholdsBuilder.class)
public class WaapGraphqlConfigQueryThresholds {
    @Builder.Default
    @JsonPropertyDescription("Maximum query complexity || default 1000")
    private int complexity = 1000;
    @Builder.Default
    @JsonPropertyDescription("Maximum query depth || default 10")
    private int depth = 10;
    /**
     * Counts operations sent together in one batch; e.g. with the default 10, a batch of 11
     * queries is over the limit.
     */
    @Builder.Default
    @JsonPropertyDescription("Maximum number of queries in a batch || default 10")
    private int batchSize = 10;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapGraphqlConfigQueryThresholdsBuilder {
    }

}
