/*
 * Tests the rendering of a WAAP spec into Coraza directive strings. Each test builds a spec from
 * JSON text, runs it through WaapToCorazaDirectives and checks that the expected directives appear
 * in the returned list in the right relative order, or do not appear at all. Most tests share the
 * three-route fixture and change only the members of the "coraza" object, so the route-dependent
 * rules (the "@eq 2" skips, the fallback index) stay the same across tests. Validation failures
 * are checked through their exception messages: level ranges, unknown GraphQL references and
 * exhausted custom rule id ranges.
 */
package ch.usp.core.waap.spec.v1.render.coraza;

import ch.usp.core.waap.spec.v1.render.coraza.crs.rule.custom.CustomRulesWriter;
import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.WaapCrsCustomRule;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaapToCorazaDirectivesTest {

    private static final String ROUTES = """
            "routes": [
              {"index": 1, "match": {"path": "/api", "headers": [{"name": ":authority", "value": "shop.example"}]}},
              {"index": 2, "match": {"path": "^/up", "pathType": "REGEX",
                                     "headers": [{"name": ":method", "value": "POST", "valueType": "REGEX"}]},
               "coraza": {"crs": {"enabled": false, "skipBody": true}}},
              {"index": 3, "match": {"path": "/off"}, "coraza": {"enabled": false}}
            ]""";

    /**
     * The argument is pasted as the body of the "coraza" object, so it must be zero or more
     * comma-separated JSON members; render("") yields "coraza": {} and thus all defaults.
     */
    private static List<String> render(final String coraza) throws Exception {
        return renderSpec("{" + ROUTES + ", \"coraza\": {" + coraza + "}}");
    }

    /**
     * A fresh Jackson ObjectMapper parses the text, so malformed JSON or unknown-type errors
     * surface as exceptions and fail the calling test rather than being asserted on.
     */
    private static List<String> renderSpec(final String json) throws Exception {
        return new WaapToCorazaDirectives().waapToCoraza(new ObjectMapper().readValue(json, WaapSpec.class));
    }

    /**
     * Passes when the expected strings form a subsequence of the directives: other directives may
     * sit between them, but each must come after the previous match. For example, with directives
     * [a, x, b] and expected a then b, a is found at 0 and from becomes 1; b is found at 1 within
     * [x, b] and from becomes 3. Repeating an expected string therefore requires two separate
     * occurrences.
     */
    private static void assertInOrder(final List<String> directives, final String... expected) {
        int from = 0;
        for (final var directive : expected) {
            // indexOf works on the sublist, so the index is relative to from; adding at + 1 turns
            // it into the absolute start for the next search.
            final int at = directives.subList(from, directives.size()).indexOf(directive);
            assertTrue(at >= 0, "missing in order: " + directive);
            from += at + 1;
        }
    }

    @Test
    void matchesCorazaEnabledRoutesThenFallback() throws Exception {
        final var directives = render("");
        // Route matching ids start at 100000 and count up per rendered route. The ":authority"
        // header is matched as the host header with \Q...\E quoting, so its value is exact, while
        // the regex header value is passed through as is. The last rule is a catch-all for "/"
        // that sets index 999999999 and marks requests that no route matched.
        assertInOrder(directives,
                "SecRule REQUEST_FILENAME \"@beginsWith /api\" \"id:100000,phase:1,pass,nolog,skipAfter:END_OF_ENVOY_ROUTE_MATCHING,chain\"",
                "SecRule REQUEST_HEADERS:host \"^\\Qshop.example\\E$\" \"setvar:tx.envoy_route_index=1\"",
                "SecRule REQUEST_FILENAME \"^/up\" \"id:100001,phase:1,pass,nolog,skipAfter:END_OF_ENVOY_ROUTE_MATCHING,chain\"",
                "SecRule REQUEST_METHOD \"POST\" \"setvar:tx.envoy_route_index=2\"",
                "SecRule REQUEST_FILENAME \"@beginsWith /\" \"id:100002,phase:1,pass,nolog,skipAfter:END_OF_ENVOY_ROUTE_MATCHING,setvar:tx.envoy_route_index=999999999\"",
                "SecMarker END_OF_ENVOY_ROUTE_MATCHING");
        // Route 3 has Coraza disabled, so it gets no matching rule and everything under "/off"
        // falls to the catch-all.
        assertFalse(directives.stream().anyMatch(d -> d.contains("/off")));
    }

    @Test
    void setsLevelsAndSkipsCrsForRoutesWithCrsOff() throws Exception {
        final var directives = render("\"crs\": {\"securityLevel\": 3, \"paranoiaLevel\": 2}");
        // With securityLevel 3, the expected thresholds are 15 inbound and 12 outbound.
        // paranoiaLevel 2 sets both the detection and the blocking level, and route 2 skips both
        // the initial CRS settings and the includes.
        assertInOrder(directives,
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 2\" \"id:101000,phase:1,nolog,pass,skipAfter:END_OF_CRS_DIRECTIVES_INITIAL\"",
                "SecAction \"id:102000,phase:1,nolog,pass,t:none,setvar:tx.inbound_anomaly_score_threshold=15"
                        + ",setvar:tx.outbound_anomaly_score_threshold=12,setvar:tx.inbound_blocked=false"
                        + ",setvar:tx.outbound_blocked=false,setvar:tx.crs_setup_version=4.18.0\"",
                "SecAction \"id:102001,phase:1,pass,nolog,t:none,setvar:tx.detection_paranoia_level=2\"",
                "SecAction \"id:102002,phase:1,pass,nolog,t:none,setvar:tx.blocking_paranoia_level=2\"",
                "SecMarker END_OF_CRS_DIRECTIVES_INITIAL",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 2\" \"id:111004,phase:5,nolog,pass,skipAfter:END_OF_CRS_INCLUDES\"",
                "Include @owasp_crs/REQUEST-901-INITIALIZATION.conf",
                "SecMarker END_OF_CRS_INCLUDES");
        // The assertion expects RuntimeException, so it accepts any subclass; only the message is
        // pinned down.
        assertEquals("securityLevel must be 1-5 but is set to 6",
                assertThrows(RuntimeException.class, () -> render("\"crs\": {\"securityLevel\": 6}")).getMessage());
        assertEquals("paranoiaLevel must be 1-4 but is set to 0",
                assertThrows(RuntimeException.class, () -> render("\"crs\": {\"paranoiaLevel\": 0}")).getMessage());
    }

    @Test
    void writesBodyDirectivesCappedAtOneGibibyte() throws Exception {
        // 2000000 Kb is 2000000 × 1024 = 2048000000 bytes, which is more than 1073741824 (1024³).
        // The expected limit therefore shows the cap instead of the computed value.
        final var directives = render("\"requestBodyLimitKb\": 2000000, \"responseBodyAccess\": true");
        assertInOrder(directives,
                "SecRequestBodyAccess on",
                "SecRequestBodyLimit 1073741824",
                "SecRequestBodyLimitAction Reject",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 2\" \"id:103000,phase:1,pass,nolog,ctl:requestBodyAccess=off\"",
                "SecRule REQUEST_HEADERS:Content-Type \"text/xml\" \"id:104000,phase:1,t:none,t:lowercase,pass,nolog,ctl:requestBodyProcessor=XML\"",
                "SecRule REQUEST_HEADERS:Content-Type \"application/json\" \"id:104001,phase:1,t:none,t:lowercase,pass,nolog,ctl:requestBodyProcessor=JSON\"",
                "SecResponseBodyAccess on",
                "SecResponseBodyLimit 1048576",
                "SecResponseBodyLimitAction ProcessPartial");
        // In the default mode the request body error rule denies; the next assertion shows that
        // DETECT mode makes the same rule pass.
        assertTrue(directives.stream().anyMatch(d -> d.startsWith("SecRule REQBODY_ERROR") && d.contains(",log,deny,")));
        assertTrue(render("\"crs\": {\"mode\": \"DETECT\"}").stream()
                .anyMatch(d -> d.startsWith("SecRule REQBODY_ERROR") && d.contains(",log,pass,")));
        assertTrue(render("\"requestBodyAccess\": false").contains("SecRequestBodyAccess off"));
    }

    @Test
    void writesDebugLogOnlyAboveLevelZero() throws Exception {
        // A level of 3 writes both the level and the stdout log target. With the default settings
        // no debug log target is written.
        assertInOrder(render("\"debugLogLevel\": 3"), "SecDebugLogLevel 3", "SecDebugLog /dev/stdout");
        assertFalse(render("").contains("SecDebugLog /dev/stdout"));
    }

    @Test
    void writesRuleExceptionsForRequestsAndResponses() throws Exception {
        // Request exceptions with a target become phase 1 ruleRemoveTargetById actions using
        // "id;target". A response exception without a target becomes a phase 3 ruleRemoveById.
        // Exception ids start at 200000.
        assertInOrder(render("\"crs\": {\"requestRuleExceptions\": [{\"ruleId\": 942100, \"target\": \"ARGS:q\"}],"
                        + " \"responseRuleExceptions\": [{\"ruleId\": 951110}]}"),
                "# CRS: Rule exceptions",
                "SecAction \"id:200000,phase:1,pass,nolog,ctl:ruleRemoveTargetById=942100;ARGS:q\"",
                "SecAction \"id:200001,phase:3,pass,nolog,ctl:ruleRemoveById=951110\"");
    }

    @Test
    void includesEnabledRuleSetsWithCustomRulesBeforeBlockingEvaluation() throws Exception {
        final var directives = render("\"crs\": {\"disabledRequestRules\": [\"REQUEST_913_SCANNER_DETECTION\"],"
                + " \"enabledResponseRules\": [\"RESPONSE_951_DATA_LEAKAGES_SQL\"], \"customRequestBlockingRules\":"
                + " [{\"variables\": \"REQUEST_HEADERS:User-Agent\", \"operator\": \"@contains sqlmap\", \"message\": \"sqlmap\"}]}");
        // Only the CRS include lines are kept, so the count and the membership checks below ignore
        // every other directive.
        final var includes = directives.stream().filter(d -> d.startsWith("Include @owasp_crs/")).toList();
        // 19 is the include count expected for this configuration, so adding or removing rule set
        // constants will change it.
        assertEquals(19, includes.size());
        assertFalse(includes.contains("Include @owasp_crs/REQUEST-913-SCANNER-DETECTION.conf"));
        // The custom rule (id 300000, phase 2, critical anomaly score) must land after the last
        // request rule set and before request blocking evaluation. The enabled response set must
        // come before the response blocking evaluation and correlation files.
        assertInOrder(directives,
                "Include @owasp_crs/REQUEST-901-INITIALIZATION.conf",
                "Include @owasp_crs/REQUEST-905-COMMON-EXCEPTIONS.conf",
                "Include @owasp_crs/REQUEST-911-METHOD-ENFORCEMENT.conf",
                "Include @owasp_crs/REQUEST-944-APPLICATION-ATTACK-JAVA.conf",
                "SecRule REQUEST_HEADERS:User-Agent \"@contains sqlmap\" \"id:300000,phase:2,block,t:none,log,msg:'sqlmap'"
                        + ",severity:CRITICAL,setvar:'tx.inbound_anomaly_score_pl1=+%{tx.critical_anomaly_score}'\"",
                "Include @owasp_crs/REQUEST-949-BLOCKING-EVALUATION.conf",
                "Include @owasp_crs/RESPONSE-951-DATA-LEAKAGES-SQL.conf",
                "Include @owasp_crs/RESPONSE-959-BLOCKING-EVALUATION.conf",
                "Include @owasp_crs/RESPONSE-980-CORRELATION.conf");
        // In the default mode with a response set enabled, no blocking evaluation rules are
        // removed.
        assertFalse(directives.stream().anyMatch(d -> d.startsWith("SecRuleRemoveByID")));
    }

    @Test
    void removesBlockingRulesInDetectModeOrWithoutEnabledSets() throws Exception {
        // DETECT mode removes both the request (949110/949111) and the response (959100/959101)
        // blocking rules.
        assertInOrder(render("\"crs\": {\"mode\": \"DETECT\"}"), "SecRuleRemoveByID 949110", "SecRuleRemoveByID 949111",
                "SecRuleRemoveByID 959100", "SecRuleRemoveByID 959101");
        // With defaults, no response rule set is enabled, so response blocking rule 959100 is
        // removed while request blocking rule 949110 stays.
        final var blockWithoutResponseSets = render("");
        assertTrue(blockWithoutResponseSets.contains("SecRuleRemoveByID 959100"));
        assertFalse(blockWithoutResponseSets.contains("SecRuleRemoveByID 949110"));
    }

    @Test
    void writesGraphqlDirectivesPerRoute() throws Exception {
        // "shop" overrides only the query depth and "admin" allows introspection; every other
        // threshold comes from the defaults.
        final var configs = "\"coraza\": {\"graphql\": {\"configs\": ["
                + "{\"name\": \"shop\", \"schemaSource\": {\"key\": \"schema.graphql\"}, \"queryThresholds\": {\"depth\": 5}},"
                + "{\"name\": \"admin\", \"schemaSource\": {\"key\": \"admin.graphql\"}, \"allowIntrospection\": true}]}}";
        final var directives = renderSpec("{\"routes\": ["
                + "{\"index\": 1, \"match\": {\"path\": \"/shop\"}, \"coraza\": {\"graphql\": {\"ref\": \"shop\", \"mode\": \"DETECT\"}}},"
                + "{\"index\": 2, \"match\": {\"path\": \"/admin\"}, \"coraza\": {\"graphql\": {\"ref\": \"admin\"}}},"
                + "{\"index\": 3, \"match\": {\"path\": \"/\"}}], " + configs + "}");
        // Route 1 has no headers, so its matching rule is not chained and also carries the GraphQL
        // config name. The threshold actions show defaults of 1000 for complexity, 10 for depth
        // and 10 for batch size, with shop's depth set to 5. detect_only is 1 only for the route
        // in DETECT mode. Schema files resolve to /etc/envoy/graphql/schema/<name>/<key>. Route 3
        // and the catch-all index 999999999 skip the general GraphQL rules.
        assertInOrder(directives,
                "SecRule REQUEST_FILENAME \"@beginsWith /shop\" \"id:100000,phase:1,pass,nolog,skipAfter:END_OF_ENVOY_ROUTE_MATCHING"
                        + ",setvar:tx.envoy_route_index=1,setvar:tx.graphql_config_name=shop\"",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 1\" \"id:106001,phase:2,nolog,pass,tag:'CORE_WAAP_GRAPHQL',chain\"",
                "SecAction setvar:tx.graphql_query_complexity_threshold=1000,setvar:tx.graphql_query_depth_threshold=5"
                        + ",setvar:tx.graphql_query_batch_size_threshold=10,setvar:tx.graphql_detect_only=1",
                "SecAction setvar:tx.graphql_query_complexity_threshold=1000,setvar:tx.graphql_query_depth_threshold=10"
                        + ",setvar:tx.graphql_query_batch_size_threshold=10,setvar:tx.graphql_detect_only=0",
                "SecRule ARGS:JSON.QUERY \"@graphql-operator graphql_schema_file=/etc/envoy/graphql/schema/shop/schema.graphql\"",
                "SecRule ARGS:JSON.QUERY \"@graphql-operator graphql_schema_file=/etc/envoy/graphql/schema/admin/admin.graphql\"",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 3\" \"id:108000,phase:2,nolog,pass,skipAfter:END_OF_GRAPHQL_GENERAL_RULES\"",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 999999999\" \"id:108005,phase:5,nolog,pass,skipAfter:END_OF_GRAPHQL_GENERAL_RULES\"",
                "# GraphQL: General rules",
                "SecMarker END_OF_GRAPHQL_GENERAL_RULES",
                "SecRule TX:ENVOY_ROUTE_INDEX \"@eq 1\" \"id:110000,phase:2,log,deny,msg:'GraphQL introspection query detected',chain\"",
                "SecRule TX:GRAPHQL_INTROSPECTION_DETECTED \"@eq 1\"");
        // Only route 1 (shop, introspection not allowed) gets the introspection deny rule; admin
        // allows it, so exactly one occurrence is expected.
        assertEquals(1, directives.stream().filter(d -> d.contains("GraphQL introspection query detected")).count());
        // Without GraphQL configs, nothing GraphQL-related is rendered at all.
        assertFalse(render("").stream().anyMatch(d -> d.contains("GRAPHQL")));
        final var unknownRef = "{\"routes\": [{\"index\": 1, \"match\": {\"path\": \"/\"},"
                + " \"coraza\": {\"graphql\": {\"ref\": \"nope\"}}}], " + configs + "}";
        // A route referencing an undefined config name fails validation, and the message quotes
        // the unknown name.
        assertTrue(assertThrows(WaapSpecValidationException.class, () -> renderSpec(unknownRef))
                .getMessage().contains("'nope'"));
    }

    @Test
    void refusesCustomRuleIdPastItsRange() {
        final var rule = WaapCrsCustomRule.builder().variables("ARGS").operator("@contains x").message("x").build();
        // The range 399999-399999 holds one id, but two rules need two, so writing must fail; the
        // message includes the range as "start-end".
        final var writer = new CustomRulesWriter(List.of(rule, rule), 399_999, 399_999);
        assertTrue(assertThrows(WaapSpecValidationException.class, writer::writeCustomRuleDirectives)
                .getMessage().contains("399999-399999"));
    }

}
