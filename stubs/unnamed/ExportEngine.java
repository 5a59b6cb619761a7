/*
 * Stand-in for Media3's export engine, under the names VideoTranscodePlugin calls. It is no
 * transcoder: it decodes, scales and encodes nothing. Started by its MSG_START message, it copies the
 * first item's source file to the output path in steps, each a message on the transformer's looper
 * 10 ms after the last, keeps its progress under progressLock, then tells the listeners that it
 * completed, or that it failed with the exception. TransformerInternal.cancel() stops it with no
 * listener call.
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

/**
 * The export under way: getProgress() gives the progress state (2: available); h and o are passed
 * on unread.
 */
final class TransformerInternal {
    final Context context;
    final Composition composition;
    final TransformationRequest transformationRequest;
    final MuxerFactory muxerFactory;
    final EncoderFactory encoderFactory;
    final DecoderFactory decoderFactory;
    final ImmutableList audioProcessors;
    final int h;
    final MuxerWrapper muxerWrapper;
    final DebugViewProvider debugViewProvider;
    final Clock clock;
    final HandlerWrapper eventHandler;
    final LogSessionId logSessionId;
    final boolean o;
    final ListenerSet listeners;
    final String outputPath;
    CompositionHandler compositionHandler;
    ExportEngine engine;

    TransformerInternal(Context context, Composition composition, TransformationRequest transformationRequest,
            MuxerFactory muxerFactory, EncoderFactory encoderFactory, DecoderFactory decoderFactory,
            ImmutableList audioProcessors, int h, VideoFrameProcessorFactory videoFrameProcessorFactory,
            MuxerWrapper muxerWrapper, DebugViewProvider debugViewProvider, Clock clock, HandlerWrapper eventHandler,
            LogSessionId logSessionId, boolean o, ListenerSet listeners, String outputPath) {
        this.context = context;
        this.composition = composition;
        this.transformationRequest = transformationRequest;
        this.muxerFactory = muxerFactory;
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
        this.audioProcessors = audioProcessors;
        this.h = h;
        this.muxerWrapper = muxerWrapper;
        this.debugViewProvider = debugViewProvider;
        this.clock = clock;
        this.eventHandler = eventHandler;
        this.logSessionId = logSessionId;
        this.o = o;
        this.listeners = listeners;
        this.outputPath = outputPath;
    }

    void cancel() {
        engine.stop();
    }

    int getProgress(ProgressHolder progress) {
        synchronized (engine.progressLock) {
            if (engine.progressState == 2) {
                progress.progress = engine.progressValue;
            }
            return engine.progressState;
        }
    }
}

final class MuxerWrapper {
    MuxerWrapper(Composition composition, Object g, DebugViewProvider debugViewProvider,
            TransformationRequest request) {}
}

/** Tells the transformer's listeners that the export completed or failed. */
final class ExportListener {
    final String outputPath;
    private final ListenerSet listeners;

    ExportListener(String outputPath, ListenerSet listeners, CompositionHandler handler) {
        this.outputPath = outputPath;
        this.listeners = listeners;
    }

    void completed() {
        for (Transformer.Listener listener : listeners) {
            listener.onCompleted();
        }
    }

    void failed(Exception exception) {
        for (Transformer.Listener listener : listeners) {
            listener.onError(exception);
        }
    }
}

/** The engine: its progress state (2: available) and value in percent, under progressLock. */
final class ExportEngine {
    static final int MSG_START = 1;
    private static final int MSG_STEP = 2;
    /** Between steps, as Media3's own export drains its work every 10 ms. */
    private static final long STEP_DELAY_MS = 10;
    final Object progressLock = new Object();
    int progressState;
    int progressValue;
    final InternalHandler internalHandler;
    private final ExportListener listener;
    private final Uri source;
    private final byte[] buffer = new byte[8192];
    private FileInputStream input;
    private FileOutputStream output;
    private long total;
    private long copied;

    ExportEngine(Context context, Composition composition, TransformationRequest request, MuxerFactory muxerFactory,
            EncoderFactory encoderFactory, DecoderFactory decoderFactory, ImmutableList audioProcessors, int mode,
            ExportListener listener, CompositionHandler handler, MuxerWrapper muxer,
            DebugViewProvider debugViewProvider, Clock clock, HandlerWrapper eventHandler, long startUs,
            LogSessionId logSessionId, boolean flag) {
        this.listener = listener;
        EditedMediaItem first = (EditedMediaItem) ((EditedMediaItemSequence) composition.sequences.get(0))
                .editedMediaItems.get(0);
        source = first.mediaItem.localConfiguration.uri;
        // Built in startTranscode, which runs on the transformer's looper.
        internalHandler = new InternalHandler(Looper.myLooper(), this);
    }

    /** Checks that the looper the steps run on is alive. */
    void verifyInternalThreadAlive() {
        Preconditions.checkState(internalHandler.getLooper().getThread().isAlive());
    }

    private void step(int what) {
        try {
            if (what == MSG_START) {
                File file = new File(source.getPath());
                total = file.length();
                input = new FileInputStream(file);
                output = new FileOutputStream(listener.outputPath);
                synchronized (progressLock) {
                    progressState = 2;
                    progressValue = 0;
                }
            } else {
                int read = input.read(buffer);
                if (read < 0) {
                    input.close();
                    output.close();
                    synchronized (progressLock) {
                        progressState = 0;
                    }
                    listener.completed();
                    return;
                }
                output.write(buffer, 0, read);
                copied += read;
                synchronized (progressLock) {
                    progressValue = (int) (copied * 100 / total);
                }
            }
            internalHandler.sendEmptyMessageDelayed(MSG_STEP, STEP_DELAY_MS);
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    /** Ends the export with no listener call, closing what it opened. */
    void stop() {
        internalHandler.removeCallbacksAndMessages(null);
        synchronized (progressLock) {
            progressState = 0;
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

    static final class InternalHandler extends Handler {
        private final ExportEngine engine;

        InternalHandler(Looper looper, ExportEngine engine) {
            super(looper);
            this.engine = engine;
        }

        @Override
        public void handleMessage(Message message) {
            engine.step(message.what);
        }
    }
}
