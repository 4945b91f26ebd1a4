package ch.usp.core.waap.spec.v1.spec.op;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.json.bind.annotation.JsonbNillable;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings for exposing the Envoy admin interface as a Kubernetes service (no settings of its own yet, so no all-arguments constructor).
 */
@Data
@NoArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = AdminInterfaceService.AdminInterfaceServiceBuilder.class)
public class AdminInterfaceService {

    @JsonIgnore
    public void validate() {
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class AdminInterfaceServiceBuilder {
    }

}
