package ch.usp.core.waap.spec.v1.spec.op;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import io.fabric8.kubernetes.api.model.ResourceRequirements;

/**
 * Validates Kubernetes resources of the Core WAAP pod.
 */
public class ResourcesValidator {

    /**
     * @throws WaapSpecValidationException if a resource request is larger than its limit
     */
    public static void validate(final ResourceRequirements resources) {

        if (resources.getRequests() == null || resources.getLimits() == null) {
            return;
        }

        resources.getRequests().forEach((name, request) -> {
            final var limit = resources.getLimits().get(name);
            if (limit != null && request.getNumericalAmount().compareTo(limit.getNumericalAmount()) > 0) {
                throw new WaapSpecValidationException("Resource request for '" + name + "' (" + request
                        + ") must not exceed its limit (" + limit + ")");
            }
        });

    }

}
