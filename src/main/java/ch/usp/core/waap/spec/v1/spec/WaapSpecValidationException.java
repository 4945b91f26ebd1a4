package ch.usp.core.waap.spec.v1.spec;

/**
 * Thrown when a WAAP spec (or operation settings) is not valid.
 */
public class WaapSpecValidationException extends RuntimeException {

    public WaapSpecValidationException(final String message) {
        super(message);
    }

}
