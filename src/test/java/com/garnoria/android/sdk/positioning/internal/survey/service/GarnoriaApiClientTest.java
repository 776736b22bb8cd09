/*
 * Checks GarnoriaApiClient and DownloadManager against the server and trace folder reached through
 * GarnoriaStandIn, plus one-shot loopback servers built by answerOnce. Each asynchronous answer,
 * whether a Retrofit Response, a Throwable, a downloaded File or an IOException, goes into the
 * shared results queue. next takes answers from it in order with a 10 s wait, so each step issues
 * one request and then reads exactly one answer. Site package requests made one after another are
 * separated by awaitIdle, since the client takes a new site request only once it has let go of the
 * last.
 */
package com.garnoria.android.sdk.positioning.internal.survey.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.garnoria.android.sdk.positioning.internal.offlineclient.Client;
import com.garnoria.android.sdk.positioning.internal.offlineclient.utils.Settings;
import com.garnoria.android.sdk.positioning.internal.survey.data.APIResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.SitePkgResponse;
import com.garnoria.android.sdk.positioning.internal.survey.data.Trace;
import com.garnoria.android.sdk.positioning.internal.survey.data.TracesResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class GarnoriaApiClientTest {
    /**
     * Root folder that trace files are written under; the server lists and serves what is written
     * there.
     */
    private static final File TRACES = GarnoriaStandIn.TRACES;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by callback and completion; it holds mixed types, so next casts to whatever type the
     * caller expects.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    /** Hands each answer (a Response or a Throwable) to results. */
    private <T> Callback<APIResponse<T>> callback() {
        return new Callback<APIResponse<T>>() {
            @Override
            public void onResponse(Call<APIResponse<T>> call, Response<APIResponse<T>> response) {
                results.add(response);
            }

            @Override
            public void onFailure(Call<APIResponse<T>> call, Throwable t) {
                results.add(t);
            }
        };
    }

    private DownloadManager.DownloadCompletion completion() {
        // Gives the file on success, otherwise the error.
        return (file, error) -> results.add(file != null ? file : error);
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // poll returns null after 10 s without an answer, so a missing answer shows up as null in
        // an assertion or as a NullPointerException.
        return (T) results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void aSitePackageIsDownloadedOncePerVersionAndLoads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        GarnoriaApiClient client = new GarnoriaApiClient(context, "test-key");
        // behind the licence: the trace id that a passing licence response leaves
        GarnoriaApiClient.setTraceId(client, "trace-1");
        client.getSitePackageInfo("two_floors", callback());
        SitePkgResponse site = this.<Response<APIResponse<SitePkgResponse>>>next().body().getData();
        assertEquals(1, site.getVersion());
        // decodeConfig maps each config key to its fields; here locacc_scale has the value "1.5".
        assertEquals("1.5", site.decodeConfig().get("locacc_scale").get("value"));
        // a number or a boolean in a config reads as its text
        SitePkgResponse numbers = new Gson().fromJson("{\"config\":\"{\\\"wifi_rssi_filter\\\":{\\\"value\\\":-90},"
                + "\\\"engine\\\":{\\\"value\\\":true}}\"}", SitePkgResponse.class);
        assertEquals("-90", numbers.decodeConfig().get("wifi_rssi_filter").get("value"));
        assertEquals("true", numbers.decodeConfig().get("engine").get("value"));
        // The package's second map is named 2F.
        assertEquals("2F", site.getMaps().get(1).getName());
        File folder = new File(context.getFilesDir(), "two_floors");
        // The package was unzipped into filesDir/two_floors with its folder tree kept.
        assertTrue(new File(folder, "Constraint/outConstraints/F2/outline.txt").isFile());
        // The downloaded zip itself is removed after unzipping.
        assertFalse(new File(context.getFilesDir(), "two_floors.zip").exists());
        // The installed version is stored in the SDK's shared preferences under the venue id, with
        // -1 meaning no version is stored.
        assertEquals(1, context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE).getLong("two_floors", -1));

        // The unzipped folder loads as a site.
        Client.Configure(context, "two_floors");
        assertEquals(List.of("F1", "F2"), Settings.Site.allFloors);

        // the same version again: answered without a second download
        Files.delete(new File(folder, "info.json").toPath());
        awaitIdle(client);
        client.getSitePackageInfo("two_floors", callback());
        assertEquals(1, this.<Response<APIResponse<SitePkgResponse>>>next().body().getData().getVersion());
        assertFalse(new File(folder, "info.json").exists());
    }

    @Test
    public void anUnknownVenueFailsAndTheNextRequestGoesOut() throws Exception {
        GarnoriaApiClient client = new GarnoriaApiClient(context, "test-key");
        client.getSitePackageInfo("nowhere", callback());
        // The failure message given for an unknown venue.
        assertEquals("Request failed", this.<Throwable>next().getMessage());
        // A failed request also lets go of the busy flag, so the next request goes out.
        awaitIdle(client);
        client.getSitePackageInfo("two_floors", callback());
        assertTrue(next() instanceof Response);
    }

    @Test
    public void tracesAreListedAndDownloadedAsCsv() throws Exception {
        // Trace paths include the app's package name, and only this app's traces are listed.
        String app = context.getPackageName();
        write("survey/log/" + app + "/device-1/log_trace.gz", gzip("time,source\n1,WIFI\n"));
        write("survey/" + app + "/2501/01/250101120000_trace.csv", "time,source\n2,BLE\n".getBytes(StandardCharsets.UTF_8));
        // A file under another app's folder, which must not appear in the list.
        write("survey/other.app/2501/01/250101120000_other.csv", new byte[1]);
        GarnoriaApiClient client = new GarnoriaApiClient(context, "test-key");
        client.getTraces(app, 0, callback());
        TracesResponse traces = this.<Response<APIResponse<TracesResponse>>>next().body().getData();
        assertTrue(traces.getContent().stream().noneMatch(trace -> trace.getDlUrl().contains("other")));

        client.downloadTrace(dlUrl(traces, "log_trace.gz"), "gz", completion());
        // A .gz trace is unzipped into cacheDir as name plus ".csv", here gz.csv.
        assertEquals(new File(context.getCacheDir(), "gz.csv"), next());
        assertEquals("time,source\n1,WIFI\n", Files.readString(new File(context.getCacheDir(), "gz.csv").toPath()));
        // A .csv trace is saved with its content unchanged.
        client.downloadTrace(dlUrl(traces, "250101120000_trace.csv"), "csv", completion());
        assertEquals("time,source\n2,BLE\n", Files.readString(this.<File>next().toPath()));
    }

    @Test
    public void traceDownloadsThatFailReportTheirError() throws Exception {
        String app = context.getPackageName();
        // Data that is not gzip, stored under a .gz name.
        write("survey/" + app + "/2501/02/bad.gz", "not gzip".getBytes(StandardCharsets.UTF_8));
        // 16 zero bytes under .enc, which the server sends as application/octet-stream.
        write("survey/" + app + "/2501/02/sealed.enc", new byte[16]);
        DownloadManager downloads = new DownloadManager(context);
        // No such file exists on the server.
        downloads.downloadTraceFile(GarnoriaStandIn.SERVER.url("/survey/" + app + "/missing.csv"), "missing", completion());
        assertTrue(this.<IOException>next().getMessage().startsWith("Failed to download file"));
        downloads.downloadTraceFile(GarnoriaStandIn.SERVER.url("/survey/" + app + "/2501/02/bad.gz"), "bad", completion());
        assertEquals("Failed to unzip file", this.<IOException>next().getMessage());
        downloads.downloadTraceFile(GarnoriaStandIn.SERVER.url("/survey/" + app + "/2501/02/sealed.enc"), "sealed", completion());
        assertEquals("Unsupported content type: application/octet-stream", this.<IOException>next().getMessage());
    }

    @Test
    public void aSitePackageThatBreaksOffOrLeavesItsFolderIsRefused() throws Exception {
        DownloadManager downloads = new DownloadManager(context);
        // The header promises 1000 bytes, but only 2 are sent before the server hangs up, so the
        // short body fails the download.
        downloads.downloadFile(answerOnce("Content-Length: 1000", "PK".getBytes(StandardCharsets.US_ASCII)), "cut", completion());
        assertTrue(next() instanceof IOException);

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // An entry whose path climbs out of the target folder.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write(1);
        }
        downloads.downloadFile(answerOnce("Content-Length: " + zip.size(), zip.toByteArray()), "slip", completion());
        assertEquals("Failed to unzip file", this.<IOException>next().getMessage());
        // Nothing is written beside the target folder.
        assertFalse(new File(context.getFilesDir(), "escaped.txt").exists());
    }

    /** The client takes a site request once it has let go of the last one, just after its callback. */
    private static void awaitIdle(GarnoriaApiClient client) throws InterruptedException {
        // Spins until the client's site-request flag, read through getSitePkgBusy, is cleared.
        while (GarnoriaApiClient.getSitePkgBusy(client).get()) {
            Thread.sleep(10);
        }
    }

    private static String dlUrl(TracesResponse traces, String name) {
        // The first listed URL that ends in "/" plus name; get throws if none matches.
        return traces.getContent().stream().map(Trace::getDlUrl).filter(url -> url.endsWith("/" + name)).findFirst().get();
    }

    private static void write(String path, byte[] content) throws IOException {
        File file = new File(TRACES, path);
        // Creates the nested survey folders if they do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** A loopback server that answers one request with a 200, the header given and body, then hangs up. */
    private static String answerOnce(String header, byte[] body) throws IOException {
        // Port 0 picks a free port; the loopback address and a backlog of 1 keep the server to
        // this one local client.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = socket; Socket connection = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
                // Reads header lines up to the blank line that ends them.
                while (!request.readLine().isEmpty()) {
                    // the request's head
                }
                OutputStream out = connection.getOutputStream();
                // Status line, zip content type, the caller's header and a blank line, then the
                // body; closing the socket when the try block ends finishes the response.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/zip\r\n" + header + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } catch (IOException ignored) {
                // the client went away
            }
        }).start();
        // The URL is built from the bound address and port; the path is always /site.zip.
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/site.zip";
    }
}
