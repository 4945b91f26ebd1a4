/*
 * CRS settings of the spec: mode, security and paranoia levels, which request and response rule
 * sets run, rule exceptions and custom blocking rules. Request rule sets are chosen by listing
 * those to disable and response rule sets by listing those to enable, while the ALWAYS_ENABLED
 * sets name rule sets that run regardless of either list. The static helpers decide, from each
 * route's own Coraza settings, whether CRS applies at that route and whether it applies at any
 * route.
 */
package ch.usp.core.waap.spec.v1.spec.coraza.crs;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.coraza.WaapCoraza;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapCrs.WaapCrsBuilder.class)
public class WaapCrs {

    public static final Set<RequestRuleSetAll> ALWAYS_ENABLED_REQUEST_RULE_SETS_ALL = Set.of(
            RequestRuleSetAll.REQUEST_901_INITIALIZATION,
            RequestRuleSetAll.REQUEST_905_COMMON_EXCEPTIONS,
            RequestRuleSetAll.REQUEST_949_BLOCKING_EVALUATION);

    /**
     * These two response sets are not in ResponseRuleSet, so enabledResponseRules can neither name
     * nor drop them.
     */
    public static final Set<ResponseRuleSetAll> ALWAYS_ENABLED_RESPONSE_RULE_SETS_ALL = Set.of(
            ResponseRuleSetAll.RESPONSE_959_BLOCKING_EVALUATION,
            ResponseRuleSetAll.RESPONSE_980_CORRELATION);

    @Builder.Default
    @JsonPropertyDescription("BLOCK requests and responses, or only DETECT (log) attacks || default BLOCK")
    private WaapCoraza.Mode mode = WaapCoraza.Mode.BLOCK;
    @Builder.Default
    @JsonPropertyDescription("Security level, the higher the fewer critical issues are allowed before blocking || default 5, min 1, max 5")
    private int securityLevel = 5;
    @Builder.Default
    @JsonPropertyDescription("CRS paranoia level || default 1, min 1, max 4")
    private int paranoiaLevel = 1;
    @Builder.Default
    @JsonPropertyDescription("Request rule sets to disable (all are enabled by default)")
    private List<RequestRuleSet> disabledRequestRules = new LinkedList<>();
    /**
     * Entries are ResponseRuleSet values, whose getInner maps each to the ResponseRuleSetAll value
     * of the same name.
     */
    @Builder.Default
    @JsonPropertyDescription("Response rule sets to enable (none are enabled by default)")
    private List<ResponseRuleSet> enabledResponseRules = new LinkedList<>();
    @Builder.Default
    @JsonPropertyDescription("CRS rules (or targets of rules) to remove for requests")
    private List<WaapCrsRuleException> requestRuleExceptions = new LinkedList<>();
    @Builder.Default
    @JsonPropertyDescription("CRS rules (or targets of rules) to remove for responses")
    private List<WaapCrsRuleException> responseRuleExceptions = new LinkedList<>();
    /**
     * Rendered by CustomRulesWriter into SecRules that raise the inbound anomaly score rather than
     * deny by themselves.
     */
    @Builder.Default
    @JsonPropertyDescription("Custom rules that block requests, evaluated with the CRS anomaly score")
    private List<WaapCrsCustomRule> customRequestBlockingRules = new LinkedList<>();

    @JsonIgnore
    public List<RequestRuleSet> getEffectivelyEnabledRequestRules() {
        // Keeps RequestRuleSet declaration order and ignores duplicates in the disabled list; with
        // an empty disabled list every value is returned.
        return Arrays.stream(RequestRuleSet.values()).filter(r -> !disabledRequestRules.contains(r)).toList();
    }

    public static WaapCoraza.FeatureEnabledState getFeatureEnabledStateForRoute(final WaapSpec waapSpec,
                                                                               final WaapRoute waapRoute) {
        // CRS counts as enabled from the route's own crs flag, combined with whether the route's
        // filter is on.
        return WaapCoraza.FeatureEnabledState.forRoute(waapRoute, waapRoute.getEffectiveCoraza().getCrs().isEnabled());
    }

    public static boolean isCrsEnabledAtAnyRoute(final WaapSpec waapSpec) {
        // False for a spec with no routes; one route with filter and CRS on is enough.
        return waapSpec.getRoutes().stream().anyMatch(r -> getFeatureEnabledStateForRoute(waapSpec, r)
                == WaapCoraza.FeatureEnabledState.CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_ENABLED);
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsBuilder {
    }

}
