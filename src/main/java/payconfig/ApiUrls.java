/*
 * Builds service endpoint URLs by appending fixed API paths to a base URL chosen by the static
 * useTestServer flag.
 */
package payconfig;

public class ApiUrls {
    public static boolean useTestServer = false;

    private static String getBaseUrl() {
        // In test mode the zepay.test.url system property overrides the built-in staging base when
        // it is set.
        if (useTestServer) {
            return System.getProperty("zepay.test.url", "https://staging.payments.example/service/");
        } else {
            return "https://payments.example/service/";
        }
    }

    public static String getProfilesUrl() {
        return getBaseUrl()+"api/v1/profiles";
    }

    public static String getKeysUrl() {
        return getBaseUrl()+"api/v1/keys";
    }

    /**
     * Returns a format pattern, not a finished URL; callers fill %s with a string and %d with an
     * integer through String.format.
     */
    public static String getAdsUrl() {
        return getBaseUrl()+"api/v1/ads/%s/%d";
    }

}
