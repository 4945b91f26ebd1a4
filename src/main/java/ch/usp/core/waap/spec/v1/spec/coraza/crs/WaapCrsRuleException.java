/*
 * Names a CRS rule to remove, or one of its targets when target is set. RuleExceptionWriter turns
 * it into a ctl action for requests or responses, depending on the list it sits in.
 */
package ch.usp.core.waap.spec.v1.spec.coraza.crs;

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
@JsonDeserialize(builder = WaapCrsRuleException.WaapCrsRuleExceptionBuilder.class)
public class WaapCrsRuleException {
    /**
     * A primitive int, so a rule exception without ruleId gets id 0.
     */
    @JsonPropertyDescription("Id of the CRS rule, e.g. 942100")
    private int ruleId;
    @JsonPropertyDescription("Seclang variable to remove from the rule, e.g. 'ARGS:password' (the whole rule is removed if unset)")
    private String target;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsRuleExceptionBuilder {
    }

}
