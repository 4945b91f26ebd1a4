/*
 * Turns CRS rule exceptions into SecAction directives that remove a whole rule, or one target of
 * it, at runtime. Request exceptions come first in phase 1, then response exceptions in phase 3,
 * all numbered in one run of ids from startRuleId.
 */
package ch.usp.core.waap.spec.v1.render.coraza.crs.rule.except;

import ch.usp.core.waap.spec.v1.spec.coraza.crs.WaapCrsRuleException;

import java.util.LinkedList;
import java.util.List;

/**
 * Writes Seclang directives that remove CRS rules, or targets of rules, for requests and responses.
 */
public class RuleExceptionWriter {

    private final List<WaapCrsRuleException> requestRuleExceptions;
    private final List<WaapCrsRuleException> responseRuleExceptions;
    private final int startRuleId;

    public RuleExceptionWriter(final List<WaapCrsRuleException> requestRuleExceptions,
                               final List<WaapCrsRuleException> responseRuleExceptions,
                               final int startRuleId) {
        this.requestRuleExceptions = requestRuleExceptions;
        this.responseRuleExceptions = responseRuleExceptions;
        this.startRuleId = startRuleId;
    }

    public List<String> writeRuleExceptions() {

        final List<String> directives = new LinkedList<>();

        // Ids run on across both lists because directives.size() keeps growing; e.g. from 5000
        // with two request and one response exception the ids are 5000, 5001 and 5002.
        requestRuleExceptions.forEach(e -> directives.add(writeRuleException(e, startRuleId + directives.size(), 1)));
        responseRuleExceptions.forEach(e -> directives.add(writeRuleException(e, startRuleId + directives.size(), 3)));

        return directives;
    }

    private static String writeRuleException(final WaapCrsRuleException ruleException, final int ruleId,
                                             final int phase) {

        // With no target, rule 942100 becomes 'ctl:ruleRemoveById=942100'; with target
        // 'ARGS:password' it becomes 'ctl:ruleRemoveTargetById=942100;ARGS:password'.
        final String ctl = ruleException.getTarget() == null ?
                "ctl:ruleRemoveById=" + ruleException.getRuleId() :
                "ctl:ruleRemoveTargetById=" + ruleException.getRuleId() + ";" + ruleException.getTarget();

        return "SecAction \"id:" + ruleId + ",phase:" + phase + ",pass,nolog," + ctl + "\"";
    }

}
