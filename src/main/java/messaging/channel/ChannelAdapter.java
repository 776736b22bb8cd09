package messaging.channel;

import B.Y_2;
import B.t0_2;

import C3.T_2;

import I.b0_2;
import I.h0_2;
import I.u0_2;

import I8.i0_2;

import K3.E_2;

import N.B0_2;
import N.C0_2;
import N.H0_2;
import N.I_2;
import N.K0_2;
import N.N0_2;
import N.N_2;
import N.f0_2;
import N.g0_2;
import N.o0_2;
import N.p0_2;

import O1.J_2;

import U9.C_2;
import U9.D_2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowInsetsController;

import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedOutputSizeQuirk;
import androidx.lifecycle.B_2;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Each instance plays one role, chosen by kind, and primary and secondary hold different types for
 * each role. Every method casts them to the types its own kind stored. Calling a method meant for
 * another kind throws ClassCastException.
 */
public class ChannelAdapter implements MessageTask, l5.c_2, D_2, T_2, R.c_2, g0_2, p0_2 {
    public static F8.a shared;

    /* Selects which role this instance plays. */
    public final int kind;

    public Object primary;

    public Object secondary;

    /**
     * The first argument goes to secondary and the second to primary. This is the reverse of the
     * four-argument form. MethodChannel passes (0, channel, handler), which is the layout
     * handleMethodCall expects.
     */
    public ChannelAdapter(int kind, Object first, Object second) {
        this.kind = kind;
        this.secondary = first;
        this.primary = second;
    }

    /**
     * A code of zero is success and passes result.a on. Any other code is passed on as the
     * failure. Both outcomes go through the executor rather than calling the callback directly.
     */
    public void dispatchResult(I0.f_2 result) {
        int code = result.b;
        I0.l_2 executor = (I0.l_2) this.secondary;
        C6.c_2 callback = (C6.c_2) this.primary;
        if (code == 0) {
            executor.execute(new R.l_2(4, callback, result.a));
        } else {
            executor.execute(new F4.t_2(code, 1, callback));
        }
    }

    /**
     * A null image passes through unchanged. The pending request in secondary tags only the next
     * wrapped image. Later images get the default H0_2.b tag bundle.
     */
    public u0_2 wrapImage(h0_2 image) {
        if (image == null) {
            return null;
        }
        H0_2 tagBundle;
        if ((M.m_2) this.secondary == null) {
            tagBundle = H0_2.b;
        } else {
            M.m_2 request = (M.m_2) this.secondary;
            // Only the first element of request.j is used. An empty list throws
            // IndexOutOfBoundsException.
            Pair pair = new Pair<>(request.i, request.j.get(0));
            ArrayMap map = new ArrayMap<>();
            map.put((String) pair.first, pair.second);
            tagBundle = new H0_2(map);
        }
        // Cleared so the request's tag is attached to one image only.
        this.secondary = null;
        return new u0_2(image, new Size(image.getWidth(), image.getHeight()), new S.c_2(new b0.i_2(null, tagBundle, image.r().a())));
    }

    /**
     * Unlike the three-argument form, first goes to primary and second to secondary.
     */
    public ChannelAdapter(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.primary = first;
        this.secondary = second;
    }

    public ChannelAdapter(m1.m_2 source, F4.l_2 listener, int flags) {
        this.kind = 6;
        this.secondary = source;
        this.primary = listener;
    }

    /**
     * Records the package that owns a fixed resource id, so getStringResource looks names up in
     * that package.
     */
    public ChannelAdapter(Context context) {
        this.kind = 11;
        G4.z_2.h(context);
        Resources resources = context.getResources();
        this.primary = resources;
        this.secondary = resources.getResourcePackageName(2131820628);
    }

    /**
     * Both maps are copied under their own locks, and completion runs on the copies outside the
     * locks. A completion callback can then remove its entry (see onComplete) without changing a
     * map that is being iterated. Without force, only entries whose value is true are completed.
     */
    public void completeAll(boolean force, Status status) {
        HashMap pendingResults;
        HashMap pendingTasks;
        synchronized (((Map) this.primary)) {
            pendingResults = new HashMap((Map) this.primary);
        }
        synchronized (((Map) this.secondary)) {
            pendingTasks = new HashMap((Map) this.secondary);
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingResults.entrySet()) {
            if (force || ((Boolean) entry.getValue()).booleanValue()) {
                ((BasePendingResult) entry.getKey()).w(status);
            }
        }
        for (Map.Entry taskEntry : (Set<Map.Entry>) pendingTasks.entrySet()) {
            if (force || ((Boolean) taskEntry.getValue()).booleanValue()) {
                ((l5.i_2) taskEntry.getKey()).b(new E4.d_2(status));
            }
        }
    }

    /**
     * Kind 5 uses synchronized weak maps, so an entry disappears once its key is otherwise
     * unreachable. Kind 27 leaves both fields null. Any unlisted kind gets a latch of count one
     * and a null secondary, and awaitAndDispatch relies on that.
     */
    public ChannelAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5:
                this.primary = Collections.synchronizedMap(new WeakHashMap());
                this.secondary = Collections.synchronizedMap(new WeakHashMap());
                break;
            case 9:
                this.primary = new ArrayList();
                this.secondary = new ArrayList();
                break;
            case 12:
                D4.e_2 instance = D4.e_2.d;
                this.primary = new SparseIntArray();
                this.secondary = instance;
                break;
            case 26:
                this.primary = new ReentrantLock();
                this.secondary = new LinkedHashMap();
                break;
            case 27:
                break;
            case 28:
                this.primary = new B_2();
                this.secondary = new HashMap();
                break;
            default:
                this.primary = new CountDownLatch(1);
                break;
        }
    }

    public ChannelAdapter(String value, W7.D_2 source, G5.e_2 extra) {
        this.kind = 1;
        this.secondary = value;
        this.primary = source;
    }

    /**
     * Installs a back-reference from the callback to this adapter.
     */
    public ChannelAdapter(F8.b owner, C6.c_2 callback) {
        this.kind = 8;
        this.primary = owner;
        this.secondary = callback;
        callback.b = new C6.c_2(15, this);
    }

    @Override
    public R5.d_2 g() {
        return j7.q_2.l(new K3.s_2(4, this));
    }

    /**
     * A zero timeout makes await a non-blocking check. Interrupts are swallowed and the check is
     * retried. Under this lock, only the first call finds the latch closed, opens it and
     * dispatches, so the task runs at most once. It runs inline on the handler's looper thread and
     * is posted from any other thread.
     */
    public void awaitAndDispatch() {
        boolean released;
        synchronized (this) {
            while (true) {
                try {
                    released = ((CountDownLatch) this.primary).await(0L, TimeUnit.MILLISECONDS);
                    break;
                } catch (InterruptedException ignored) {
                }
            }
            if (!released) {
                ((CountDownLatch) this.primary).countDown();
                // With no list set, the latch is still opened but nothing is dispatched.
                if (((LinkedList) this.secondary) != null) {
                    A2.k_2 task = new A2.k_2(5, this);
                    Handler handler = D7.a.a;
                    if (Thread.currentThread() == handler.getLooper().getThread()) {
                        task.run();
                    } else {
                        handler.post(task);
                    }
                }
            }
        }
    }

    /**
     * Keys not already present are ignored. The e and f flags are carried over, so a config update
     * does not change attached or active state.
     */
    public void updateUseCase(String key, C0_2 config, N0_2 useCaseConfig, N.m_2 spec, List list) {
        if (((LinkedHashMap) this.secondary).containsKey(key)) {
            K0_2 updated = new K0_2(config, useCaseConfig, spec, list);
            K0_2 existing = (K0_2) ((LinkedHashMap) this.secondary).get(key);
            updated.e = existing.e;
            updated.f = existing.f;
            ((LinkedHashMap) this.secondary).put(key, updated);
        }
    }

    public ChannelAdapter(WindowInsetsController windowInsetsController, y7.a listener) {
        this.kind = 20;
        this.primary = windowInsetsController;
    }

    /**
     * Stored as "name=value". A null value becomes "null".
     */
    public void addEntry(Object value, String name) {
        ((ArrayList) this.primary).add(P.f_2.r(name, "=", String.valueOf(value)));
    }

    /**
     * The simple class name of instance becomes the toString prefix, for example "Foo{a=1, b=2}".
     */
    public ChannelAdapter(Object instance) {
        this.kind = 10;
        G4.z_2.h(instance);
        this.secondary = instance;
        this.primary = new ArrayList();
    }

    /**
     * secondary is the adapter whose secondary map holds pending tasks. A finished task removes
     * itself there.
     */
    @Override
    public void onComplete(l5.h_2 task) {
        ((Map) ((ChannelAdapter) this.secondary).secondary).remove((l5.i_2) this.primary);
    }

    @Override
    public void e(Bundle bundle, j3.m_2 callback) {
        K3.D_2 target = (E_2) this.primary;
        target.getClass();
        K3.p_2 request = (K3.p_2) this.secondary;
        k9.h_2.f(request, "request");
        target.r(request, bundle, callback);
    }

    public ChannelAdapter(String value, int kind) {
        this.kind = kind;
        switch (kind) {
            // Kind 29 keeps the camera id used in log lines, and an insertion-ordered map of use
            // cases by name.
            case 29:
                this.primary = value;
                this.secondary = new LinkedHashMap();
                break;
            default:
                this.primary = (ExtraSupportedOutputSizeQuirk) E.b.a_3.j(ExtraSupportedOutputSizeQuirk.class);
                this.secondary = new F.b(value);
                break;
        }
    }

    public ChannelAdapter(t0_2 reader) {
        this.kind = 23;
        this.primary = reader;
    }

    @Override
    public C_2 t() {
        return (J9.g_2) this.primary;
    }

    public ChannelAdapter(J9.i_2 exchange) {
        this.kind = 18;
        this.primary = new J9.g_2(exchange, ((K9.e_2) exchange.e).f().t(), -1L);
        this.secondary = new J9.h_2(exchange, ((K9.e_2) exchange.e).f().u(), -1L);
    }

    public ChannelAdapter(M1.q_2 source, M1.u_2 output) {
        this.kind = 25;
        this.primary = source;
        this.secondary = output;
        j1.l_2 builder = new j1.l_2();
        new j1.m_2(builder);
    }

    public ChannelAdapter(i0_2 registrar) {
        this.kind = 17;
        k9.h_2.f(registrar, "pigeonRegistrar");
        this.primary = registrar;
        this.secondary = new HashMap();
    }

    /**
     * For kind 22, the abort applies only if this request is still the node's current one. A
     * failure for an older request leaves the node untouched.
     */
    @Override
    public void c(Throwable error) {
        switch (this.kind) {
            case 22: {
                u3.r_2.d();
                com.google.crypto.tink.internal.q_2 node = (com.google.crypto.tink.internal.q_2) this.secondary;
                M.m_2 current = (M.m_2) node.a_3;
                if ((M.m_2) this.primary == current) {
                    com.google.android.gms.internal.auth.i_2.y("CaptureNode", "request aborted, id=" + ((M.m_2) node.a_3).a);
                    ChannelAdapter pending = (ChannelAdapter) node.f;
                    if (pending != null) {
                        pending.secondary = null;
                    }
                    node.a_3 = null;
                }
                break;
            }
            default: {
                ChannelAdapter owner = (ChannelAdapter) this.primary;
                // Once the owner's g flag is set, failures are not reported.
                if (!((M.o) owner.secondary).g) {
                    // The request id is taken from the first element, so the list must not be
                    // empty.
                    int requestId = ((N_2) ((ArrayList) owner.primary).get(0)).b();
                    M.q_2 pipeline = (M.q_2) this.secondary;
                    if (error instanceof b0_2) {
                        A2.b callbacks = pipeline.c;
                        M.e_2 failure = new M.e_2(requestId, (b0_2) error);
                        callbacks.getClass();
                        u3.r_2.d();
                        ((M.a) callbacks.e).k.accept(failure);
                    } else {
                        A2.b callbacks = pipeline.c;
                        // Errors that are not already b0_2 are wrapped, so callbacks always
                        // receive a b0_2.
                        M.e_2 failure = new M.e_2(requestId, new b0_2("Failed to submit capture request", error));
                        callbacks.getClass();
                        u3.r_2.d();
                        ((M.a) callbacks.e).k.accept(failure);
                    }
                    // Runs after every reported failure. onSuccess runs it too, so it follows
                    // either outcome.
                    pipeline.b_3.x();
                }
                break;
            }
        }
    }

    @Override
    public void close() {
        ((t0_2) this.primary).close();
    }

    @Override
    public U9.E_2 u() {
        return (J9.h_2) this.secondary;
    }

    /**
     * primary holds track types and runs parallel to the outputs in secondary. The first match
     * wins. An unmatched type is logged and gets a fresh output rather than null.
     */
    public J_2 getTrackOutput(int type) {
        for (int index = 0; index < ((int[]) this.primary).length; index++) {
            if (type == ((int[]) this.primary)[index]) {
                return ((G1.g0_2[]) this.secondary)[index];
            }
        }
        m1.j_2.k("BaseMediaChunkOutput", "Unmatched track of type: " + type);
        return new O1.p_2();
    }

    @Override
    public int a() {
        return ((t0_2) this.primary).a();
    }

    /**
     * Returns a read-only snapshot in insertion order, holding only entries whose e flag is set.
     */
    public Collection getAttachedUseCases() {
        ArrayList attached = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) this.secondary).entrySet()) {
            if (((K0_2) entry.getValue()).e) {
                attached.add(((K0_2) entry.getValue()).a);
            }
        }
        return Collections.unmodifiableCollection(attached);
    }

    @Override
    public void d() {
        ((t0_2) this.primary).d();
    }

    @Override
    public h0_2 acquireLatestImage() {
        return wrapImage(((t0_2) this.primary).acquireLatestImage());
    }

    @Override
    public void b(f0_2 listener, Executor executor) {
        ((t0_2) this.primary).b(new B.x_2(17, this, listener), executor);
    }

    /**
     * Registering the same observer again deactivates its previous wrapper before replacing it.
     * The notification runs on a separate executor and receives both the old and the new wrapper.
     */
    @Override
    public void q(Executor executor, o0_2 observer) {
        synchronized (((HashMap) this.secondary)) {
            N.i0_2 previous = (N.i0_2) ((HashMap) this.secondary).get(observer);
            if (previous != null) {
                previous.a.set(false);
            }
            N.i0_2 wrapper = new N.i0_2((Q.e_2) executor, observer);
            ((HashMap) this.secondary).put(observer, wrapper);
            android.support.v4.media.a.o().execute(new Y_2(this, previous, wrapper, 7));
        }
    }

    /**
     * Returns a read-only snapshot in insertion order, holding only entries whose e flag is set.
     */
    public Collection getAttachedSurfaces() {
        ArrayList surfaces = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) this.secondary).entrySet()) {
            if (((K0_2) entry.getValue()).e) {
                surfaces.add(((K0_2) entry.getValue()).b);
            }
        }
        return Collections.unmodifiableCollection(surfaces);
    }

    @Override
    public int getHeight() {
        return ((t0_2) this.primary).getHeight();
    }

    public String getStringResource(String name) {
        String packageName = (String) this.secondary;
        Resources resources = (Resources) this.primary;
        int identifier = resources.getIdentifier(name, "string", packageName);
        // getIdentifier returns 0 when no such string exists. In that case null is returned
        // instead of throwing.
        if (identifier == 0) {
            return null;
        }
        return resources.getString(identifier);
    }

    @Override
    public Surface getSurface() {
        return ((t0_2) this.primary).getSurface();
    }

    public boolean isUseCaseActive(String key) {
        if (((LinkedHashMap) this.secondary).containsKey(key)) {
            return ((K0_2) ((LinkedHashMap) this.secondary).get(key)).e;
        }
        return false;
    }

    @Override
    public int getWidth() {
        return ((t0_2) this.primary).getWidth();
    }

    @Override
    public void handleMethodCall(ByteBuffer message, w8.e_2 reply) throws IOException, CertificateEncodingException, JSONException {
        MethodChannel channel = (MethodChannel) this.secondary;
        // Decoding happens outside the try, so a malformed message is not turned into an error
        // reply here.
        MethodCall call = channel.codec.decodeMethodCall(message);
        try {
            ((MethodCallHandler) this.primary).onMethodCall(call, new C8.i_2(1, this, reply));
        } catch (RuntimeException e) {
            Log.e("MethodChannel#" + channel.name, "Failed to handle method call", e);
            reply.a(channel.codec.encodeEnvelopeHeader(e.getMessage(), Log.getStackTraceString(e)));
        }
    }

    @Override
    public int i() {
        return ((t0_2) this.primary).i();
    }

    @Override
    public h0_2 j() {
        return wrapImage(((t0_2) this.primary).j());
    }

    public B0_2 getAllUseCases() {
        B0_2 builder = new B0_2();
        ArrayList names = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) this.secondary).entrySet()) {
            K0_2 info = (K0_2) entry.getValue();
            if (info.e) {
                builder.a(info.a);
                names.add((String) entry.getKey());
            }
        }
        com.google.android.gms.internal.auth.i_2.g("UseCaseAttachState", "All use case: " + names + " for camera: " + ((String) this.primary));
        return builder;
    }

    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 22:
                // Kind 22 needs no action on success.
                break;
            default:
                ((M.q_2) this.secondary).b_3.x();
                break;
        }
    }

    public B0_2 getActiveUseCases() {
        B0_2 builder = new B0_2();
        ArrayList names = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) this.secondary).entrySet()) {
            K0_2 info = (K0_2) entry.getValue();
            // Active means both f and e are set, whereas getAllUseCases requires only e.
            if (info.f && info.e) {
                String key = (String) entry.getKey();
                builder.a(info.a);
                names.add(key);
            }
        }
        com.google.android.gms.internal.auth.i_2.g("UseCaseAttachState", "Active and attached use case: " + names + " for camera: " + ((String) this.primary));
        return builder;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 10:
                StringBuilder builder = new StringBuilder(100);
                builder.append(this.secondary.getClass().getSimpleName());
                builder.append('{');
                ArrayList entries = (ArrayList) this.primary;
                int size = entries.size();
                for (int i = 0; i < size; i++) {
                    builder.append((String) entries.get(i));
                    if (i < size - 1) {
                        builder.append(", ");
                    }
                }
                return builder.append('}').toString();
            default:
                return super.toString();
        }
    }

    /**
     * Deactivates the wrapper before the removal is announced. An unknown observer is a no-op.
     */
    @Override
    public void f(o0_2 observer) {
        synchronized (((HashMap) this.secondary)) {
            N.i0_2 removed = (N.i0_2) ((HashMap) this.secondary).remove(observer);
            if (removed != null) {
                removed.a.set(false);
                android.support.v4.media.a.o().execute(new I_2(3, this, removed));
            }
        }
    }
}
