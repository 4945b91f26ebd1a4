package ch.usp.core.waap.spec.v1.spec;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Upgrades deprecated forms of settings to their current form.
 */
public class UpgradeHelper {

    /**
     * If no version is set and the image carries one ('image:version' in its last path segment),
     * split it into image and version.
     */
    public static void upgradeImageAndVersion(final Supplier<String> getImage, final Consumer<String> setImage,
                                              final Supplier<String> getVersion, final Consumer<String> setVersion) {

        final String image = getImage.get();
        if (image == null || getVersion.get() != null) {
            return;
        }

        final int versionSeparator = image.lastIndexOf(':');
        // a ':' before the last '/' is a registry port, not a version
        if (versionSeparator < 0 || versionSeparator < image.lastIndexOf('/')) {
            return;
        }

        setImage.accept(image.substring(0, versionSeparator));
        setVersion.accept(image.substring(versionSeparator + 1));

    }

}
