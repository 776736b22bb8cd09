package app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Log;
import android.service.notification.StatusBarNotification;

import io.flutter.embedding.engine.LoopbackMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import messaging.channel.MethodCall;
import messaging.channel.StandardMethodCodec;

import servers.NtpResponder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): launches MainActivity under Robolectric and plays the Dart side.
 * Its arguments, one a line in the file that -Dstart.args names, are optionally "--notify N"
 * (N notifications posted first, standing for earlier pushes), then CHANNEL METHOD ARGUMENTS_JSON
 * triples. It prints each reply and each call the app sends to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("start.args");
        List<String> args = file == null ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        // the stand-in Meldelia server, in-process on loopback, with the settings pointed at it
        MeldeliaStandIn.start();
        // and the NTP stand-in that the analytics SDK asks for its time base
        NtpResponder ntp = new NtpResponder(0);
        System.setProperty("syvolor.ntp.server", ntp.getServer());
        // as an installed app, it has a signing certificate, whose fingerprint the licence checks send
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d0101010500")};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getName());
        logs = ShadowLog.getLogs().size();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notify = args.size() > 1 && args.get(0).equals("--notify");
        int next = 0;
        if (notify) {
            for (int id = 1; id <= Integer.parseInt(args.get(1)); id++) {
                notifications.notify(id, new Notification.Builder(activity, "push")
                        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("notification " + id).build());
            }
            printNotifications(notifications);
            next = 2;
        }
        DartSide dart = new DartSide(activity);
        LoopbackMessenger messenger = activity.getFlutterEngine().getMessenger();
        int printed = 0;
        for (; next + 1 < args.size(); next += 3) {
            String json = next + 2 < args.size() ? args.get(next + 2) : "null";
            Object arguments = toJava(new JSONTokener(json).nextValue());
            DartSide.Reply reply = dart.call(args.get(next), args.get(next + 1), arguments);
            shadowOf(Looper.getMainLooper()).idle();
            printLogs();
            System.out.println("reply " + args.get(next) + " " + args.get(next + 1) + ": " + reply);
            // a second for the replies of the servers that the call reached
            for (int wait = 0; wait < 50; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                printLogs();
            }
            for (; printed < messenger.sent.size(); printed++) {
                LoopbackMessenger.Message message = messenger.sent.get(printed);
                MethodCall call = StandardMethodCodec.INSTANCE.decodeMethodCall(message.message.duplicate());
                System.out.println("to Dart " + message.channel + " " + call.method + ": " + call.arguments);
            }
            if (notify) {
                printNotifications(notifications);
            }
        }
    }

    private int logs;

    /** The app's warnings and errors as they are logged, e.g. a refused licence. */
    private void printLogs() {
        List<ShadowLog.LogItem> all = ShadowLog.getLogs();
        for (; logs < all.size(); logs++) {
            ShadowLog.LogItem item = all.get(logs);
            if (item.type >= Log.WARN) {
                System.out.println("log " + item.tag + ": " + item.msg);
            }
        }
    }

    private static void printNotifications(NotificationManager notifications) {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            ids.add(posted.getId());
        }
        System.out.println("notifications posted: " + ids);
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
