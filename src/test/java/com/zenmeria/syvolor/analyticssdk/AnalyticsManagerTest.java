/*
 * Checks AnalyticsManager under Robolectric on three points: that logged events reach the default
 * provider, that isAppActive follows the app's activities through their lifecycles, and that the
 * NTP-based clock follows the clock of a local responder set to a known offset.
 */
package com.zenmeria.syvolor.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.MainActivity;

import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.NtpResponder;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void setupThenLogEventReachesTheDefaultProviderAndTheForegroundFollowsTheActivities() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // setup runs after the activity is already resumed, yet isAppActive still reads true
        // below.
        AnalyticsManager.setup(activity.get());
        List<String> events = new ArrayList<>();
        // The provider is set after setup, and events still reach it.
        AnalyticsProvider.setDefaultAnalyticsProvider(new AnalyticsProvider() {
            @Override
            public void logEvent(String event, Map<String, Object> properties, int flag) {
                events.add(event + " " + properties + " " + flag);
            }
        });

        AnalyticsManager.logEvent("ALL_Launch", Collections.singletonMap("module", "SBNBeaconSDK"));
        // logEvent without a flag hands the provider a flag of 0.
        assertEquals(Collections.singletonList("ALL_Launch {module=SBNBeaconSDK} 0"), events);

        assertTrue(AnalyticsManager.isAppActive());
        activity.pause().stop();
        // Stopping the only activity makes the app inactive; starting and resuming it again makes
        // it active.
        assertFalse(AnalyticsManager.isAppActive());
        activity.start().resume();
        assertTrue(AnalyticsManager.isAppActive());
    }

    @Test
    public void setupAfterTheFirstScreenStartedKeepsTheAppActiveWhileASecondScreenOpensAndCloses() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AnalyticsManager.setup(first.get());
        first.pause();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The second screen started before the first one stops, so some activity stays started
        // throughout.
        first.stop();
        assertTrue(AnalyticsManager.isAppActive());
        second.pause();
        first.start().resume();
        // The first screen restarts before the second one stops, keeping the app active.
        second.stop();
        assertTrue(AnalyticsManager.isAppActive());
    }

    @Test
    public void theNtpTimeFollowsTheServersClock() throws Exception {
        // 3,600,000 ms puts the responder one hour ahead of the local clock.
        long offset = 3_600_000;
        try (NtpResponder server = new NtpResponder(offset)) {
            // Set before setup so that the manager queries this responder.
            System.setProperty("syvolor.ntp.server", server.getServer());
            AnalyticsManager.setup(Robolectric.buildActivity(MainActivity.class).setup().get());
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 20 ms, for up to five seconds, until the NTP time runs at least half the
            // offset ahead, which shows a sync has taken effect.
            while (AnalyticsManager.getNTPTimestampInMilliseconds() - System.currentTimeMillis() < offset / 2
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // Allows 1000 ms for the round trip and the gap between the two clock reads.
            assertEquals(offset, AnalyticsManager.getNTPTimestampInMilliseconds() - System.currentTimeMillis(), 1000);
        } finally {
            // Cleared so that later tests do not query the closed responder.
            System.clearProperty("syvolor.ntp.server");
        }
    }
}
