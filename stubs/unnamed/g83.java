/*
 * Stand-ins for Media3's Transformer, its listeners and its watchdog, under the short names
 * VideoTranscodePlugin calls: only the members it uses. The export itself is in k83.java.
 */
package unnamed;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.os.Handler;
import android.os.Looper;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeoutException;

/**
 * Transformer: l its looper, k its listeners, r the export under way, s and t the compositions,
 * u the output path, v the editing metrics (none here), w the watchdog.
 */
final class g83 {
    final Context a;
    final z73 b;
    final ImmutableList c;
    final int f;
    final Object g;
    final ud0 h;
    final cg3 i;
    final z20 j;
    final ry1 k;
    final Looper l;
    final rm m;
    final n33 n;
    final q33 o;
    final eq2 p;
    cf0 r;
    o50 s;
    o50 t;
    String u;
    on0 v;
    hj3 w;

    g83(Context a, z73 b, ImmutableList c, int f, long timeoutMs, Object g, ry1 k, z20 j, eq2 p, we0 i,
            cg0 h, Looper l, q33 o, n33 n, rm m) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.f = f;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
    }

    /** Whether editing metrics are collected: never here. */
    boolean a() {
        return false;
    }

    /** Stops the watchdog. */
    void b() {
        if (w != null) {
            w.c.shutdownNow();
            w = null;
        }
    }

    /** The editing metrics' log session: none here. */
    LogSessionId c() {
        return null;
    }

    /** Transformer.Listener. */
    interface Listener {
        void onCompleted();

        void onError(Exception exception);
    }
}

/** ListenerSet of the transformer's listeners; a adds one. */
final class ry1 extends ArrayList<g83.Listener> {
    void a(g83.Listener listener) {
        add(listener);
    }
}

/** EditingMetricsCollector: e reports a cancelled export's progress. */
interface on0 {
    void e(int progressPercent);
}

/** Watchdog: c its scheduler, d the timeout scheduled on it. */
final class hj3 {
    final ScheduledExecutorService c = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture d;

    hj3(long timeoutMs, e83 callback) {}
}

/** The watchdog's callback: past the timeout, the export under way fails on the transformer's looper. */
final class e83 {
    private final g83 transformer;

    e83(int kind, g83 transformer) {
        this.transformer = transformer;
    }

    void a() {
        new Handler(transformer.l).post(() -> {
            if (transformer.r != null) {
                transformer.r.t.fail(new TimeoutException("Export timed out"));
            }
        });
    }
}

/** The runnable that the watchdog schedules. */
final class hq2 implements Runnable {
    private final e83 callback;

    hq2(int kind, e83 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.a();
    }
}
