/*
 * Builds the endpoint URLs once, when the class loads, by appending fixed paths to one base URL.
 */
package com.db.android.api.url;

public final class ApiUrls {
    private static String host = "ads.example";
    private static String baseUrl;
    private static String httpsScheme = "https://";


    private static String HTTP="http://";
    private static final String pathSeparator = "/";

    private static final String getHost() {
        return host;
    }

    static {
        // Uses httpsScheme + host + "/" unless the ads.baseUrl system property is set. Static
        // initializers run in text order, so this block must stay above the URL constants, or they
        // would be built from a null baseUrl.
        baseUrl = System.getProperty("ads.baseUrl", httpsScheme + host + pathSeparator);
    }

    /**
     * Paths are appended directly, so the base URL needs its trailing "/".
     */
    public static final String deviceRegisterUrl =baseUrl+ "dbGold/deviceRegister.do";
    public static final String materialsUrl =baseUrl+"dbGold/getMaterials.do";
    public static final String transmitResultUrl =baseUrl+"dbGold/transmitResult.do";
    public static final String appSwitchUrl =baseUrl+"dbGold/getAppSwitch.do";
    public static final String activityInfoUrl =baseUrl+"dbGold/postActivityInfo.do";
}
