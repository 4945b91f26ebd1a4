/*
 * Tests WaapOperation as read from JSON with Jackson. The tests cover the effective values used
 * when settings are unset, the split of a deprecated "image:version" value together with its
 * warning, the merging of operator defaults into unset settings, and validation of image, version
 * and resource requests against limits.
 */
package ch.usp.core.waap.spec.v1.spec.op;

import ch.usp.core.waap.spec.v1.spec.WaapSpecValidationException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WaapOperationTest {

    private static WaapOperation read(final String json) throws Exception {
        return new ObjectMapper().readValue(json, WaapOperation.class);
    }

    @Test
    void readsFromJsonWithEffectiveDefaults() throws Exception {
        // An empty "auth" object is accepted. When port, buffer limit and trusted hops are unset,
        // the effective getters return 8080, 1048576 and 0. An explicitly set port wins, as the
        // last line shows.
        final var operation = read("{\"image\": \"waap\", \"version\": \"1.1.5\", \"auth\": {}, \"replicas\": 3}");
        assertEquals(3, operation.getReplicas());
        assertEquals(8080, operation.getEffectivePort());
        assertEquals(1048576, operation.getEffectiveBufferLimitBytes());
        assertEquals(0, operation.getEffectiveXffNumTrustedHops());
        assertEquals(9000, read("{\"port\": 9000}").getEffectivePort());
    }

    @Test
    void upgradeSplitsImageWithVersionAndWarnsAboutIt() throws Exception {
        // The warning is reported while the image still carries the version; after upgrade()
        // splits at the last ':', the warning list is empty.
        final var operation = read("{\"image\": \"registry.example/core/waap:1.1.5\"}");
        assertEquals(List.of("Deprecated: image 'registry.example/core/waap:1.1.5' includes version,"
                + " set the version in the separate 'version' field instead"), operation.getWarnings());
        operation.upgrade();
        assertEquals("registry.example/core/waap", operation.getImage());
        assertEquals("1.1.5", operation.getVersion());
        assertEquals(List.of(), operation.getWarnings());

        // Here the only ':' comes before the last '/', so it is a registry port; upgrade() leaves
        // the image unchanged and the version stays null.
        final var withRegistryPort = read("{\"image\": \"registry.example:5000/core/waap\"}");
        withRegistryPort.upgrade();
        assertEquals("registry.example:5000/core/waap", withRegistryPort.getImage());
        assertNull(withRegistryPort.getVersion());
    }

    @Test
    void takesUnsetSettingsFromOperatorDefaults() throws Exception {
        // Values set in the spec (image, port 9000, requests) win over the defaults. Unset values
        // (version, replicas, limits) are taken from the defaults. The label maps are merged key
        // by key, so both labels survive.
        final var operation = read("{\"image\": \"waap\", \"port\": 9000, \"labels\": {\"app\": \"shop\"},"
                + " \"resources\": {\"requests\": {\"cpu\": \"1\"}}}");
        final var merged = operation.applyOperatorDefaults(read("{\"version\": \"1.1.5\", \"port\": 8443,"
                + " \"replicas\": 2, \"labels\": {\"team\": \"waap\"}, \"resources\": {\"limits\": {\"cpu\": \"2\"}}}"));
        assertEquals("waap", merged.getImage());
        assertEquals("1.1.5", merged.getVersion());
        assertEquals(9000, merged.getPort());
        assertEquals(2, merged.getReplicas());
        assertEquals(Map.of("app", "shop", "team", "waap"), merged.getLabels());
        assertEquals("1", merged.getResources().getRequests().get("cpu").getAmount());
        assertEquals("2", merged.getResources().getLimits().get("cpu").getAmount());
        // With null defaults, the very same instance is returned, not a copy.
        assertSame(operation, operation.applyOperatorDefaults(null));
    }

    @Test
    void validatesImageVersionAndResources() throws Exception {
        // An empty operation fails on the image first, so the image check runs before the version
        // check.
        assertEquals("Core WAAP image must be defined",
                assertThrows(WaapSpecValidationException.class, () -> read("{}").validate()).getMessage());
        assertEquals("Core WAAP version must be defined",
                assertThrows(WaapSpecValidationException.class, () -> read("{\"image\": \"waap\"}").validate()).getMessage());
        final var valid = "{\"image\": \"waap\", \"version\": \"1\", \"metrics\": {}, \"resources\": {\"requests\":"
                + " {\"memory\": \"512Mi\"}, \"limits\": {\"memory\": \"%s\"}}}";
        // 0.5Gi equals 512Mi, and only a request larger than its limit is rejected, so equal
        // values pass. A 256Mi limit is below the 512Mi request and fails, with both quantities
        // printed in their given form.
        assertDoesNotThrow(() -> read(valid.formatted("0.5Gi")).validate());
        assertEquals("Resource request for 'memory' (512Mi) must not exceed its limit (256Mi)",
                assertThrows(WaapSpecValidationException.class, () -> read(valid.formatted("256Mi")).validate())
                        .getMessage());
    }

}
