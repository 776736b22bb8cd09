/*
 * Acts as a ShareService holding a CacheStore and a Context, and at construction creates a
 * TaskHandler, given 4 and this instance, plus a new a0_2 buffer.
 */
package app.share;

import android.content.Context;

import cache.CacheStore;

import handlers.TaskHandler;

import u9.a0_2;

public final class PendingTask implements ShareService {
    public final CacheStore cache;
    public final Context context;
    public final TaskHandler handler;
    public final a0_2 buffer;

    public PendingTask(CacheStore cache, Context context) {
        k9.h_2.f(context, "context");
        this.cache = cache;
        this.context = context;
        this.handler = new TaskHandler(4, this);
        this.buffer = new a0_2();
    }
}
