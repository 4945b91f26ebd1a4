/*
 * One custom request blocking rule, whose three strings CustomRulesWriter puts into a SecRule as
 * they are: variables as the first argument, operator inside double quotes and message inside
 * msg's single quotes.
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
@JsonDeserialize(builder = WaapCrsCustomRule.WaapCrsCustomRuleBuilder.class)
public class WaapCrsCustomRule {
    @JsonPropertyDescription("Seclang variables to inspect, separated by '|', e.g. 'REQUEST_HEADERS:User-Agent'")
    private String variables;
    @JsonPropertyDescription("Seclang operator that blocks the request when it matches, e.g. '@contains sqlmap'")
    private String operator;
    @JsonPropertyDescription("Message logged when the rule matches")
    private String message;

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapCrsCustomRuleBuilder {
    }

}
