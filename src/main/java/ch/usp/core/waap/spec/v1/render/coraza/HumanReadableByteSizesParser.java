package ch.usp.core.waap.spec.v1.render.coraza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses byte sizes such as '512', '100Kb' or '1Gb' (units b, Kb, Mb, Gb in any case, powers of 1024).
 */
public class HumanReadableByteSizesParser {

    private static final Pattern BYTE_SIZE = Pattern.compile("(\\d+)\\s*([kmg]?b)?", Pattern.CASE_INSENSITIVE);

    private static final String UNIT_PREFIXES = "bkmg";

    public static long toBytesAsLong(final String byteSize) {

        final Matcher matcher = BYTE_SIZE.matcher(byteSize.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a byte size: '" + byteSize + "'");
        }

        final String unit = matcher.group(2) == null ? "b" : matcher.group(2).toLowerCase();
        return Long.parseLong(matcher.group(1)) << (10 * UNIT_PREFIXES.indexOf(unit.charAt(0)));

    }

}
