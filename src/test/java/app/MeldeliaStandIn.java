package app;

import java.io.IOException;
import java.nio.file.Paths;

import meldelia.server.MeldeliaServer;

/**
 * Starts the stand-in Meldelia server once (it serves src/test/resources/meldelia/service-config.json)
 * and points the settings at it; call it before the Meldelia SDKs first read their Configure.
 */
public final class MeldeliaStandIn {
    public static final String SERVICE_CODE = "local-service-code";
    private static MeldeliaServer server;

    private MeldeliaStandIn() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = new MeldeliaServer(0, Paths.get("src/test/resources/meldelia/service-config.json"), SERVICE_CODE);
            System.setProperty("meldelia.endpoint", server.url());
            System.setProperty("meldelia.serviceCode", SERVICE_CODE);
        }
    }
}
