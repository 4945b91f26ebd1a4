package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedList;
import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings related to OAuth2/OpenID Connect (no settings of its own yet, so no all-arguments constructor).
 */
@Data
@NoArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapOperationAuth.WaapOperationAuthBuilder.class)
public class WaapOperationAuth {

    @JsonIgnore
    public void validate() {
    }

    @JsonIgnore
    public List<String> getWarnings() {
        return new LinkedList<>();
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapOperationAuthBuilder {
    }

}
