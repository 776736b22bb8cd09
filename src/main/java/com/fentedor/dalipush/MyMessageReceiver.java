/*
 * Receives Alibaba Cloud push callbacks and turns each message or notification event into a flat
 * map tagged with a "type". It sends that map to the Flutter side through the plugin's event sink.
 * It also keeps a static unread counter that drives the launcher badge: arrivals increment it,
 * while opens, no-action clicks and removals decrement it, and then the raw value is applied
 * through ShortcutBadger. Nothing is sent outward until the static sApplication is set, and the
 * constructor records the latest receiver in instance so other code can call invokeMethod on it.
 */
package com.fentedor.dalipush;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import messaging.channel.MethodChannel;
import messaging.channel.MethodResult;

public class MyMessageReceiver extends MessageReceiver {
    // 消息接收部分的LOG_TAG
    public static final String TAG = "AliyunPush";
    /**
     * Overwritten by every constructor call, so it points at the most recently created receiver,
     * not necessarily the one handling the current callback.
     */
    public static MyMessageReceiver instance;
    private final String ALIYUN_PUSH_TYPE_MESSAGE = "message";
    private final String ALIYUN_PUSH_TYPE_NOTIFICATION = "notification";
    /**
     * Static, so the count is shared by every receiver instance; it can drop below zero when more
     * notifications are opened or removed than arrived during this process.
     */
    private static int mCounter = 0;

    /**
     * Acts as the gate for all outward traffic: while it is null, sendEvent and invokeMethod do
     * nothing, and it is also the context handed to ShortcutBadger.
     */
    public static Application sApplication;

    public MyMessageReceiver() {
        instance = this;
    }

    /**
     * Reports a negative counter as 0, e.g. a counter of -2 after two opens with no arrivals reads
     * as 0.
     */
    public static int getCounter() {
        return mCounter < 0 ? 0 : mCounter;
    }

    /**
     * Clamps negative input to 0, so setCounter(-5) stores 0.
     */
    public static void setCounter(int count) {
        mCounter = count < 0 ? 0 : count;
    }

    @UiThread
    private void sendEvent(Map map) {
        if (sApplication != null) {
            EventChannel.EventSink sink = DalipushPlugin.getInstance().getEventSink();
            if (sink != null) {
                sink.success(map);
            }
        }
    }

    @UiThread
    public void invokeMethod(@NonNull String method, @Nullable Object arguments) {
        invokeMethod(method, arguments, null);
    }

    @UiThread
    public void invokeMethod(String method, @Nullable Object arguments, @Nullable MethodResult result) {
        if (sApplication != null) {
            MethodChannel channel = DalipushPlugin.getInstance().getMethodChannel();
            if (channel != null) {
                channel.invokeMethod(method, arguments, result);
            }
        }
    }

    /**
     * Any exception from the badge library is swallowed, so a launcher without badge support, or a
     * null sApplication, never breaks the receive path.
     */
    public void setBadgeNumber(int count) {
        try {
            ShortcutBadger.applyCount(sApplication, count);
        } catch (Exception e) {
        }
    }

    @Override
    public void onMessage(Context context, CPushMessage message) {
        super.onMessage(context, message);
        // Raw messages carry an id but no extras, and are the only events tagged "message".
        Map<String, String> res = new HashMap<>();
        res.put("messageId", message.getMessageId());
        res.put("body", message.getContent());
        res.put("title", message.getTitle());
        res.put("type", ALIYUN_PUSH_TYPE_MESSAGE);
        sendEvent(res);
        mCounter++;
        Log.d("AliyunPush", "onMessage: " + mCounter);
        setBadgeNumber(mCounter);
    }

    @Override
    public void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        super.onNotification(context, title, summary, extraMap);
        Map<String, Object> res = new HashMap<>();
        res.put("body", summary);
        res.put("title", title);
        // Extras are copied into a nested map here, whereas the open and click callbacks receive
        // extras as a single string and pass it through as is.
        Map<String, String> extras = new HashMap<>();
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {
            extras.put(entry.getKey(), entry.getValue());
        }
        res.put("extras", extras);
        res.put("type", ALIYUN_PUSH_TYPE_NOTIFICATION);
        sendEvent(res);
        mCounter++;
        Log.d("AliyunPush", "onNotification: " + mCounter);
        setBadgeNumber(mCounter);
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        super.onNotificationOpened(context, title, summary, extraMap);
        Map<String, String> res = new HashMap<>();
        res.put("body", summary);
        res.put("title", title);
        res.put("extras", extraMap);
        res.put("type", ALIYUN_PUSH_TYPE_NOTIFICATION);
        res.put("actionIdentifier", "opened");
        sendEvent(res);
        // An open undoes one arrival, e.g. a counter of 3 becomes 2 and the badge shows 2.
        mCounter--;
        Log.d("AliyunPush", "onNotificationOpened: " + mCounter);
        setBadgeNumber(mCounter);
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        super.onNotificationClickedWithNoAction(context, title, summary, extraMap);
        // Builds the same event as onNotificationOpened, including actionIdentifier "opened", so
        // listeners cannot tell a no-action click from a normal open.
        Map<String, String> res = new HashMap<>();
        res.put("body", summary);
        res.put("title", title);
        res.put("extras", extraMap);
        res.put("type", ALIYUN_PUSH_TYPE_NOTIFICATION);
        res.put("actionIdentifier", "opened");
        sendEvent(res);
        mCounter--;
        Log.d("AliyunPush", "onNotificationClickedWithNoAction: " + mCounter);
        setBadgeNumber(mCounter);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        super.onNotificationRemoved(context, messageId);
        // Only the message id is known on removal, so the event has no title, body or extras.
        Map<String, String> res = new HashMap<>();
        res.put("messageId", messageId);
        res.put("type", ALIYUN_PUSH_TYPE_NOTIFICATION);
        res.put("actionIdentifier", "removed");
        sendEvent(res);
        mCounter--;
        Log.d("AliyunPush", "onNotificationRemoved: " + mCounter);
        setBadgeNumber(mCounter);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        super.onNotificationReceivedInApp(context, title, summary, extraMap, openType, openActivity, openUrl);
        Map<String, Object> res = new HashMap<>();
        // The text is sent under "content" rather than "body", unlike the other notification
        // events, and openType is converted to a string, e.g. 1 becomes "1".
        res.put("content", summary);
        res.put("title", title);
        res.put("openType", String.valueOf(openType));
        res.put("openActivity", openActivity);
        res.put("openUrl", openUrl);
        Map<String, String> extras = new HashMap<>();
        for (Map.Entry<String, String> entry : extraMap.entrySet()) {
            extras.put(entry.getKey(), entry.getValue());
        }
        res.put("extras", extras);
        res.put("type", ALIYUN_PUSH_TYPE_NOTIFICATION);
        sendEvent(res);
        // Counts as an arrival just like a notification shown by the system.
        mCounter++;
        Log.d("AliyunPush", "onNotificationReceivedInApp: " + mCounter);
        setBadgeNumber(mCounter);

    }

}
