package com.zenmeria.syvolor.analyticssdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.util.Log;

import com.zenmeria.syvolor.analyticssdk.internal.ActivityLifecycleHandler;
import com.zenmeria.syvolor.analyticssdk.internal.NTPTime;
import com.zenmeria.syvolor.analyticssdk.providers.AnalyticsProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * The analytics SDK's entry point: setup keeps the application context, follows the app's
 * foreground state through its activities and takes the NTP time base; events go to the default
 * AnalyticsProvider.
 */
public class AnalyticsManager {

    private static Context context;
    private static volatile boolean appActive;
    private static volatile NTPTime ntpTime;

    /**
     * The application's activities are followed from the first call on; each call asks the NTP
     * server again, off the calling thread.
     */
    public static void setup(Context context) {
        Context application = context.getApplicationContext();
        if (application != AnalyticsManager.context) {
            AnalyticsManager.context = application;
            // setup runs from the app's screens, so the app counts as active until its activities
            // tell otherwise.
            appActive = true;
            ((Application) application).registerActivityLifecycleCallbacks(new ActivityLifecycleHandler(new ActivityLifecycleHandler.LifecycleListener() {
                public void onApplicationStarted() {
                    appActive = true;
                }

                public void onApplicationStopped() {
                    appActive = false;
                }

                public void onApplicationResumed() {
                }

                public void onApplicationPaused() {
                }
            }));
        }
        new Thread(AnalyticsManager::syncNTPTime).start();
    }

    /** Events logged before a default provider is set are dropped. */
    public static void logEvent(String eventName, Map<String, Object> properties) {
        AnalyticsProvider provider = AnalyticsProvider.defaultAnalyticsProvider();
        if (provider != null) {
            provider.logEvent(eventName, properties);
        }
    }

    /** True when the app was built debuggable. */
    public static boolean isDebug() {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isAppActive() {
        return appActive;
    }

    /** The NTP server, "host" or "host:port", from the system property syvolor.ntp.server. */
    public static String getNTPServer() {
        return System.getProperty("syvolor.ntp.server", "localhost");
    }

    /** The device clock until an NTP reply has come. */
    public static long getNTPTimestampInMilliseconds() {
        NTPTime time = ntpTime;
        return time == null ? System.currentTimeMillis() : time.nowInMilliseconds();
    }

    private static void syncNTPTime() {
        String[] server = getNTPServer().split(":");
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(5));
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(server[0]),
                    server.length > 1 ? Integer.parseInt(server[1]) : NtpV3Packet.NTP_PORT);
            ntpTime = new NTPTime(info.getMessage(), SystemClock.elapsedRealtime(), info.getReturnTime());
        } catch (IOException e) {
            Log.w("AnalyticsManager", "NTP time not synced: " + e);
        } finally {
            client.close();
        }
    }
}
