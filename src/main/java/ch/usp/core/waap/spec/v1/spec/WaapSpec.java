/*
 * Root of the WAAP spec: the list of routes plus optional Coraza settings. It is built with Lombok
 * and read by Jackson through the builder, so properties missing from JSON keep their builder
 * defaults.
 */
package ch.usp.core.waap.spec.v1.spec;

import ch.usp.core.waap.spec.v1.spec.coraza.WaapCoraza;
import ch.usp.core.waap.spec.v1.spec.route.WaapRoute;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
@JsonDeserialize(builder = WaapSpec.WaapSpecBuilder.class)
public class WaapSpec {
    @Builder.Default
    @JsonPropertyDescription("Routes of the Core WAAP service, each with its Envoy route index")
    private List<WaapRoute> routes = new LinkedList<>();
    @JsonPropertyDescription("Settings of the Coraza WAF")
    private WaapCoraza coraza;

    @JsonIgnore
    public WaapCoraza getEffectiveCoraza() {
        return coraza == null ? new WaapCoraza() : coraza;
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapSpecBuilder {
    }

}
