/*
 * Turns each custom request blocking rule, in list order, into one SecRule that blocks in phase 2
 * and adds the critical anomaly score to the paranoia level 1 inbound score. The rules get
 * consecutive ids from startRuleId, and writing fails once an id would pass endRuleId.
 */
package ch.usp.core.waap.spec.v1.render.coraza.crs.rule.custom;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;
import ch.usp.core.waap.spec.v1.spec.coraza.crs.WaapCrsCustomRule;

import java.util.LinkedList;
import java.util.List;

/**
 * Writes Seclang directives for custom request blocking rules, which add to the CRS inbound anomaly score
 * so that the CRS blocking evaluation (REQUEST-949) counts them.
 */
public class CustomRulesWriter {

    private final List<WaapCrsCustomRule> rules;
    private final int startRuleId;
    private final int endRuleId;

    public CustomRulesWriter(final List<WaapCrsCustomRule> rules, final int startRuleId, final int endRuleId) {
        this.rules = rules;
        this.startRuleId = startRuleId;
        this.endRuleId = endRuleId;
    }

    public List<String> writeCustomRuleDirectives() {

        final List<String> directives = new LinkedList<>();

        for (final var rule : rules) {

            // One directive is added per rule, so the list size gives the next id; e.g. with ids
            // 1000-1001 a third rule gets 1002 and throws.
            final int ruleId = startRuleId + directives.size();
            if (ruleId > endRuleId) {
                throw new WaapSpecValidationException("Too many custom request blocking rules: rule ids must be "
                        + startRuleId + "-" + endRuleId);
            }

            directives.add("SecRule " + rule.getVariables() + " \"" + rule.getOperator() + "\" \"id:" + ruleId
                    + ",phase:2,block,t:none,log,msg:'" + rule.getMessage() + "',severity:CRITICAL"
                    + ",setvar:'tx.inbound_anomaly_score_pl1=+%{tx.critical_anomaly_score}'\"");

        }

        return directives;
    }

}
