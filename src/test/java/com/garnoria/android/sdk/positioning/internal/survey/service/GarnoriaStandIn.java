package com.garnoria.android.sdk.positioning.internal.survey.service;

import java.io.File;
import java.nio.file.Files;

import servers.GarnoriaServer;

/**
 * The stand-in Garnoria server that the tests share, on a free loopback port, serving the sites
 * of src/test/resources/garnoria/sites. GarnoriaApiClient reads its base URL once per class
 * loader, so a test class touches SERVER before the SDK's classes load.
 */
public final class GarnoriaStandIn {
    /** The upload key and iv that Configs.code() gives the SDK here. */
    public static final String KEY = "0123456789abcdef";
    public static final String IV = "fedcba9876543210";
    /** Where the server keeps the uploads and the traces it lists. */
    public static final File TRACES;
    public static final GarnoriaServer SERVER;

    static {
        try {
            TRACES = Files.createTempDirectory("garnoria-traces").toFile();
            SERVER = new GarnoriaServer(new File(GarnoriaStandIn.class.getResource("/garnoria/sites").toURI()), TRACES);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("garnoria.prod.url", SERVER.url("/"));
        System.setProperty("garnoria.code", KEY + IV);
    }

    private GarnoriaStandIn() {
    }
}
