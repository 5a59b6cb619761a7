/*
 * Stand-in for Media3's export engine, under the short names VideoTranscodePlugin calls. It is no
 * transcoder: it decodes, scales and encodes nothing. Started by k83.d() and j.h(1), it copies the
 * first item's source file to the output path in steps, each a message on the transformer's looper
 * 10 ms after the last, keeps its progress under r, then tells the listeners that it completed, or
 * that it failed with the exception. cf0.a() stops it with no listener call.
 */
package unnamed;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** TransformerInternal: t the engine; a() cancels, b() gives the progress state (2: available). */
final class cf0 {
    final Context a;
    final o50 b;
    final z73 c;
    final ud0 d;
    final cg3 e;
    final z20 f;
    final ImmutableList g;
    final int h;
    final g8 j;
    final q33 k;
    final rm l;
    final n33 m;
    final LogSessionId n;
    final boolean o;
    final ry1 p;
    final String q;
    w90 s;
    k83 t;

    cf0(Context a, o50 b, z73 c, ud0 d, cg3 e, z20 f, ImmutableList g, int h, eq2 processorFactory, g8 j,
            q33 k, rm l, n33 m, LogSessionId n, boolean o, ry1 p, String q) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
        this.g = g;
        this.h = h;
        this.j = j;
        this.k = k;
        this.l = l;
        this.m = m;
        this.n = n;
        this.o = o;
        this.p = p;
        this.q = q;
    }

    void a() {
        t.stop();
    }

    int b(gb progress) {
        synchronized (t.r) {
            if (t.B == 2) {
                progress.a = t.C;
            }
            return t.B;
        }
    }
}

/** MuxerWrapper. */
final class g8 {
    g8(o50 composition, Object g, q33 debugViewProvider, z73 request) {}
}

/** The export's listener: tells the transformer's listeners that the export completed or failed. */
final class xy1 {
    final String outputPath;
    private final ry1 listeners;

    xy1(String outputPath, ry1 listeners, w90 handler, int kind, Object unused) {
        this.outputPath = outputPath;
        this.listeners = listeners;
    }

    void completed() {
        for (g83.Listener listener : listeners) {
            listener.onCompleted();
        }
    }

    void failed(Exception exception) {
        for (g83.Listener listener : listeners) {
            listener.onError(exception);
        }
    }
}

/** The engine: j its messages, r the lock of its progress, B the state (2: available), C the percent. */
final class k83 {
    private static final int START = 1;
    private static final int STEP = 2;
    /** Between steps, as Media3's own export drains its work every 10 ms. */
    private static final long STEP_DELAY_MS = 10;
    final Object r = new Object();
    int B;
    int C;
    final Steps j;
    private final xy1 listener;
    private final Uri source;
    private final byte[] buffer = new byte[8192];
    private FileInputStream input;
    private FileOutputStream output;
    private long total;
    private long copied;

    k83(Context context, o50 composition, z73 request, ud0 muxerFactory, cg3 encoderFactory, z20 decoderFactory,
            ImmutableList audioProcessors, int mode, xy1 listener, w90 handler, g8 muxer, q33 debugViewProvider,
            rm clock, n33 applicationHandler, long startUs, LogSessionId logSessionId, boolean flag) {
        this.listener = listener;
        kn0 first = (kn0) ((ln0) composition.b.get(0)).a.get(0);
        source = first.mediaItem.localConfiguration.uri;
        // Built in startTranscode, which runs on the transformer's looper.
        j = new Steps(Looper.myLooper(), this);
    }

    /** Checks that the looper the steps run on is alive. */
    void d() {
        Preconditions.checkState(j.getLooper().getThread().isAlive());
    }

    private void step(int what) {
        try {
            if (what == START) {
                File file = new File(source.getPath());
                total = file.length();
                input = new FileInputStream(file);
                output = new FileOutputStream(listener.outputPath);
                synchronized (r) {
                    B = 2;
                    C = 0;
                }
            } else {
                int read = input.read(buffer);
                if (read < 0) {
                    input.close();
                    output.close();
                    synchronized (r) {
                        B = 0;
                    }
                    listener.completed();
                    return;
                }
                output.write(buffer, 0, read);
                copied += read;
                synchronized (r) {
                    C = (int) (copied * 100 / total);
                }
            }
            j.sendEmptyMessageDelayed(STEP, STEP_DELAY_MS);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /** Ends the export with no listener call, closing what it opened. */
    void stop() {
        j.removeCallbacksAndMessages(null);
        synchronized (r) {
            B = 0;
        }
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
            // The export is given up; its output is the caller's to delete.
        }
    }

    void fail(Exception exception) {
        stop();
        listener.failed(exception);
    }

    /** HandlerWrapper: h sends an empty message. */
    static final class Steps extends Handler {
        private final k83 engine;

        Steps(Looper looper, k83 engine) {
            super(looper);
            this.engine = engine;
        }

        void h(int what) {
            sendEmptyMessage(what);
        }

        @Override
        public void handleMessage(Message message) {
            engine.step(message.what);
        }
    }
}
