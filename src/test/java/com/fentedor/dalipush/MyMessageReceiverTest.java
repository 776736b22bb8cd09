/*
 * Tests for MyMessageReceiver under Robolectric: each test launches MainActivity, wraps it in a
 * DartSide, and broadcasts push intents to the app's own package. Each test then checks the maps
 * that reach the "dalipush/events" sink and the badge-count broadcasts. It also checks the calls
 * that invokeMethod sends on the "dalipush" channel. The receiver's counter is static, so it is
 * set to 0 before each test. Every push is followed by idling the main looper so that its effects
 * can be checked at once.
 */
package com.fentedor.dalipush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.DartSide;
import app.MainActivity;

import com.alibaba.sdk.android.push.MessageReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyMessageReceiverTest {
    /**
     * Action of the badge broadcasts the receiver sends; the first test picks its sent intents out
     * by this action.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void launch() {
        // The counter is static and outlives a test, so without this reset the expected badge
        // values would depend on which test ran first.
        MyMessageReceiver.setCounter(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity must be fully set up first; dart is then used to make channel calls and
        // read back the events and channel calls the app sent.
        dart = new DartSide(activity);
        // a launcher that shows badge counts
        ComponentName launcher = new ComponentName("launcher", "launcher.BadgeReceiver");
        // The receiver has to be in the package manager before an intent filter can be added for
        // it, so these two calls keep this order.
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
    }

    private void push(Intent intent) {
        // setPackage keeps the broadcast to this app's receivers, and idling the main looper runs
        // onReceive and the event delivery before the caller asserts anything.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent notification(String action) {
        return new Intent(action).putExtra("title", "Sale").putExtra("summary", "Today only").putExtra("extras", "{\"page\":\"shop\"}");
    }

    /**
     * Takes alternating keys and values, e.g. map("page", "shop") gives {page=shop}; each key must
     * be a String, and an odd count fails on the last key's missing value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void eachPushReachesTheEventSinkAsItsMapAndCountsOnTheLauncherBadge() {
        // Listening must succeed before the pushes, or the events would reach no sink, as the end
        // of this test shows.
        assertEquals("success", dart.call("dalipush/events", "listen", null).outcome);
        push(new Intent(MessageReceiver.ACTION_MESSAGE).putExtra("messageId", "m1").putExtra("title", "Hi").putExtra("content", "Body"));
        push(notification(MessageReceiver.ACTION_NOTIFICATION));
        push(notification(MessageReceiver.ACTION_NOTIFICATION_OPENED));
        push(notification(MessageReceiver.ACTION_NOTIFICATION_CLICKED_WITH_NO_ACTION));
        push(new Intent(MessageReceiver.ACTION_NOTIFICATION_REMOVED).putExtra("messageId", "m1"));
        push(notification(MessageReceiver.ACTION_NOTIFICATION_RECEIVED_IN_APP).putExtra("openType", 2)
                .putExtra("openActivity", "app.MainActivity").putExtra("openUrl", "https://example.org/"));

        // The JSON string sent as "extras" comes back parsed into this map for a plain
        // notification and an in-app one, while opened and clicked events keep it as the raw
        // string.
        Map<String, Object> extras = map("page", "shop");
        Map<String, Object> opened = map("body", "Today only", "title", "Sale", "extras", "{\"page\":\"shop\"}",
                "type", "notification", "actionIdentifier", "opened");
        List<Object> events = new ArrayList<>();
        for (DartSide.Reply event : dart.events("dalipush/events")) {
            assertEquals("success", event.outcome);
            events.add(event.value);
        }
        // Events arrive in push order; summary is keyed "body" except in the in-app event, where
        // it is "content", and openType, sent as the int 2, comes back as the string "2".
        assertEquals(List.of(
                map("messageId", "m1", "body", "Body", "title", "Hi", "type", "message"),
                map("body", "Today only", "title", "Sale", "extras", extras, "type", "notification"),
                opened,
                opened,
                map("messageId", "m1", "type", "notification", "actionIdentifier", "removed"),
                map("content", "Today only", "title", "Sale", "openType", "2", "openActivity", "app.MainActivity",
                        "openUrl", "https://example.org/", "extras", extras, "type", "notification")), events);

        // Badge values in the order they were broadcast; -100 would mark a badge intent without
        // the badge_count extra.
        List<Integer> badges = new ArrayList<>();
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals(BADGE)) {
                badges.add(sent.getIntExtra("badge_count", -100));
            }
        }
        // Six pushes give six badge broadcasts, and the count left after them is 0, since the
        // single notification pushed below brings it to exactly 1.
        assertEquals(List.of(1, 2, 1, 0, -1, 0), badges);

        // once Dart stops listening, pushes still count but reach no sink
        assertEquals("success", dart.call("dalipush/events", "cancel", null).outcome);
        push(notification(MessageReceiver.ACTION_NOTIFICATION));
        // Still the six events from before cancel: the seventh push updated the counter but sent
        // nothing to Dart.
        assertEquals(6, dart.events("dalipush/events").size());
        assertEquals(1, MyMessageReceiver.getCounter());
    }

    @Test
    public void theCounterClampsNegativesAndInvokeMethodReachesDartOnlyWithApplicationAndChannel() {
        // A removal at zero leaves the counter at 0 rather than -1.
        push(new Intent(MessageReceiver.ACTION_NOTIFICATION_REMOVED).putExtra("messageId", "m1"));
        assertEquals(0, MyMessageReceiver.getCounter());
        MyMessageReceiver.setCounter(-3);
        push(new Intent(MessageReceiver.ACTION_MESSAGE).putExtra("messageId", "m2"));
        // From -3, one message gives 1 rather than -2, so a negative count is taken as zero before
        // the increment.
        assertEquals(1, MyMessageReceiver.getCounter());

        MyMessageReceiver receiver = new MyMessageReceiver();
        DartSide.Reply reply = new DartSide.Reply();
        // The call is forwarded on the "dalipush" channel with its method and arguments unchanged,
        // and the reply's outcome is whatever the Dart side answers.
        receiver.invokeMethod("onBadge", Collections.singletonMap("count", 1), reply);
        assertEquals("notImplemented", reply.outcome);
        assertEquals("onBadge", dart.sent("dalipush").get(0).method);
        assertEquals(Collections.singletonMap("count", 1), dart.sent("dalipush").get(0).arguments);

        // With no application set, the call sends nothing; the application is restored before the
        // activity is destroyed, so the second call tests only the missing channel.
        MyMessageReceiver.sApplication = null;
        receiver.invokeMethod("onBadge", null);
        MyMessageReceiver.sApplication = activity.getApplication();
        controller.destroy();
        receiver.invokeMethod("onBadge", null);
        // Only the first "onBadge" call reached Dart.
        assertEquals(1, dart.sent("dalipush").size());
    }
}
