/*
 * Checks, from the Dart side, how the notification_bridge channel's removeBadge cancels the app's
 * notifications, and how the channel answers an id that is not a number and a method it does not
 * handle. Each test gets a newly launched MainActivity with notifications 1 and 2 already posted,
 * so every count below starts from two.
 */
package app.notification;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import app.DartSide;
import app.MainActivity;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgePluginTest {
    private MainActivity activity;
    private NotificationManager notifications;
    private DartSide dart;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids 1 and 2 on the "push" channel are the ones the removeBadge calls below name or leave
        // alone.
        for (int id = 1; id <= 2; id++) {
            notifications.notify(id, new Notification.Builder(activity, "push")
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("n" + id).build());
        }
    }

    @Test
    public void removeBadgeCancelsTheGivenNotificationThenAll() {
        // The id arrives as the string "1" and is matched to the notification posted with int id
        // 1, so exactly one remains and it is id 2.
        DartSide.Reply reply = dart.call("notification_bridge", "removeBadge", Collections.singletonMap("notificationId", "1"));
        assertEquals("success", reply.outcome);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(2, notifications.getActiveNotifications()[0].getId());

        // With no arguments, no id is named, and the test expects every remaining notification to
        // be cancelled.
        reply = dart.call("notification_bridge", "removeBadge", null);
        assertEquals("success", reply.outcome);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void aNonNumericIdIsAnErrorReplyAndAnUnknownMethodIsNotImplemented() {
        // "one" is not a number: the reply is an error whose code is also "error", and both
        // notifications stay posted.
        DartSide.Reply reply = dart.call("notification_bridge", "removeBadge", Collections.singletonMap("notificationId", "one"));
        assertEquals("error", reply.outcome);
        assertEquals("error", reply.code);
        assertEquals(2, notifications.getActiveNotifications().length);

        // setBadge has no handler on this channel, so Dart gets notImplemented rather than an
        // error.
        assertEquals("notImplemented", dart.call("notification_bridge", "setBadge", null).outcome);
    }
}
