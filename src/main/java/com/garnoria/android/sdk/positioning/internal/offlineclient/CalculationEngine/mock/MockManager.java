package com.garnoria.android.sdk.positioning.internal.offlineclient.CalculationEngine.mock;

import android.location.Location;
import android.os.Build;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps at most one mock thread per Source name. The single mocking flag is shared, so stopping
 * even one source clears it for all of them.
 */
public class MockManager {
    // Mock threads keyed by the source's enum name
    private final Map<String, Thread> threadsByName = Collections.synchronizedMap(new HashMap<>());
    protected AtomicBoolean mocking = new AtomicBoolean(false);

    /** Whether a fix comes from a mock provider: isMock from API 31, isFromMockProvider below it. */
    public static boolean isMock(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    public void stopMock() {
        mocking.set(false);
        synchronized (threadsByName) {
            for (String key : threadsByName.keySet()) {
                Thread thread = threadsByName.get(key);
                if (thread != null) {
                    thread.interrupt();
                }
            }
            threadsByName.clear();
        }
    }

    public void stopMock(TraceLogger.Source threadName) {
        stopMock(new TraceLogger.Source[]{threadName});
    }

    /**
     * Only entries whose thread is non-null are interrupted and removed. Other entries stay in the
     * map.
     */
    public void stopMock(TraceLogger.Source... threadName) {
        mocking.set(false);
        for (TraceLogger.Source name : threadName) {
            if (this.threadsByName.containsKey(name.name())) {
                Thread thread = this.threadsByName.get(name.name());
                if (thread != null) {
                    thread.interrupt();
                    this.threadsByName.remove(name.name());
                }
            }
        }
    }

    /**
     * Sets mocking to true even when this source already has a thread. A second start for a
     * running source starts nothing and ignores the new runnable; one whose thread has ended starts
     * a new one.
     */
    public void startMock(TraceLogger.Source threadName, Runnable runnable) {
        this.mocking.set(true);
        Thread running = this.threadsByName.get(threadName.name());
        if (running == null || !running.isAlive()) {
            Thread thread = new Thread(runnable);
            this.threadsByName.put(threadName.name(), thread);
            thread.start();
        }
    }
}
