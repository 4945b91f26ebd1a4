/*
 * Command-line entry point that reads JSON files with Jackson and does one of two things: it
 * renders a WAAP spec to Coraza directives on the console, or it prepares operation settings by
 * upgrading them, merging operator defaults in, printing the result and then validating it. Usage
 * errors exit with status 2, and runtime exceptions such as a WaapSpecValidationException print
 * their message and exit with status 1. An IOException from reading a file is not caught and
 * leaves main.
 */
package ch.usp.core.waap.spec.v1.render.coraza;

import ch.usp.core.waap.spec.v1.spec.WaapSpec;
import ch.usp.core.waap.spec.v1.spec.op.WaapOperation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

/**
 * The library's example caller: renders a WAAP spec to Coraza directives, or upgrades, merges and validates
 * operation settings, each read from JSON files.
 */
public class WaapExample {

    /**
     * Disabling FAIL_ON_EMPTY_BEANS lets beans with no serializable properties, such as
     * AdminInterfaceService, be written as empty objects instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static void main(final String[] args) throws IOException {

        try {
            if (args.length == 2 && args[0].equals("render")) {
                render(MAPPER.readValue(new File(args[1]), WaapSpec.class));
            } else if (args.length == 3 && args[0].equals("operation")) {
                operation(MAPPER.readValue(new File(args[1]), WaapOperation.class),
                        MAPPER.readValue(new File(args[2]), WaapOperation.class));
            } else {
                System.err.println("Usage: render <spec.json> | operation <operation.json> <operator-defaults.json>");
                System.exit(2);
            }
        } catch (final RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }

    }

    static void render(final WaapSpec waapSpec) {

        final var waapToCorazaDirectives = new WaapToCorazaDirectives();
        waapToCorazaDirectives.printDirectivesToConsole(waapToCorazaDirectives.waapToCoraza(waapSpec));

    }

    /**
     * Warnings are read from the settings as given, before either upgrade runs. The merged
     * settings are printed before validate, so an invalid result is still shown before its
     * exception ends the run with status 1.
     */
    static void operation(final WaapOperation waapOperation, final WaapOperation operatorDefaults) throws IOException {

        waapOperation.getWarnings().forEach(w -> System.out.println("WARNING: " + w));
        waapOperation.upgrade();
        operatorDefaults.upgrade();

        final var merged = waapOperation.applyOperatorDefaults(operatorDefaults);
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(merged));
        merged.validate();

    }

}
