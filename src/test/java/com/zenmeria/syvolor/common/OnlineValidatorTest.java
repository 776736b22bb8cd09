/*
 * Tests OnlineValidator's licence check against a local LicenceServer and the OnlineValidator
 * shared preferences where the outcome is stored. A refusal is saved with a retry time one day
 * ahead. Until that time a fresh shared instance answers from the preferences without a request,
 * and within one process a second validate gives no answer or request at all. Setup sets the
 * licence URL property and then clears the shared instance, so each test starts as a new process
 * would.
 */
package com.zenmeria.syvolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenmeria.syvolor.analyticssdk.DataService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.LicenceServer;
import servers.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineValidatorTest {
    /**
     * One day in milliseconds, the expected gap to the stored retry time.
     */
    private static final long DAY = 86_400_000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("OnlineValidator", Context.MODE_PRIVATE);
    /**
     * Callbacks land here, so a test can wait on them with poll and a timeout.
     */
    private final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
    private LicenceServer server;

    @Before
    public void startTheLicenceHost() throws Exception {
        server = new LicenceServer();
        System.setProperty("syvolor.licence.url", server.url("/api/license/v1/license-validation"));
        newProcess();
    }

    @After
    public void stopTheLicenceHost() {
        System.clearProperty("syvolor.licence.url");
        server.close();
    }

    /** Drops the shared instance, as a new process would start without it. */
    private static void newProcess() throws Exception {
        Field instance = OnlineValidator.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private void validate() {
        // Validates with 0 and an empty analytics ref map, reporting into results.
        OnlineValidator.getSharedInstance(context).validate(0, new HashMap<>(), results::add);
    }

    @Test
    public void theLicenceIsRefusedForADayAndNotAskedAgainInTheProcess() throws Exception {
        long before = System.currentTimeMillis();
        OnlineValidator.getSharedInstance(context).validate(0, DataService.getSharedInstance(context).getAnalyticsRef(), results::add);
        // The answer from the local server comes back as false within 5 s.
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        // A timeout of 0 is enough, as the request has reached the server by the time the answer
        // is in.
        UploadServer.Received request = server.next(0);
        assertTrue(request.body.startsWith("{\"sdk_module\":\"location\","));
        assertEquals("", request.headers.getFirst("analytics-ref-id-hash"));
        assertFalse(prefs.getBoolean("location_license_valid", true));
        long retry = prefs.getLong("location_license_validity_timestamp", 0);
        // The retry time is now plus DAY, bounded by the clock read before the call and after it.
        assertTrue(retry >= before + DAY && retry <= System.currentTimeMillis() + DAY);

        validate();
        // In the same process a second validate yields neither a callback within 300 ms nor a
        // request.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        assertNull(server.next(0));
    }

    @Test
    public void aNewProcessAnswersFromThePrefsUntilTheRetryTimeThenAsksAgain() throws Exception {
        prefs.edit().putBoolean("location_license_valid", false)
                .putLong("location_license_validity_timestamp", System.currentTimeMillis() + 60_000).commit();
        validate();
        // poll without a timeout: the answer from the preferences is given before validate
        // returns.
        assertEquals(false, results.poll());
        assertNull(server.next(300));

        newProcess();
        // A retry time 1 ms in the past makes the new instance ask the server again.
        prefs.edit().putLong("location_license_validity_timestamp", System.currentTimeMillis() - 1).commit();
        validate();
        assertEquals(false, results.poll(5, TimeUnit.SECONDS));
        assertEquals("/api/license/v1/license-validation", server.next(0).path);
    }
}
