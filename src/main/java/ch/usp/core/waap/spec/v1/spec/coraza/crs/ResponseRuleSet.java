package ch.usp.core.waap.spec.v1.spec.coraza.crs;

/**
 * The OWASP CRS response rule sets that can be enabled.
 */
public enum ResponseRuleSet {
    RESPONSE_950_DATA_LEAKAGES,
    RESPONSE_951_DATA_LEAKAGES_SQL,
    RESPONSE_952_DATA_LEAKAGES_JAVA,
    RESPONSE_953_DATA_LEAKAGES_PHP,
    RESPONSE_954_DATA_LEAKAGES_IIS,
    RESPONSE_955_WEB_SHELLS,
    RESPONSE_956_DATA_LEAKAGES_RUBY;

    public ResponseRuleSetAll getInner() {
        return ResponseRuleSetAll.valueOf(name());
    }
}
