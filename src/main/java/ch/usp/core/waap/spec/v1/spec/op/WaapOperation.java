/*
 * Holds the operation settings of a Core WAAP spec: container image and version, pod and service
 * metadata, networking, scheduling and sub-settings such as auth and metrics. Jackson deserializes
 * it through the Lombok builder, and the fabric8 annotations shape the generated schema with
 * defaults and ranges. Callers read settings through the getEffective accessors, which substitute
 * a default when a field is null without storing it back. applyOperatorDefaults merges in operator
 * defaults, upgrade rewrites the image and version pair, and validate and getWarnings then check
 * the result, throwing on hard errors and returning soft ones as messages.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import ch.usp.core.waap.spec.v1.spec.MergeUtil;
import ch.usp.core.waap.spec.v1.spec.UpgradeHelper;
import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.fabric8.generator.annotation.Default;
import io.fabric8.generator.annotation.Max;
import io.fabric8.generator.annotation.Min;
import io.fabric8.generator.annotation.Pattern;
import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Toleration;

import jakarta.json.bind.annotation.JsonbNillable;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, the two constructors and the builder; the builder is also the
 * only path Jackson uses to create instances, so each field here must stay builder-settable.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonbNillable
@JsonDeserialize(builder = WaapOperation.WaapOperationBuilder.class)
public class WaapOperation {
    /**
     * The pattern only requires at least one character, so an empty string is rejected by the
     * schema while null is left to validate.
     */
    @Pattern(value = ".")
    @JsonPropertyDescription("Core WAAP container image (host+path+name) without version, e.g. " +
        "'registry.example/core/waap/core-waap' (must be defined either in spec or operator defaults) " +
        "(DEPRECATED: for backwards compatibility, it is currently still allowed to append a version with ':' and omit " +
        "a separate version field, but this is deprecated and existing config should be migrated)")
    private String image;
    @Pattern(value = ".")
    @JsonPropertyDescription("Core WAAP container (image) version, e.g. '1.1.5' (must be defined either in spec or operator defaults)")
    private String version;
    /**
     * Both maps are deserialized as LinkedHashMap so the key order from the input is kept when
     * labels and annotations are copied onward.
     */
    @JsonPropertyDescription("Map of key/value labels for the pod")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, String> labels;
    @JsonPropertyDescription("Map of key/value annotations for the service")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, String> serviceAnnotations;
    @JsonPropertyDescription("Service account")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private WaapServiceAccount serviceAccount;
    @JsonPropertyDescription("Settings for Envoy startup (mostly command line options, see https://www.envoyproxy.io/docs/envoy/latest/operations/cli)")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private EnvoyStartup startup;
    @JsonPropertyDescription("CA Certificates for the pod, mounted at /etc/ssl/certs/ca-certificates.crt (default is to use the file from container)")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private CaCertificates caCertificates;
    /**
     * The schema default of 8080 matches the fallback in getEffectivePort, so an unset port reads
     * the same either way.
     */
    @Min(1)
    @Max(65535)
    @Default("8080")
    @JsonPropertyDescription("Port of the Kubernetes service and Envoy listener in the Core WAAP container || default 8080, min 1, max 65535")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private Integer port;
    /**
     * 1048576 is 1024 * 1024 bytes, which is 1 MiB, the same value getEffectiveBufferLimitBytes
     * falls back to.
     */
    @Default("1048576")
    @JsonPropertyDescription("Maximum body size for processing requests and responses (Envoy's perConnectionBufferLimitBytes on listener, plus also affects buffers for traffic processing in transferMode BUFFERED; also make sure that Coraza body limits are set accordingly)")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private Integer bufferLimitBytes;
    @JsonPropertyDescription("Settings for exposing the Envoy admin interface as a Kubernetes service")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private AdminInterfaceService adminInterfaceService;
    @JsonPropertyDescription("Settings related to OAuth2/OpenID Connect")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private WaapOperationAuth auth;
    @JsonPropertyDescription("Settings for exposing Metrics endpoint as a Kubernetes service")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private WaapMetrics metrics;

    /**
     * There is no getEffective fallback for replicas, so null reaches callers unchanged.
     */
    @Min(value = 1)
    @JsonPropertyDescription("Number of replicas (default is not managed by operator) || min 1")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private Integer replicas;

    @JsonPropertyDescription("Kubernetes resources for the Core Waap pod")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    ResourceRequirements resources;

    @JsonPropertyDescription("Kubernetes tolerations for the Core Waap pod")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    List<Toleration> tolerations;

    @Pattern(value = ".")
    @JsonPropertyDescription("Kubernetes priorityClassName for the Core Waap pod")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    String priorityClassName;

    @JsonPropertyDescription("Kubernetes affinity for the Core Waap pod")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    Affinity affinity;

    /**
     * The schema default of 0 matches getEffectiveXffNumTrustedHops, and the minimum of 0 keeps
     * negative counts out at schema level.
     */
    @Min(value = 0)
    @Default("0")
    @JsonPropertyDescription("The number of proxy hops in front of the Core WAAP to trust, i.e. the number of proxies " +
        "from the right side of the X-Forwarded-For HTTP header to trust when determining the origin client\u2019s IP address || default 0, min 0")
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private Integer xffNumTrustedHops;

    @JsonIgnore
    public Map<String, String> getEffectiveLabels() {
        // The new empty map is returned but not assigned, so entries a caller puts into it are
        // lost while labels stays null.
        return labels == null ? new LinkedHashMap<>() : labels;
    }

    @JsonIgnore
    public Map<String, String> getEffectiveServiceAnnotations() {
        return serviceAnnotations == null ? new LinkedHashMap<>() : serviceAnnotations;
    }

    @JsonIgnore
    public WaapServiceAccount getEffectiveServiceAccount() {
        // As with the other object-typed fallbacks, a fresh default instance is built on every
        // call and never stored on this object.
        return serviceAccount == null ? new WaapServiceAccount() : serviceAccount;
    }

    @JsonIgnore
    public EnvoyStartup getEffectiveStartup() {
        return startup == null ? new EnvoyStartup() : startup;
    }

    @JsonIgnore
    public int getEffectivePort() {
        // Auto-unboxing a non-null Integer here cannot throw; the null case is handled by the
        // fallback first.
        return port == null ? 8080 : port;
    }

    @JsonIgnore
    public int getEffectiveBufferLimitBytes() {
        return bufferLimitBytes == null ? 1048576 : bufferLimitBytes;
    }

    @JsonIgnore
    public AdminInterfaceService getEffectiveAdminInterfaceService() {
        return adminInterfaceService == null ? new AdminInterfaceService() : adminInterfaceService;
    }

    @JsonIgnore
    public WaapOperationAuth getEffectiveAuth() {
        return auth == null ? new WaapOperationAuth() : auth;
    }

    @JsonIgnore
    public WaapMetrics getEffectiveMetrics() {
        return metrics == null ? new WaapMetrics() : metrics;
    }

    @JsonIgnore
    public ResourceRequirements getEffectiveResources() {
        return resources == null ? new ResourceRequirements() : resources;
    }

    @JsonIgnore
    public Integer getEffectiveXffNumTrustedHops() {
        // Unlike the port and buffer accessors, this returns a boxed Integer, although it is never
        // null.
        return xffNumTrustedHops == null ? 0 : xffNumTrustedHops;
    }

    @JsonIgnore
    public WaapOperation applyOperatorDefaults(final WaapOperation operatorDefaults) {
        // The merge logic lives in MergeUtil; this passes itself as the spec values, the operator
        // defaults, and the class so that the utility can handle the fields generically, then
        // returns the merged result.
        return MergeUtil.applyDefaults(this, operatorDefaults, WaapOperation.class);
    }

    @JsonIgnore
    public void validate() {
        // Image is checked before version, so a spec missing both reports only the image error.
        if (image == null) {
            throw new WaapSpecValidationException("Core WAAP image must be defined");
        }
        if (version == null) {
            throw new WaapSpecValidationException("Core WAAP version must be defined");
        }
        // Each nested block is validated only when present; a null sub-object passes, matching the
        // defaults its getEffective accessor supplies.
        if (serviceAccount != null) {
            serviceAccount.validate();
        }
        if (adminInterfaceService != null) {
            adminInterfaceService.validate();
        }
        if (auth != null) {
            auth.validate();
        }
        if (metrics != null) {
            metrics.validate();
        }
        if (resources != null) {
            // Resources are checked by a separate static validator, because ResourceRequirements
            // is a fabric8 model class with no validate method of its own.
            ResourcesValidator.validate(resources);
        }
    }

    @JsonIgnore
    public List<String> getWarnings() {
        final List<String> warnings = new LinkedList<>();
        // For example, an image of "core/waap:1.1.5" contains ':' and yields one deprecation
        // warning; warnings from auth, if any, follow after it in order.
        if (image != null && image.contains(":")) {
            warnings.add("Deprecated: image '" + image + "' includes version, set the version in the separate 'version' field instead");
        }
        if (auth != null) {
            warnings.addAll(auth.getWarnings());
        }
        return warnings;
    }

    @JsonIgnore
    public void upgrade() {
        // Getter and setter pairs are passed as method references so the helper can read and
        // rewrite image and version in place on this instance.
        UpgradeHelper.upgradeImageAndVersion(this::getImage, this::setImage, this::getVersion, this::setVersion);
    }

    // Lombok fills in the builder; Jackson deserializes through it using unprefixed setter names
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class WaapOperationBuilder {
    }

}
