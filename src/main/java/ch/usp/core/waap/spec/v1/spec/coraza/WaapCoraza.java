/*
 * Spec-level Coraza WAF settings: CRS and GraphQL sections, debug logging, and limits and parsing
 * for request and response bodies. Jackson builds it through the Lombok builder, so a property
 * missing from JSON keeps its @Builder.Default value, and primitives without one start at zero or
 * false. FeatureEnabledState combines a route's Coraza switch with a per-feature flag, and WaapCrs
 * and WaapGraphql use it to decide where their features apply.
 */
package ch.usp.core.waap.spec.v1.spec.coraza;

import ch.usp.core.waap.spec.v1.spec.coraza.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.coraza.graphql.WaapGraphql;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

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
@JsonDeserialize(builder = WaapCoraza.WaapCorazaBuilder.class)
public class WaapCoraza {
    @Builder.Default
    @JsonPropertyDescription("OWASP Core Rule Set (CRS) settings")
    private WaapCrs crs = new WaapCrs();
    @Builder.Default
    @JsonPropertyDescription("GraphQL settings")
    private WaapGraphql graphql = new WaapGraphql();
    @JsonPropertyDescription("Coraza debug log level, logged to stdout if above 0 || default 0")
    private int debugLogLevel;
    @Builder.Default
    @JsonPropertyDescription("Whether request bodies are inspected || default true")
    private boolean requestBodyAccess = true;
    /**
     * In KiB, so the default 1024 is 1 MiB and the stated 1 GiB cap is 1048576.
     */
    @Builder.Default
    @JsonPropertyDescription("Maximum request body size in KiB, at most 1 GiB (keep in line with the operation's bufferLimitBytes) || default 1024")
    private int requestBodyLimitKb = 1024;
    @Builder.Default
    @JsonPropertyDescription("What Coraza does with a request body over the limit: Reject or ProcessPartial || default Reject")
    private String requestBodyLimitAction = "Reject";
    @Builder.Default
    @JsonPropertyDescription("Whether XML request bodies are parsed || default true")
    private boolean parseXml = true;
    @Builder.Default
    @JsonPropertyDescription("Whether JSON request bodies are parsed || default true")
    private boolean parseJson = true;
    @Builder.Default
    @JsonPropertyDescription("Whether request bodies that fail to parse are denied (BLOCK) or logged (DETECT) || default true")
    private boolean validateJson = true;
    @JsonPropertyDescription("Whether response bodies are inspected || default false")
    private boolean responseBodyAccess;
    @Builder.Default
    @JsonPropertyDescription("Maximum response body size in KiB, at most 1 GiB || default 1024")
    private int responseBodyLimitKb = 1024;
    @Builder.Default
    @JsonPropertyDescription("What Coraza does with a response body over the limit: Reject or ProcessPartial || default ProcessPartial")
    private String responseBodyLimitAction = "ProcessPartial";

    public enum Mode {
        BLOCK, DETECT
    }

    /**
     * Three states rather than a boolean, so callers can tell a route whose filter is off from one
     * where the filter runs but the feature is disabled.
     */
    public enum FeatureEnabledState {
        CORAZA_FILTER_OFF_AT_ROUTE,
        CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_DISABLED,
        CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_ENABLED;

        /**
         * A route with its Coraza filter off is CORAZA_FILTER_OFF_AT_ROUTE whatever the feature
         * flag says. Only with the filter on does the flag choose between the other two states;
         * e.g. filter on and flag false gives CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_DISABLED.
         */
        public static FeatureEnabledState forRoute(final WaapRoute waapRoute, final boolean featureEnabledAtRoute) {
            // A route without a Coraza block gets a default whose filter is on, so it does not
            // land here.
            if (!waapRoute.getEffectiveCoraza().isEnabled()) {
                return CORAZA_FILTER_OFF_AT_ROUTE;
            }
            return featureEnabledAtRoute ? CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_ENABLED
                    : CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_DISABLED;
        }
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCorazaBuilder {
    }

}
