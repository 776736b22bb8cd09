/*
 * Analytics provider, reached through one lazily created shared instance. Its constructor
 * registers a callback for a client UUID on a ChannelAdapter, and its logEvent turns event
 * properties into string-valued TypedProperty entries. The UUID lands in clientUuid only after the
 * adapter's latch has been counted down and the callback has run, which may happen later on the
 * main thread, so getClientId can return null until then.
 */
package com.zenmeria.syvolor.analyticssdk.providers;

import tasks.ReadyRunnable;

import dispatch.EventSink;
import dispatch.UiThread;

import messaging.channel.ChannelAdapter;

import callback.Acceptor;

import event.TypedProperty;

import android.os.Handler;
import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.AnalyticsManager;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import core.SharedState;

public class AppCenterProvider extends AnalyticsProvider {

    private static AppCenterProvider sharedInstance;
    private UUID clientUuid;

    private AppCenterProvider() {
        SharedState state;
        // The SharedState singleton is created at most once under the class lock, so concurrent
        // constructors see the same instance.
        synchronized (SharedState.class) {
            if (SharedState.instance == null) {
                SharedState created = new SharedState(0);
                new ArrayList<>();
                SharedState.instance = created;
            }
            state = SharedState.instance;
        }
        ChannelAdapter result;
        synchronized (state) {
            result = new ChannelAdapter(2);
            synchronized (state) {
                synchronized (state) {}
            }
            result.complete();
        }
        // stores the delivered UUID as client id
        Acceptor acceptor = new Acceptor() {
            @Override
            public void accept(Object value) {
                // The delivered value must be a UUID, or the cast throws ClassCastException.
                clientUuid = (UUID) value;
            }
        };
        synchronized (result) {
            // The loop repeats only after an InterruptedException; both branches below end in
            // return.
            while (true) {
                boolean done;
                try {
                    // A zero timeout makes await a non-blocking check: it returns true if the
                    // latch count is already zero and false otherwise.
                    done = ((CountDownLatch) result.primary).await(0L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // retry until the latch state could be read
                    continue;
                }
                if (done) {
                    // deliver right away on the main thread, or post it there
                    ReadyRunnable deliver = new ReadyRunnable(result, acceptor);
                    Handler handler = UiThread.handler;
                    if (Thread.currentThread() == handler.getLooper().getThread()) {
                        deliver.run();
                    } else {
                        handler.post(deliver);
                    }
                } else {
                    // not done yet: queue the acceptor
                    if (result.secondary == null) {
                        // The pending list is created on first use, and the whole check-and-add
                        // runs under the adapter's lock.
                        result.secondary = new LinkedList<>();
                    }
                    ((LinkedList) result.secondary).add(acceptor);
                }
                return;
            }
        }
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * constructor is private, so this is the only way to get one.
     */
    public static AppCenterProvider getSharedInstance() {
        if (AppCenterProvider.sharedInstance == null) {
            AppCenterProvider.sharedInstance = new AppCenterProvider();
        }

        return AppCenterProvider.sharedInstance;
    }

    @Override
    public String getClientId() {
        // Returns null until the UUID callback has run.
        return this.clientUuid != null ? this.clientUuid.toString() : null;
    }

    @Override
    public String getClientIdName() {
        return "app_center_client_id";
    }

    @Override
    public void logEvent(String event, Map<String, Object> properties, int flag) {

        Map<String, String> stringProperties = new HashMap<String, String>();
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                // Null values stay null instead of becoming the text null; other values use
                // toString, so an Integer 5 becomes "5".
                String value = entry.getValue() == null ? null : entry.getValue().toString();
                stringProperties.put(entry.getKey(), value);
            }
        }

        if (AnalyticsManager.isDebug()){
            // Logged only in debug mode, as the key=value pairs of the converted map.
            Log.d("AppCenterProvider", "[AppCenterProvider]event:" + event + "\n\tParams:" + Arrays.toString(stringProperties.entrySet().toArray()));
        }

        Analytics analytics = Analytics.getInstance();
        // Sized to the map, so each converted entry becomes one TypedProperty with the same name
        // and value.
        ArrayList<TypedProperty> typedProperties = new ArrayList<>(stringProperties.size());
        for (Map.Entry<String, String> entry : stringProperties.entrySet()) {
            TypedProperty property = new TypedProperty();
            property.name = entry.getKey();
            property.value = entry.getValue();
            typedProperties.add(property);
        }
        synchronized (analytics) {
            EventSink sink;
            synchronized (EventSink.class) {
                // EventSink is created lazily and only once, guarded by its class lock.
                if (EventSink.instance == null) {
                    EventSink.instance = new EventSink();
                }
                sink = EventSink.instance;
            }
            synchronized (sink) {}
            synchronized (analytics) {
                synchronized (analytics) {
                    synchronized (analytics) {}
                }
            }
        }
    }
}
