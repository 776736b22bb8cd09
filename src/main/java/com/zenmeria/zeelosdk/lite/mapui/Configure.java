/*
 * Keeps process-wide static settings for the map UI: an API key and two feature switches that
 * setupEnvironment copies in from an Environment, plus a domain, an analytics secret and a web map
 * address that are final and set once in the static initializer. The service code and the domain
 * come from the location package's Configure at level 4. The analytics secret comes from a JVM
 * system property. Because every member is static, all callers in the process share one copy.
 */
package com.zenmeria.zeelosdk.lite.mapui;

public class Configure  {
    public static final int CONNECT_SECONDS_TIMEOUT = 60;
    public static String apiKey;

    public static boolean debugPanelEnabled;
    public static boolean cameraEnabled;

    public static boolean isEnableDebugPanel() {
        return debugPanelEnabled;
    }
    public static boolean isEnableCamera() { return cameraEnabled; }

    public static LoggerConfigure getLoggerConfigure() {
        return null;
    }

    /**
     * Field initializers copy the current static values, so a fresh Environment starts from the
     * last setupEnvironment call; before any such call that means a null key and both switches
     * false.
     */
    public static class Environment {
        public String apiKey = Configure.getApiKey();
        public boolean enableDebugPanel = Configure.isEnableDebugPanel();
        public boolean enableCamera = Configure.isEnableCamera();
    }

    public static void setupEnvironment(Environment environment) {
        Configure.apiKey = environment.apiKey;
        Configure.debugPanelEnabled = environment.enableDebugPanel;
        Configure.cameraEnabled = environment.enableCamera;
    }

    /**
     * This initializer runs before the static block below because it comes first in the text, so
     * the block's service code replaces the empty string.
     */
    public static String decryptCode = "";

    /**
     * The same settings as the location SDK's Configure.
     */
    public static String getServiceCode(int protectedLevel) {
        return com.zenmeria.zeelosdk.lite.location.Configure.getServiceCode(protectedLevel);
    }

    public static String getEndPoint(int protectedLevel) {
        return com.zenmeria.zeelosdk.lite.location.Configure.getEndPoint(protectedLevel);
    }

    public static String getAnalyticsSecret(int protectedLevel) {
        return System.getProperty("meldelia.analyticsSecret", "");
    }

    /**
     * Implemented in native code; calling it before its JNI library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native String getWebLink(int protectedLevel);

    public static String getDecryptCode() {
        return Configure.decryptCode;
    }

    public static boolean isPushDevelopmentMode() {
        return false;
    }

    public static void setupLoggerConfigure(LoggerConfigure loggerConfigure) {
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static final class LoggerConfigure {
    }

    public static final String domain;
    public static final String analyticsSecret;
    public static final String webMapUrl;

    public static String getWebMapLink() {
        return webMapUrl;
    }

    public static String getDOMAIN() {
        return domain;
    }
    public static String getAnalyticsSecret() {
        return analyticsSecret;
    }

    // The service code, endpoint and analytics secret come from the settings.
    static {
        decryptCode = getServiceCode(4);
        webMapUrl = "https://cms-dev.example/venue_dev/index.html#/maps";
        domain = getEndPoint(4);
        analyticsSecret = getAnalyticsSecret(4);
    }
}
