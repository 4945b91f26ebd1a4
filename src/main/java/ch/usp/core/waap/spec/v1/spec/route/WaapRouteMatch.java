/*
 * Conditions a request must meet for a route: a path compared by prefix or regex plus a list of
 * header conditions, each a WaapRouteMatchHeader. Jackson builds it through the Lombok builder, so
 * omitted properties keep their defaults.
 */
package ch.usp.core.waap.spec.v1.spec.route;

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
@JsonDeserialize(builder = WaapRouteMatch.WaapRouteMatchBuilder.class)
public class WaapRouteMatch {
    @JsonPropertyDescription("Path prefix or regex that the request path must match")
    private String path;
    @Builder.Default
    @JsonPropertyDescription("How the path is matched: PREFIX or REGEX || default PREFIX")
    private PathType pathType = PathType.PREFIX;
    /**
     * Builder.Default gives each built instance its own new empty list, so a match without headers
     * has an empty list, not null, and no two instances share one list.
     */
    @Builder.Default
    @JsonPropertyDescription("Headers that the request must match (':authority' and ':method' included)")
    private List<WaapRouteMatchHeader> headers = new LinkedList<>();

    public enum PathType {
        PREFIX, REGEX
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapRouteMatchBuilder {
    }

}
