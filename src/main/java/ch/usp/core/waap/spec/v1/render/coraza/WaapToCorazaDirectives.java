/*
 * Turns a WAAP spec into an ordered list of Seclang directive strings for Coraza. waapToCoraza
 * keeps the routes that have Coraza on, appends a catch-all route, resets the rule ID counter, and
 * then calls each section writer in a fixed order; all of them append to one shared list. The
 * first section sets tx.envoy_route_index in phase 1, and the later per-route rules and skip
 * blocks test that variable, so it must run first. Most rule IDs come from the shared ruleId
 * counter, which each section moves to the next thousand before writing. Rule exceptions and
 * custom rules get their own fixed ID ranges instead.
 */
package ch.usp.core.waap.spec.v1.render.coraza;

import ch.usp.core.waap.spec.v1.render.coraza.crs.rule.custom.CustomRulesWriter;
import ch.usp.core.waap.spec.v1.render.coraza.crs.rule.except.RuleExceptionWriter;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.coraza.WaapCoraza;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.RequestRuleSet;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.RequestRuleSetAll;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.ResponseRuleSet;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.ResponseRuleSetAll;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.WaapCrs;
import ch.usp.core.waap.spec.v1.spec.coraza.graphql.WaapGraphql;
import ch.usp.core.waap.spec.v1.spec.coraza.graphql.WaapGraphqlConfig;
import ch.usp.core.waap.spec.v1.spec.coraza.graphql.WaapGraphqlConfigQueryThresholds;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteCorazaGraphql;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteMatch;
import ch.usp.core.waap.spec.v1.spec.route.WaapRouteMatchHeader;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Generates Seclang directives from WAAP spec.
 */
public class WaapToCorazaDirectives {

    /**
     * Catch-all route appended after all spec routes. Its "/" prefix match lets a request that
     * matched no earlier route still get a route index.
     */
    public static final WaapRoute FALLBACK_ROUTE = WaapRoute
            .builder().index(999999999)
            .match(WaapRouteMatch.builder().path("/").pathType(WaapRouteMatch.PathType.PREFIX).build()).build();

    /**
     * First ID handed out by nextRuleId after initRuleId. Counter-based sections then advance in
     * thousand-sized blocks from here.
     */
    private static final int INIT_RULE_ID = 100000;
    /**
     * Starting ID passed to RuleExceptionWriter. It is kept apart from the counter range, so
     * exceptions don't shift other IDs.
     */
    private static final int START_EXCEPTIONS_RULE_ID = 200_000;
    /**
     * Start and end of the ID range passed to CustomRulesWriter for custom request blocking rules.
     */
    private static final int START_CUSTOM_RULE_ID = 300_000;
    private static final int END_CUSTOM_RULE_ID = 399_999;

    /**
     * Allowed range for the CRS security level. addSecurityAndParanoiaLevelDirectives checks it
     * before indexing ALLOWED_CRITICAL_ISSUES_PER_SECURITY_LEVEL.
     */
    public static final int SECURITY_LEVEL_MIN = 1;

    public static final int SECURITY_LEVEL_MAX = 5;

    /**
     * Allowed range for the paranoia level. The same value is written as both the detection and
     * blocking paranoia level.
     */
    public static final int PARANOIA_LEVEL_MIN = 1;

    public static final int PARANOIA_LEVEL_MAX = 4;

    /**
     * Indexed by securityLevel - 1, so level 1 allows 10 critical issues and level 5 allows 1. The
     * array length must match SECURITY_LEVEL_MAX.
     */
    private static final int[] ALLOWED_CRITICAL_ISSUES_PER_SECURITY_LEVEL = new int[]{10, 5, 3, 2, 1};
    /**
     * Multiplied by the allowed critical issues to give the anomaly score thresholds. For example,
     * level 2 gives 5 * 5 = 25 inbound and 5 * 4 = 20 outbound.
     */
    private static final int CRITICAL_ISSUES_MULTIPLIER_FOR_INBOUND = 5;
    private static final int CRITICAL_ISSUES_MULTIPLIER_FOR_OUTBOUND = 4;

    /**
     * Caps on body limits in bytes. The Kb values from the spec are converted and then clamped to
     * these with Math.min.
     */
    private static final long REQ_BODY_LIMIT_MAX = HumanReadableByteSizesParser.toBytesAsLong("1Gb");
    private static final long RESP_BODY_LIMIT_MAX = HumanReadableByteSizesParser.toBytesAsLong("1Gb");

    /**
     * Phases 1 through 5 in ascending order. Used when the CRS includes must be skipped in every
     * phase for a route.
     */
    private static final TreeSet<Integer> ALL_PHASES = new TreeSet<>(List.of(1, 2, 3, 4, 5));

    /**
     * Shared, mutable ID counter for all section writers. waapToCoraza resets it on each call, so
     * the IDs in one output start at INIT_RULE_ID.
     */
    private int ruleId;

    /**
     * One SecRule condition: the Seclang variable to test and the operator expression to test it
     * with.
     */
    record RouteMatcher(String seclangVariable, String expression) {
    }

    /**
     * Describes a skip-after block. For each route and each phase, a rule jumps to marker when
     * tx.envoy_route_index equals that route's index; comment becomes the heading line.
     */
    record Skip(List<WaapRoute> routesToSkip, TreeSet<Integer> phases, String marker, String comment) {
    }

    /**
     * Builds the complete directive list. The call order matters: route matching must come before
     * every rule that reads TX:ENVOY_ROUTE_INDEX, GraphQL variables before the GraphQL general
     * rules, and CRS initial directives before the CRS includes.
     */
    public List<String> waapToCoraza(final WaapSpec waapSpec) {

        // The effective Coraza and CRS settings are read once here. Per-route settings are read
        // from each route inside the section writers.
        final var waapCoraza = waapSpec.getEffectiveCoraza();
        final var waapCrs = waapCoraza.getCrs();
        // Collected into a LinkedList because Stream.toList returns an unmodifiable list, and
        // FALLBACK_ROUTE is added next.
        final List<WaapRoute> corazaEnabledRoutes = waapSpec.getRoutes()
                .stream()
                .filter(r -> r.getEffectiveCoraza().isEnabled())
                .collect(Collectors.toCollection(LinkedList::new));
        // Added last so the catch-all is tried only after every specific route. Route matching
        // stops at the first match.
        corazaEnabledRoutes.add(FALLBACK_ROUTE);

        // Resets the counter so that repeated calls on the same instance produce the same IDs.
        initRuleId();
        
        final List<String> directives = new LinkedList<>();

        addBasicDirectives(directives);
        addDebugLogDirectives(waapCoraza, directives);
        addRouteToEnvoyRouteIndexDirectives(waapSpec, corazaEnabledRoutes, directives);
        conditionallyAddCrsInitialDirectives(waapSpec, corazaEnabledRoutes, directives);
        addRequestBodyAccessAndLimitDirectives(waapCoraza, directives);
        addSkipBodyPerRouteDirectives(corazaEnabledRoutes, directives);
        addParseAndValidateXmlAndJsonDirectives(waapCoraza, directives);
        addResponseBodyAccessAndLimitDirectives(waapCoraza, directives);
        addCrsRuleExceptions(waapCrs, directives);
        addGraphqlVariableDirectives(waapSpec, corazaEnabledRoutes, directives);
        addGraphqlCheckSchemaAndRequestDirectives(waapSpec, corazaEnabledRoutes, directives);
        conditionallyAddGraphqlGeneralRuleDirectives(waapSpec, corazaEnabledRoutes, directives);
        addGraphqlDenyIntrospectionDirectives(waapSpec, corazaEnabledRoutes, directives);
        conditionallyAddCrsIncludes(waapSpec, corazaEnabledRoutes, directives);

        return directives;
    }

    void addBasicDirectives(final List<String> directives) {
        // Turns the engine on and pulls in the CRS setup configuration before any other rule.
        directives.add("SecRuleEngine On");
        directives.add("Include @crs-setup-conf");
    }

    /**
     * Writes debug log directives only when the level is positive; zero or negative levels produce
     * nothing.
     */
    void addDebugLogDirectives(final WaapCoraza waapCoraza, final List<String> directives) {

        if (waapCoraza.getDebugLogLevel() > 0) {

            directives.add("SecDebugLogLevel " + waapCoraza.getDebugLogLevel());
            directives.add("SecDebugLog /dev/stdout");

        }

    }

    /**
     * Write directives to:
     * <p>
     * 1. Select routes (phase 1) and set tx.envoy_route_index so that downstream
     * route-specific directives can bind to the correct route.
     *
     * @param directives the directives that need to be written to
     */
    void addRouteToEnvoyRouteIndexDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes,
                                             final List<String> directives) {

        // Route rules are tried in list order. Each matching rule jumps past the rest, so the
        // first route that matches decides the index.
        directives.add("# Match routes to tx.envoy_route_index");
        // Initialize route index variable
        directives.add("SecAction \"phase:1,pass,nolog,setvar:tx.envoy_route_index=0\"");

        // The single marker shared by all route rules and written once after the loop.
        final var skipAfterMarkerEnvoyRouteMatching = "END_OF_ENVOY_ROUTE_MATCHING";

        for (final var waapRoute : corazaEnabledRoutes) {

            final var match = waapRoute.getMatch();

            final List<RouteMatcher> routeMatchers = new LinkedList<>();

            // Every route starts with a path condition on REQUEST_FILENAME. Header conditions
            // follow in the spec's order.
            routeMatchers.add(new RouteMatcher(
                    "REQUEST_FILENAME",
                    getSeclangPathMatchExpression(match.getPathType(), match.getPath())));

            for (final var waapRouteMatchHeader : match.getHeaders()) {

                final var seclangHeaderMatchExpression = getSeclangHeaderMatchExpression(
                        waapRouteMatchHeader.getValueType(), waapRouteMatchHeader.getValue());

                // Maps the header name to a Seclang variable, so Envoy pseudo-headers become the
                // matching request variables.
                final var seclangVariable = getSeclangVariable(waapRouteMatchHeader.getName());

                routeMatchers.add(new RouteMatcher(seclangVariable, seclangHeaderMatchExpression));

            }

            // n counts the conditions for this route. With only the path condition, n is 1 and one
            // rule carries both the ID and the setvar.
            final int n = routeMatchers.size();
            int i = 1;
            for (final var routeMatcher : routeMatchers) {

                // Only the first rule of a chain gets the ID, phase, pass/nolog and skipAfter. The
                // chained rules that follow carry just their condition, or the final action.
                final var directiveIdPart = i == 1 ?
                        "id:" + nextRuleId() + ",phase:1,pass,nolog,skipAfter:"
                                + skipAfterMarkerEnvoyRouteMatching + "," :
                        "";

                final String directiveEnd;
                // Every condition except the last ends with "chain". So with a path and two
                // headers, the route yields three SecRule lines that must all match.
                if (i < n) {
                    directiveEnd = "chain";
                } else {
                    // The last condition sets the route index. GraphQL routes also store the
                    // config ref, which the later phase 5 log messages print via
                    // %{tx.graphql_config_name}.
                    var setvar = "setvar:tx.envoy_route_index=" + waapRoute.getIndex();
                    if (WaapGraphql.isGraphqlEnabledAtRoute(waapSpec, waapRoute)) {
                        setvar = setvar + ",setvar:tx.graphql_config_name="
                                + waapRoute.getEffectiveCoraza().getGraphql().getRef();
                    }
                    directiveEnd = setvar;
                }

                // Assembles the rule. For example, a prefix /api on a route with index 3 and no
                // headers gives SecRule REQUEST_FILENAME "@beginsWith /api"
                // "id:100000,phase:1,pass,nolog,skipAfter:END_OF_ENVOY_ROUTE_MATCHING,setvar:tx.envoy_route_index=3".
                directives.add("SecRule "
                        + routeMatcher.seclangVariable + " \""
                        + routeMatcher.expression + "\" \""
                        + directiveIdPart + directiveEnd + "\"");

                i++;

            }

        }

        directives.add("SecMarker " + skipAfterMarkerEnvoyRouteMatching);

    }

    /**
     * Wraps the security and paranoia level directives in a skip block, so routes with CRS turned
     * off jump over them in phase 1.
     */
    void conditionallyAddCrsInitialDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        skip(
                crsInitialDirectivesIfCrsNotEnabledAtRoute(waapSpec, corazaEnabledRoutes),
                directives,
                () -> addSecurityAndParanoiaLevelDirectives(
                        waapSpec.getEffectiveCoraza().getCrs(), directives)
        );
    }

    /**
     * Lists the routes where Coraza is on but CRS is off. Only phase 1 is skipped, because the
     * wrapped directives run only in phase 1.
     */
    Skip crsInitialDirectivesIfCrsNotEnabledAtRoute(final WaapSpec waapSpec,
                                                    final List<WaapRoute> corazaEnabledRoutes) {

        final List<WaapRoute> routesToSkip = corazaEnabledRoutes.stream()
                .filter(r -> isRouteWithCrsDisabled(waapSpec, r))
                .toList();

        return new Skip(routesToSkip, new TreeSet<>(List.of(1)),
                "END_OF_CRS_DIRECTIVES_INITIAL",
                "Skip over CRS initial directives for routes with CRS disabled");

    }

    /**
     * @param waapCrs    coraza crs configuration
     * @param directives list of directives to add to
     */
    void addSecurityAndParanoiaLevelDirectives(final WaapCrs waapCrs, final List<String> directives) {

        // Moves to a fresh ID block, separate from the block that skip() used for its skip-after
        // rules.
        skipRuleIdToNextThousand();

        directives.add("# CRS: Security and paranoia level directives");

        // An out-of-range level throws before the array lookup, so the index always falls between
        // 0 and 4.
        final int securityLevel = waapCrs.getSecurityLevel();
        if (securityLevel < SECURITY_LEVEL_MIN || securityLevel > SECURITY_LEVEL_MAX) {
            throw new RuntimeException("securityLevel must be " + SECURITY_LEVEL_MIN + "-"
                    + SECURITY_LEVEL_MAX + " but is set to " + securityLevel);
        }

        // Worked example: security level 3 gives 3 allowed issues, so the inbound threshold is 15
        // and the outbound threshold is 12.
        final int allowedCriticalIssues = ALLOWED_CRITICAL_ISSUES_PER_SECURITY_LEVEL[securityLevel - 1];
        final int inboundAnomalyScoreThreshold = allowedCriticalIssues * CRITICAL_ISSUES_MULTIPLIER_FOR_INBOUND;
        final int outboundAnomalyScoreThreshold = allowedCriticalIssues * CRITICAL_ISSUES_MULTIPLIER_FOR_OUTBOUND;

        // One phase 1 action sets both anomaly thresholds and resets the inbound and outbound
        // blocked flags.
        directives.add("SecAction \"id:" + nextRuleId()
                + ",phase:1,nolog,pass,t:none,setvar:tx.inbound_anomaly_score_threshold="
                + inboundAnomalyScoreThreshold
                + ",setvar:tx.outbound_anomaly_score_threshold=" + outboundAnomalyScoreThreshold
                + ",setvar:tx.inbound_blocked=false"
                + ",setvar:tx.outbound_blocked=false"
                + ",setvar:tx.crs_setup_version=4.18.0\"");

        final int paranoiaLevel = waapCrs.getParanoiaLevel();
        if (paranoiaLevel < PARANOIA_LEVEL_MIN || paranoiaLevel > PARANOIA_LEVEL_MAX) {
            throw new RuntimeException("paranoiaLevel must be " + PARANOIA_LEVEL_MIN + "-"
                    + PARANOIA_LEVEL_MAX + " but is set to " + paranoiaLevel);
        }

        // The same paranoia level is written to two separate actions, one for detection and one
        // for blocking.
        directives.add("SecAction \"id:" + nextRuleId()
                + ",phase:1,pass,nolog,t:none,setvar:tx.detection_paranoia_level=" + paranoiaLevel + "\"");

        directives.add("SecAction \"id:" + nextRuleId()
                + ",phase:1,pass,nolog,t:none,setvar:tx.blocking_paranoia_level=" + paranoiaLevel + "\"");

    }

    /**
     * This section takes no rule IDs, so it does not move the counter.
     */
    void addRequestBodyAccessAndLimitDirectives(final WaapCoraza waapCoraza, final List<String> directives) {

        directives.add("# Request body access and limit directives");

        if (waapCoraza.isRequestBodyAccess()) {

            directives.add("SecRequestBodyAccess on");
            // Multiplying by 1024L does the math in long. For example, 128 Kb gives 131072 bytes,
            // and any value above the 1Gb cap is cut down to that cap.
            directives.add("SecRequestBodyLimit " +
                    Math.min(waapCoraza.getRequestBodyLimitKb() * 1024L, REQ_BODY_LIMIT_MAX));
            directives.add("SecRequestBodyLimitAction " + waapCoraza.getRequestBodyLimitAction());

        } else {

            directives.add("SecRequestBodyAccess off");

        }

    }

    /**
     * @param directives list of directives to add to
     */
    void addSkipBodyPerRouteDirectives(final List<WaapRoute> corazaEnabledRoutes,
                                       final List<String> directives) {

        // The ID block is used up even when the early return below writes nothing. This keeps the
        // starting ID of later sections the same whether or not any route skips its body.
        skipRuleIdToNextThousand();

        // Picks the routes whose effective CRS settings ask to skip the request body.
        final var routesWithSkipBody = corazaEnabledRoutes.stream()
                .filter(r -> r.getEffectiveCoraza().getCrs().isSkipBody())
                .toList();

        if (routesWithSkipBody.isEmpty()) {
            return;
        }

        directives.add("# Request skip body directives");

        for (final var waapRoute : routesWithSkipBody) {

            // A phase 1 rule per route turns request body access off for just that transaction,
            // before the body is read in phase 2.
            directives.add("SecRule TX:ENVOY_ROUTE_INDEX \"@eq " + waapRoute.getIndex()
                    + "\" \"id:" + nextRuleId() + ",phase:1,pass,nolog,ctl:requestBodyAccess=off\"");

        }

    }

    void addParseAndValidateXmlAndJsonDirectives(final WaapCoraza waapCoraza,
                                                 final List<String> directives) {

        // The counter moves before the early return for the same reason as the other sections:
        // later ID blocks stay put.
        skipRuleIdToNextThousand();

        // Parsing and validating only make sense when the body is read, so no directives are
        // written when body access is off.
        if (!waapCoraza.isRequestBodyAccess()) {
            return;
        }

        // Rules are collected in a separate list so that the heading is written only when at least
        // one rule is present.
        final List<String> newDirectives = new LinkedList<>();

        if (waapCoraza.isParseXml()) {

            // The Content-Type is lowercased before the match. The body processor is switched in
            // phase 1, so it takes effect when the body is processed in phase 2.
            newDirectives.add("SecRule REQUEST_HEADERS:Content-Type \"text/xml\" \"id:"
                    + nextRuleId()
                    + ",phase:1,t:none,t:lowercase,pass,nolog,ctl:requestBodyProcessor=XML\"");

        }

        if (waapCoraza.isParseJson()) {

            newDirectives.add("SecRule REQUEST_HEADERS:Content-Type \"application/json\" \"id:"
                    + nextRuleId()
                    + ",phase:1,t:none,t:lowercase,pass,nolog,ctl:requestBodyProcessor=JSON\"");

        }

        if (waapCoraza.isValidateJson()) {

            // In phase 2 this rule reacts to any body parse error. It denies with status 400 when
            // CRS mode is BLOCK and otherwise only logs and passes.
            newDirectives.add("SecRule REQBODY_ERROR \"!@eq 0\" \"id:" + nextRuleId()
                    + ", phase:2,t:none,log,"
                    + (waapCoraza.getCrs().getMode() == WaapCoraza.Mode.BLOCK ? "deny" : "pass")
                    + ",status:400,msg:'Failed to parse request body.',logdata:'%{reqbody_error_msg}'"
                    + ",severity:CRITICAL\"");

        }

        if (!newDirectives.isEmpty()) {

            directives.add("# XML/JSON parse/validate directives");
            directives.addAll(newDirectives);

        }

    }

    void addResponseBodyAccessAndLimitDirectives(final WaapCoraza waapCoraza,
                                                 final List<String> directives) {

        // Takes an ID block even though this section writes no rule IDs.
        skipRuleIdToNextThousand();

        directives.add("# Response body access and limit directives");

        if (waapCoraza.isResponseBodyAccess()) {

            directives.add("SecResponseBodyAccess on");
            // Only responses of these MIME types are buffered for inspection.
            directives.add("SecResponseBodyMimeType text/plain text/html text/xml application/json");
            // Same Kb-to-bytes conversion and 1Gb cap as for the request body.
            directives.add("SecResponseBodyLimit " +
                    Math.min(waapCoraza.getResponseBodyLimitKb() * 1024L, RESP_BODY_LIMIT_MAX));
            directives.add("SecResponseBodyLimitAction " + waapCoraza.getResponseBodyLimitAction());

        } else {

            directives.add("SecResponseBodyAccess off");

        }

    }

    void addCrsRuleExceptions(final WaapCrs waapCrs, final List<String> directives) {
        // The writer numbers its rules from START_EXCEPTIONS_RULE_ID itself, so the ruleId counter
        // is not changed here.
        final RuleExceptionWriter ruleExceptionWriter = new RuleExceptionWriter(
                waapCrs.getRequestRuleExceptions(),
                waapCrs.getResponseRuleExceptions(),
                START_EXCEPTIONS_RULE_ID
        );

        // The writer's output is copied into a new list before its size is checked.
        final List<String> newDirectives = new LinkedList<>(ruleExceptionWriter.writeRuleExceptions());

        // The heading is written only when at least one exception was produced.
        if (!newDirectives.isEmpty()) {
            directives.add("# CRS: Rule exceptions");
            directives.addAll(newDirectives);
        }
    }

    /**
     * Sets the default GraphQL variables in phase 1, then the per-route thresholds in phase 2. The
     * general rules read both later.
     */
    void addGraphqlVariableDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        skipRuleIdToNextThousand();

        // Returns after taking the ID block when no route uses GraphQL, so nothing is written.
        if (!WaapGraphql.isGraphqlEnabledAtAnyRoute(waapSpec)) return;

        directives.add("# GraphQL: Set variables");

        directives.add("# - Initialize GraphQL variables to defaults");

        // Zeroes the computed GraphQL values and the violation and detect-only flags, so later
        // comparisons never read unset variables.
        directives.add("SecAction \"id:" + nextRuleId()
                + ",phase:1,pass,t:none,nolog,tag:'CORE_WAAP_GRAPHQL'"
                + ",setvar:tx.graphql_query_complexity=0,setvar:tx.graphql_query_depth=0"
                + ",setvar:tx.graphql_query_batch_size=0,setvar:tx.graphql_violation=0"
                + ",setvar:tx.graphql_detect_only=0\"");

        directives.add("# - Set GraphQL thresholds per route");

        for (final var waapRoute : corazaEnabledRoutes) {

            if (!WaapGraphql.isGraphqlEnabledAtRoute(waapSpec, waapRoute)) {
                continue;
            }

            final WaapRouteCorazaGraphql graphql = waapRoute.getEffectiveCoraza().getGraphql();

            final String ref = graphql.getRef();
            // Thresholds come from the shared GraphQL config named by the route's ref, not from
            // the route itself.
            final WaapGraphqlConfigQueryThresholds thresholds = waapSpec.getEffectiveCoraza().getGraphql()
                    .getConfig(ref)
                    .getQueryThresholds();
            // 1 when the route's GraphQL mode is DETECT, otherwise 0. The general rules use it to
            // choose between logging and denying.
            final int detectOnly = graphql.getMode().equals(WaapCoraza.Mode.DETECT) ? 1 : 0;

            // A chained pair: the first rule checks the route index, and the chained line sets
            // that route's thresholds and detect-only flag.
            directives.add("SecRule TX:ENVOY_ROUTE_INDEX \"@eq " + waapRoute.getIndex() + "\" \"id:"
                    + nextRuleId() + ",phase:2,nolog,pass,tag:'CORE_WAAP_GRAPHQL',chain\"");
            directives.add("SecAction setvar:tx.graphql_query_complexity_threshold="
                    + thresholds.getComplexity()
                    + ",setvar:tx.graphql_query_depth_threshold=" + thresholds.getDepth()
                    + ",setvar:tx.graphql_query_batch_size_threshold=" + thresholds.getBatchSize()
                    + ",setvar:tx.graphql_detect_only=" + detectOnly);

        }
    }

    // Checks the schema and checks if the query in the body is a valid schema query.
    void addGraphqlCheckSchemaAndRequestDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        // One chained pair per GraphQL route checks the JSON query argument against that route's
        // schema file in phase 2.
        skipRuleIdToNextThousand();

        if (!WaapGraphql.isGraphqlEnabledAtAnyRoute(waapSpec)) return;

        directives.add("# GraphQL: Check schema and query validity for requests");

        for (final WaapRoute waapRoute : corazaEnabledRoutes) {
            if (!WaapGraphql.isGraphqlEnabledAtRoute(waapSpec, waapRoute)) continue;

            // The ref selects the shared config. Its name and schema source key build the schema
            // path.
            final var ref = waapRoute.getEffectiveCoraza().getGraphql().getRef();
            final WaapGraphqlConfig config = waapSpec.getEffectiveCoraza().getGraphql().getConfig(ref);

            directives.add("SecRule TX:ENVOY_ROUTE_INDEX \"@eq " + waapRoute.getIndex() + "\" \"id:"
                    + nextRuleId() + ",phase:2,nolog,pass,chain\"");
            // For a config named orders with key schema.graphql, the path is
            // /etc/envoy/graphql/schema/orders/schema.graphql.
            directives.add("SecRule ARGS:JSON.QUERY \"@graphql-operator graphql_schema_file=/etc/envoy/graphql/schema/"
                    + config.getName() + "/" + config.getSchemaSource().getKey() + "\"");
        }
    }

    /**
     * Wraps the general GraphQL rules in a skip block, so routes where GraphQL is off jump over
     * them.
     */
    void conditionallyAddGraphqlGeneralRuleDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        skip(
                graphqlGeneralRulesIfGraphqlNotEnabledAtRoute(waapSpec, corazaEnabledRoutes),
                directives,
                () -> addGraphqlGeneralRuleDirectives(waapSpec, directives)
        );
    }

    /**
     * Skips phases 2, 4 and 5. These cover the phases that the general rules use.
     */
    Skip graphqlGeneralRulesIfGraphqlNotEnabledAtRoute(final WaapSpec waapSpec,
                                                       final List<WaapRoute> corazaEnabledRoutes) {

        final List<WaapRoute> routesToSkip;
        // When no route uses GraphQL, the wrapped method writes nothing. The skip list is left
        // empty, so skip() writes neither skip rules nor a marker.
        if (WaapGraphql.isGraphqlEnabledAtAnyRoute(waapSpec)) {

            routesToSkip = corazaEnabledRoutes.stream()
                    .filter(r -> isRouteWithGraphqlDisabled(waapSpec, r))
                    .toList();

        } else {
            routesToSkip = Collections.emptyList();
        }

        return new Skip(routesToSkip, new TreeSet<>(List.of(2, 4, 5)),
                "END_OF_GRAPHQL_GENERAL_RULES",
                "Skip over GraphQL general rules directives for routes with GraphQL disabled");

    }

    // Rules based on GraphQL data analyzed prior.
    void addGraphqlGeneralRuleDirectives(final WaapSpec waapSpec, final List<String> directives) {
        // Every rule below reads tx variables set by the route matching and GraphQL variable
        // sections, which must appear earlier in the list.
        skipRuleIdToNextThousand();

        // Early return on graphql not enabled at all.
        if (!WaapGraphql.isGraphqlEnabledAtAnyRoute(waapSpec)) return;

        directives.add("# GraphQL: General rules");

        directives.add("# - Match variables");

        // Phase 5 debug rule that logs the name of each tx variable starting with graphql_.
        directives.add("SecRule TX:/^graphql_/ \"id:'" + nextRuleId()
                + "',phase:5,t:none,pass,severity:DEBUG,log,msg:'GQL VARIABLES IN TX: %{MATCHED_VAR_NAME}'\"");

        directives.add("SecRule TX:graphql_request_detected \"@eq 1\" \"id:'" + nextRuleId()
                + "',phase:5,t:none,pass,severity:DEBUG,log,msg:'GQL QUERY DETECTED'\"");

        directives.add("# - Check if query complexity exceeds threshold");
        // Each threshold check compares a computed value against the route's threshold set
        // earlier. A match only sets tx.graphql_violation to 1 and passes.
        directives.add("SecRule TX:GRAPHQL_QUERY_COMPLEXITY \"@gt %{tx.graphql_query_complexity_threshold}\""
                + " \"id:" + nextRuleId() + ",phase:2,nolog,pass,"
                + "t:none"
                + ",tag:'CORE_WAAP_GRAPHQL',setvar:'tx.graphql_violation=1'\"");

        directives.add("# - Check if query depth exceeds threshold");
        directives.add("SecRule TX:GRAPHQL_QUERY_DEPTH \"@gt %{tx.graphql_query_depth_threshold}\""
                + " \"id:" + nextRuleId() + ",phase:2,nolog,pass,"
                + "t:none,tag:'CORE_WAAP_GRAPHQL',setvar:'tx.graphql_violation=1'\"");

        directives.add("# - Check if query batch size exceed threshold");
        directives.add("SecRule TX:GRAPHQL_QUERY_BATCH_SIZE \"@gt %{tx.graphql_query_batch_size_threshold}\""
                + " \"id:" + nextRuleId() + ",phase:2,nolog,pass,"
                + "t:none,tag:'CORE_WAAP_GRAPHQL',setvar:'tx.graphql_violation=1'\"");

        directives.add("# - Map completely illegal post body to 403");
        // A GRAPHQL_VALIDATION_ERROR value also counts as a violation, through the same flag.
        directives.add("SecRule TX:GRAPHQL_ERROR \"@streq GRAPHQL_VALIDATION_ERROR\""
                + " \"id:" + nextRuleId() + ",phase:2,nolog,pass,t:none"
                + ",tag:'CORE_WAAP_GRAPHQL',setvar:'tx.graphql_violation=1'\"");

        directives.add("# - Block request if any threshold is exceeded and is not in detection mode");
        // The block and log pairs split on tx.graphql_detect_only. With a violation, a route whose
        // flag is 0 is denied, and one whose flag is 1 is logged and passed.
        directives.add("SecRule TX:GRAPHQL_VIOLATION \"@gt 0\""
                + " \"id:" + nextRuleId() + ",phase:2,log,deny,severity:ERROR,t:none,tag:'CORE_WAAP_GRAPHQL',msg:'GraphQL violation detected.',chain\"");
        directives.add("SecRule TX:GRAPHQL_DETECT_ONLY \"@eq 0\"");

        directives.add("# - Log request if any threshold is exceeded and is in detection mode");
        directives.add("SecRule TX:GRAPHQL_VIOLATION \"@gt 0\""
                + " \"id:" + nextRuleId() + ",phase:2,log,pass,severity:ERROR,t:none,tag:'CORE_WAAP_GRAPHQL',msg:'GraphQL violation detected.',chain\"");
        directives.add("SecRule TX:GRAPHQL_DETECT_ONLY \"@eq 1\"");

        directives.add("# - Log GraphQL calculation and thresholds");
        // Phase 5 log of the detected values and thresholds, written only when a GraphQL request
        // was detected.
        directives.add("SecRule TX:GRAPHQL_REQUEST_DETECTED \"@eq 1\""
                + " \"id:" + nextRuleId() + ",phase:5,severity:DEBUG,log,noauditlog,pass,t:none,tag:'CORE_WAAP_GRAPHQL',"
                + "msg:'GraphQL Query: name=%{tx.graphql_config_name}; complexity: detected=%{tx.graphql_query_complexity}, threshold=%{tx.graphql_query_complexity_threshold}; depth: detected=%{tx.graphql_query_depth}, threshold=%{tx.graphql_query_depth_threshold}; batch_size: detected=%{tx.graphql_query_batch_size}, threshold=%{tx.graphql_query_batch_size_threshold}; introspection: detected=%{tx.graphql_introspection_detected}'\"");

        directives.add("# - Log GraphQL Errors");
        // Logs any GraphQL error value other than NONE in phase 5.
        directives.add("SecRule TX:GRAPHQL_ERROR \"!@streq NONE\""
                + " \"id:" + nextRuleId() + ",phase:5,severity:ERROR,log,noauditlog,pass,t:none,"
                + "tag:'CORE_WAAP_GRAPHQL',msg:'GraphQL Query: name=%{tx.graphql_config_name}; error=%{tx.graphql_error}'\"");
    }

    /**
     * Writes a deny rule for each GraphQL route whose config does not allow introspection. Routes
     * that allow it get no rule.
     */
    void addGraphqlDenyIntrospectionDirectives(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        skipRuleIdToNextThousand();

        if (!WaapGraphql.isGraphqlEnabledAtAnyRoute(waapSpec)) return;

        // Keeps GraphQL routes whose referenced config has allowIntrospection false, in route
        // order.
        final var denyIntrospectionRoutes = corazaEnabledRoutes.stream()
                .filter(r -> WaapGraphql.isGraphqlEnabledAtRoute(waapSpec, r))
                .filter(r -> {
                    final var graphql = r.getEffectiveCoraza().getGraphql();
                    return !waapSpec.getEffectiveCoraza().getGraphql().getConfig(graphql.getRef()).isAllowIntrospection();
                })
                .collect(Collectors.toCollection(LinkedList::new));

        if (!denyIntrospectionRoutes.isEmpty()) {

            directives.add("# GraphQL: Deny introspection where not allowed by config");

            for (final var waapRoute : denyIntrospectionRoutes) {

                if (!WaapGraphql.isGraphqlEnabledAtRoute(waapSpec, waapRoute)) continue;

                // A chained pair that denies in phase 2 when the route index matches and
                // introspection was detected.
                directives.add("SecRule TX:ENVOY_ROUTE_INDEX \"@eq " + waapRoute.getIndex() + "\" \"id:"
                        + nextRuleId() + ",phase:2,log,deny,msg:'GraphQL introspection query detected',chain\"");
                directives.add("SecRule TX:GRAPHQL_INTROSPECTION_DETECTED \"@eq 1\"");

            }

        }

    }

    /**
     * Wraps the CRS rule set includes and the detect-only removals in one skip block over all
     * phases. The removals therefore sit after the includes they act on.
     */
    void conditionallyAddCrsIncludes(final WaapSpec waapSpec, final List<WaapRoute> corazaEnabledRoutes, final List<String> directives) {
        skip(
                crsIncludesIfCrsNotEnabledAtRoute(waapSpec, corazaEnabledRoutes),
                directives,
                () -> {
                    addRuleSetsIncludes(waapSpec, waapSpec.getEffectiveCoraza().getCrs(), directives);
                    addOnlyDetectIfConfiguredDirectives(waapSpec, waapSpec.getEffectiveCoraza().getCrs(), directives);
                }
        );
    }

    /**
     * The skip list is empty when no route uses CRS. The wrapped methods then return early, so
     * nothing but ID blocks is used.
     */
    Skip crsIncludesIfCrsNotEnabledAtRoute(final WaapSpec waapSpec,
                                           final List<WaapRoute> corazaEnabledRoutes) {

        final List<WaapRoute> routesToSkip;
        if (WaapCrs.isCrsEnabledAtAnyRoute(waapSpec)) {

            routesToSkip = corazaEnabledRoutes.stream()
                    .filter(r -> isRouteWithCrsDisabled(waapSpec, r))
                    .toList();

        } else {
            routesToSkip = Collections.emptyList();
        }

        return new Skip(routesToSkip, ALL_PHASES, "END_OF_CRS_INCLUDES",
                "Skip over CRS includes directives for routes with CRS disabled");

    }

    /**
     * Includes the always-enabled and configured rule sets. Custom request rules are placed just
     * before the blocking evaluation include.
     */
    void addRuleSetsIncludes(final WaapSpec waapSpec, final WaapCrs waapCrs,
                             final List<String> directives) {

        skipRuleIdToNextThousand();

        // Early return on crs not enabled at all
        if (!WaapCrs.isCrsEnabledAtAnyRoute(waapSpec)) {
            return;
        }

        directives.add("# CRS: Rule sets includes");

        // Request rules
        final Set<RequestRuleSetAll> enabledRequestRules = new TreeSet<>(WaapCrs.ALWAYS_ENABLED_REQUEST_RULE_SETS_ALL);
        waapCrs.getEffectivelyEnabledRequestRules().stream().map(RequestRuleSet::getInner).forEach(enabledRequestRules::add);

        enabledRequestRules.forEach(r -> {
            // The custom blocking rules are written right before the blocking evaluation include,
            // so they sit ahead of it in the output.
            if (r == RequestRuleSetAll.REQUEST_949_BLOCKING_EVALUATION) {
                addCustomRequestRules(waapCrs, directives);
            }
            directives.add("Include @owasp_crs/" + r.getRuleSetName() + ".conf");
        });

        // Response rules
        final Set<ResponseRuleSetAll> enabledResponseRules = new TreeSet<>(WaapCrs.ALWAYS_ENABLED_RESPONSE_RULE_SETS_ALL);
        // Response rule sets are merged the same way, but from getEnabledResponseRules rather than
        // an effectively-enabled list.
        waapCrs.getEnabledResponseRules().stream().map(ResponseRuleSet::getInner).forEach(enabledResponseRules::add);

        enabledResponseRules.forEach(r -> directives.add("Include @owasp_crs/" + r.getRuleSetName() + ".conf"));
    }

    /**
     * The writer numbers custom rules within START_CUSTOM_RULE_ID to END_CUSTOM_RULE_ID, so the
     * shared counter is not used.
     */
    private void addCustomRequestRules(WaapCrs waapCrs, List<String> directives) {
        final CustomRulesWriter customWriter = new CustomRulesWriter(
                waapCrs.getCustomRequestBlockingRules(),
                START_CUSTOM_RULE_ID,
                END_CUSTOM_RULE_ID
        );

        directives.addAll(customWriter.writeCustomRuleDirectives());
    }

    void addOnlyDetectIfConfiguredDirectives(final WaapSpec waapSpec, final WaapCrs waapCrs,
                                             final List<String> directives) {

        skipRuleIdToNextThousand();

        // Early return on crs not enabled at all
        if (!WaapCrs.isCrsEnabledAtAnyRoute(waapSpec)) {
            return;
        }

        // The request blocking removals apply in DETECT mode or when no request rule set is
        // effectively enabled.
        final boolean isDetect = waapCrs.getMode() == WaapCoraza.Mode.DETECT;
        if (isDetect || waapCrs.getEffectivelyEnabledRequestRules().isEmpty()) {
            // Remove the blocking rules of 949 (blocking evaluation).
            directives.add("SecRuleRemoveByID 949110");
            directives.add("SecRuleRemoveByID 949111");
        }

        // The response removals apply in DETECT mode or when no response rule set is enabled. The
        // two conditions are checked on their own.
        if (isDetect || waapCrs.getEnabledResponseRules().isEmpty()) {
            // Only log, don't actually block.
            directives.add("SecRuleRemoveByID 959100");
            directives.add("SecRuleRemoveByID 959101");
        }
    }

    /**
     * Prints each directive on its own line between two separator lines.
     */
    void printDirectivesToConsole(final List<String> directives) {

        System.out.println("----------------------------------------------------------------------");
        directives.forEach(System.out::println);
        System.out.println("----------------------------------------------------------------------");

    }

    /**
     * Called at the start of waapToCoraza, so IDs never carry over from an earlier run.
     */
    void initRuleId() {

        ruleId = INIT_RULE_ID;

    }

    /**
     * Returns the current ID and then increments it. With sections under a thousand rules each,
     * the blocks run 101000 and 102000 for the CRS skip and initial rules, 103000 for skip-body,
     * and so on.
     */
    int nextRuleId() {

        return ruleId++;

    }

    /**
     * Skip rule id to next thousand
     */
    void skipRuleIdToNextThousand() {

        // Integer division drops the remainder, and then 1000 is added. Both 101003 and 101000
        // become 102000, so even an exact thousand moves to the next block.
        ruleId = ruleId / 1000 * 1000 + 1000;

    }

    /**
     * Create Seclang directives to perform a "skip-after" for the given routes and phases.
     *
     * @param skip if routesToSkip is not empty, create "skip-after" directives for these routes
     *             else just run addDirectives.
     */
    private void skip(final Skip skip, final List<String> directives,
                      Runnable addDirectives) {

        // The skip-after rules get their own block. The wrapped writers usually move to another
        // block before writing.
        skipRuleIdToNextThousand();

        // With no routes to skip, neither the skip rules nor the marker are written, and only the
        // wrapped directives appear.
        if (!skip.routesToSkip.isEmpty()) {

            directives.add("# " + skip.comment);

            for (final var waapRoute : skip.routesToSkip) {

                // One rule per route and phase. For example, 2 routes with phases 2, 4 and 5 give
                // 6 rules, ordered route by route.
                for (final var phase : skip.phases) {

                    directives.add("SecRule TX:ENVOY_ROUTE_INDEX \"@eq " + waapRoute.getIndex()
                            + "\" \"id:" + nextRuleId() +
                            ",phase:" + phase + ",nolog,pass,skipAfter:" + skip.marker + "\"");

                }

            }

        }

        // The wrapped directives run between the skip rules and the marker, so a skip jumps
        // exactly over them.
        addDirectives.run();

        if (!skip.routesToSkip.isEmpty()) {

            directives.add("SecMarker " + skip.marker);

        }

    }

    private static String getSeclangPathMatchExpression(final WaapRouteMatch.PathType pathType, final String value) {

        return switch (pathType) {
            // A prefix uses @beginsWith. A regex is passed as given with no operator, which
            // Seclang treats as a regex match.
            case PREFIX -> "@beginsWith " + value;
            case REGEX -> value;
        };

    }

    private static String getSeclangHeaderMatchExpression(final WaapRouteMatchHeader.ValueType valueType, final String value) {

        return switch (valueType) {
            // \Q and \E quote the whole value, and the anchors force a full match. For example,
            // a.b becomes ^\Qa.b\E$ and matches only the literal text a.b.
            case EXACT -> "^\\Q" + value + "\\E$";
            case REGEX ->
                // TODO use start/end anchors for REGEX match type (e.g. ^value$)
                value;
        };

    }

    /**
     * TODO set seclang variable for unknown Envoy header match:name
     */
    private static String getSeclangVariable(final String headerName) {

        return switch (headerName) {
            // Envoy pseudo-headers map to request variables: :authority to the Host header and
            // :method to REQUEST_METHOD. Any other name is read as a normal request header.
            case ":authority" -> "REQUEST_HEADERS:host";
            case ":method" -> "REQUEST_METHOD";
            default -> "REQUEST_HEADERS:" + headerName;
        };

    }

    /**
     * True only for the state where the Coraza filter is on at the route but CRS is off. Every
     * other state gives false.
     */
    private boolean isRouteWithCrsDisabled(final WaapSpec waapSpec, final WaapRoute waapRoute) {
        return WaapCrs.getFeatureEnabledStateForRoute(waapSpec, waapRoute)
                == WaapCoraza.FeatureEnabledState.CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_DISABLED;
    }

    /**
     * Same test as for CRS, but for the GraphQL feature state.
     */
    private boolean isRouteWithGraphqlDisabled(final WaapSpec waapSpec, final WaapRoute waapRoute) {
        return WaapGraphql.getFeatureEnabledStateForRoute(waapSpec, waapRoute)
                == WaapCoraza.FeatureEnabledState.CORAZA_FILTER_ON_AT_ROUTE_WITH_FEATURE_DISABLED;
    }

}
