package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CA certificates for the Core WAAP pod (no settings of its own yet, so no all-arguments constructor).
 */
@Data
@NoArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = CaCertificates.CaCertificatesBuilder.class)
public class CaCertificates {

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CaCertificatesBuilder {
    }

}
