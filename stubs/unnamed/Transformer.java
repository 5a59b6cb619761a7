/*
 * Stand-ins for Media3's Transformer, its builder, its listeners and its watchdog, under the names
 * VideoTranscodePlugin calls: only the members it uses. The export itself is in ExportEngine.java.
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
 * transformerInternal is the export under way, originalComposition and composition the one asked
 * for and the one exported; f and g are unnamed settings, passed on unread.
 */
final class Transformer {
    final Context context;
    final TransformationRequest transformationRequest;
    final ImmutableList audioProcessors;
    final int f;
    final Object g;
    final MuxerFactory muxerFactory;
    final EncoderFactory encoderFactory;
    final DecoderFactory decoderFactory;
    final ListenerSet listeners;
    final Looper looper;
    final Clock clock;
    final HandlerWrapper eventHandler;
    final DebugViewProvider debugViewProvider;
    final VideoFrameProcessorFactory videoFrameProcessorFactory;
    TransformerInternal transformerInternal;
    Composition composition;
    Composition originalComposition;
    String outputPath;
    EditingMetricsCollector editingMetricsCollector;
    Watchdog watchdog;

    Transformer(Context context, TransformationRequest transformationRequest, ImmutableList audioProcessors, int f,
            long timeoutMs, Object g, ListenerSet listeners, DecoderFactory decoderFactory,
            VideoFrameProcessorFactory videoFrameProcessorFactory, DefaultEncoderFactory encoderFactory,
            DefaultMuxerFactory muxerFactory, Looper looper, DebugViewProvider debugViewProvider,
            HandlerWrapper eventHandler, Clock clock) {
        this.context = context;
        this.transformationRequest = transformationRequest;
        this.audioProcessors = audioProcessors;
        this.f = f;
        this.g = g;
        this.muxerFactory = muxerFactory;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
        this.listeners = listeners;
        this.looper = looper;
        this.clock = clock;
        this.eventHandler = eventHandler;
        this.debugViewProvider = debugViewProvider;
        this.videoFrameProcessorFactory = videoFrameProcessorFactory;
    }

    /** Never here. */
    boolean collectsEditingMetrics() {
        return false;
    }

    void stopWatchdog() {
        if (watchdog != null) {
            watchdog.scheduler.shutdownNow();
            watchdog = null;
        }
    }

    /** The editing metrics' log session: none here. */
    LogSessionId getLogSessionId() {
        return null;
    }

    interface Listener {
        void onCompleted();

        void onError(Exception exception);
    }

    /** The timeout is unset; h and the bare factories stay null. */
    static final class Builder {
        final Context context;
        String audioMimeType;
        String videoMimeType;
        TransformationRequest transformationRequest;
        ImmutableList audioProcessors = ImmutableList.of();
        int f;
        long timeoutMs = -9223372036854775807L;
        Object h;
        final ListenerSet listeners = new ListenerSet();
        DecoderFactory decoderFactory;
        VideoFrameProcessorFactory videoFrameProcessorFactory;
        DefaultEncoderFactory encoderFactory;
        final DefaultMuxerFactory muxerFactory = new DefaultMuxerFactory();
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        DebugViewProvider debugViewProvider;
        HandlerWrapper eventHandler;
        final Clock clock = new Clock();

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }
    }
}

final class ListenerSet extends ArrayList<Transformer.Listener> {}

interface EditingMetricsCollector {
    void onExportCancelled(int progressPercent);
}

/** scheduler runs the timeout, timeoutFuture is the one scheduled on it. */
final class Watchdog {
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    ScheduledFuture timeoutFuture;

    Watchdog(long timeoutMs, WatchdogCallback callback) {}
}

/** Past the timeout, the export under way fails on the transformer's looper. */
final class WatchdogCallback {
    private final Transformer transformer;

    WatchdogCallback(Transformer transformer) {
        this.transformer = transformer;
    }

    void onTimeout() {
        new Handler(transformer.looper).post(() -> {
            if (transformer.transformerInternal != null) {
                transformer.transformerInternal.engine.fail(new TimeoutException("Export timed out"));
            }
        });
    }
}

/** The runnable that the watchdog schedules. */
final class WatchdogTimeout implements Runnable {
    private final WatchdogCallback callback;

    WatchdogTimeout(WatchdogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onTimeout();
    }
}
