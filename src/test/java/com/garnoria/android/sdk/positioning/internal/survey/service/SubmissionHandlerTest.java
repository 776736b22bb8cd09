package com.garnoria.android.sdk.positioning.internal.survey.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.garnoria.android.sdk.positioning.internal.survey.listener.ProgressListener;
import com.garnoria.android.sdk.positioning.internal.survey.util.DeviceStatusUtils;
import com.garnoria.android.sdk.positioning.internal.survey.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubmissionHandlerTest {
    private static final File TRACES = GarnoriaStandIn.TRACES;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the completion tag and the success flag joined by one space; the tests split
     * on that space or match its suffix.
     */
    private final BlockingQueue<String> completed = new LinkedBlockingQueue<>();
    private final BlockingQueue<Float> progress = new LinkedBlockingQueue<>();

    private SubmissionHandler handler() {
        SubmissionHandler handler = new SubmissionHandler(context, "test-key");
        handler.setListener(new ProgressListener() {
            @Override
            public void onProgressChanged(String tag, float now, float total) {
                // Stored as a fraction, so a report of 512 of 1024 becomes 0.5, and a finished
                // upload must end at 1.
                progress.add(now / total);
            }

            @Override
            public void onCompleted(String tag, boolean isSuccess) {
                completed.add(tag + " " + isSuccess);
            }
        });
        return handler;
    }

    @Test
    public void aTraceIsCompressedEncryptedSignedUploadedAndDeleted() throws Exception {
        File trace = new File(context.getCacheDir(), "tracelog/250101120000_session1.csv");
        trace.getParentFile().mkdirs();
        // The name's leading digits pick the storage folders: 250101120000 gives 2501/01 in the
        // expected path below.
        Files.writeString(trace.toPath(), "time,source\n1,WIFI\n");
        handler().startWork(List.of(trace));

        // Waits up to ten seconds; a missing callback leaves null, and the split then throws,
        // failing the test.
        String[] result = completed.poll(10, TimeUnit.SECONDS).split(" ");
        assertEquals("true", result[1]);
        // Reduces the queue to the last reported fraction, which must be exactly 1.
        assertEquals(1f, (float) progress.stream().reduce((first, last) -> last).get(), 0);
        File stored = new File(TRACES, "survey/" + context.getPackageName() + "/2501/01/250101120000_session1.csv.gz.enc");
        // A 16-character key and a 16-character iv give 16 bytes each, as AES-128 in CBC mode
        // needs.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(GarnoriaStandIn.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(GarnoriaStandIn.IV.getBytes(StandardCharsets.UTF_8)));
        // Decrypting first and gunzipping second undoes the handler's compress-then-encrypt order;
        // the content must match the written CSV byte for byte.
        try (InputStream in = new GZIPInputStream(new CipherInputStream(new FileInputStream(stored), cipher))) {
            assertEquals("time,source\n1,WIFI\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The completion tag is read as a path: both the source trace and that file must be gone
        // once the upload ends.
        assertTrue(waitFor(() -> !trace.exists() && !new File(result[0]).exists()));
    }

    @Test
    public void filesThatCannotGoOutAreReportedFailedAndKept() throws Exception {
        File missing = new File(context.getCacheDir(), "tracelog/250101120000_gone.csv");
        handler().startWork(new File[]{missing});
        // Polls without waiting, so the failure for a file that does not exist must be reported
        // before startWork returns.
        assertEquals(missing.getPath() + " false", completed.poll());

        // no upload code configured
        File trace = new File(context.getCacheDir(), "250101120000_kept.csv");
        Files.writeString(trace.toPath(), "time\n");
        // Only this call runs without the upload code; the finally puts it back so later tests in
        // the same JVM still have it.
        System.clearProperty("garnoria.code");
        try {
            handler().startWork(new File[]{trace});
        } finally {
            System.setProperty("garnoria.code", GarnoriaStandIn.KEY + GarnoriaStandIn.IV);
        }
        assertTrue(completed.poll().endsWith(" false"));
        // A failed send must not delete the source file.
        assertTrue(trace.exists());

        // a folder, which cannot be compressed
        File folder = new File(context.getCacheDir(), "tracelog/250101120000_folder.csv");
        folder.mkdirs();
        handler().startWork(new File[]{folder});
        // Unlike the two cases above, this one may report asynchronously, so it waits up to ten
        // seconds.
        assertEquals(folder.getPath() + " false", completed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void theCrashReportServiceSendsTheLogAndCrashFiles() throws Exception {
        Intent submit = new Intent(CrashReportService.ACTION_SUBMIT_LOG).setPackage(context.getPackageName());
        // Fails unless the manifest declares a service in this package that resolves the submit
        // action.
        assertNotNull(context.getPackageManager().resolveService(submit, 0));
        context.getSharedPreferences("com.garnoria.android.sdk.positioning", Context.MODE_PRIVATE).edit()
                .putString("com.garnoria.sdk.apiKey", "test-key").commit();
        Logger.init(context);
        Logger.d("SubmissionHandlerTest", "a line of the process log");
        // Calls the process's default uncaught-exception handler directly, without throwing; the
        // crash_ listing that follows relies on it having written a crash file.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crashed"));
        List<String> crashes = Logger.listLocalLogFiles("crash_");
        List<String> logs = Logger.listLocalLogFiles("log_");

        // The device id forms the last folder of both expected upload paths.
        String device = "/" + context.getPackageName() + "/" + DeviceStatusUtils.getDeviceId(context) + "/";
        // restarted by the system with no intent: nothing to send
        Robolectric.buildService(CrashReportService.class).create().get().onStartCommand(null, 0, 1);
        Robolectric.buildService(CrashReportService.class, submit).create().startCommand(0, 1);
        File crash = new File(TRACES, "survey/crash" + device + new File(crashes.get(0)).getName() + ".gz");
        File log = new File(TRACES, "survey/log" + device + new File(logs.get(0)).getName() + ".gz");
        // The crash file must be removed after sending; the log file only has to arrive.
        assertTrue(waitFor(() -> crash.isFile() && log.isFile() && !new File(crashes.get(0)).exists()));
    }

    /**
     * Checks up to 100 times at 100 ms intervals, about ten seconds, then returns one final check,
     * so a condition met during the last sleep still counts.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
