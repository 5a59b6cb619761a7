/*
 * Connects a Flutter method channel to Android media APIs so the app can read video metadata, grab
 * a JPEG frame, and transcode a clipped, downscaled H.264/AAC MP4 with Media3 Transformer, with
 * progress reports and cancellation. onMethodCall dispatches by method name and sends metadata,
 * thumbnail and transcode work to a two-thread executor. Progress polling is posted to a
 * main-looper handler. Active transcodes live in the tasks map keyed by task id, which blocks
 * duplicate ids and lets cancel or detach find them. abortTask is the one place that removes an
 * entry, stops the export, deletes started output and answers the pending result with an error.
 * startTranscode builds the item, effects, composition and Transformer itself and starts the
 * export engine, so it must run on the Transformer's looper thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.metrics.LogSessionId;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableListIterator;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 视频处理插件：
 * - 读取视频信息 / 抽取 JPEG 缩略图：[MediaMetadataRetriever]；
 * - 视频转码为 MP4：Media3 Transformer，进度经方法通道上报。
 */
public final class VideoTranscodePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Application context, assigned in onAttachedToEngine; startTranscode throws an
     * uninitialized-property error if it runs before that.
     */
    public Context context;
    /**
     * Set to null on detach; sendProgress checks for null, so progress that arrives after detach
     * is dropped.
     */
    public MethodChannel channel;
    /**
     * Runs ProgressPoll on the main thread; abortTask removes the same runnable through this
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads, so at most two info, thumbnail or transcode jobs run at once and the
     * rest queue. After shutdown on detach, further execute calls are rejected by the
     * ExecutorService.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Active transcodes keyed by task id; an id stays here from registration in onMethodCall until
     * abortTask removes it.
     */
    public final LinkedHashMap<String, Task> tasks = new LinkedHashMap();

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // getClass() serves as a null check and throws NullPointerException for a null binding.
        binding.getClass();
        Context context = binding.getApplicationContext();
        context.getClass();
        this.context = context;

        // The Dart side must open a channel with this same name to reach this handler.
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "biwan_video_frame");
        channel.setMethodCallHandler(this);
        this.channel = channel;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        binding.getClass();

        // The values are copied to a list first because abortTask removes entries from tasks, and
        // iterating the live view while removing would throw ConcurrentModificationException.
        Iterator iterator = CollectionsKt.toList(this.tasks.values()).iterator();
        while (iterator.hasNext()) {
            // Each pending transcode gets a "cancelled" error before the channel goes away.
            abortTask((Task) iterator.next(), "cancelled", "已取消视频处理");
        }
        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        this.channel = null;
        // shutdown lets queued and running jobs finish but accepts no new ones.
        this.executor.shutdown();
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        call.getClass();

        String method = call.method;
        int hashCode = method.hashCode();

        // The switch matches the hash of the method name, and each case then confirms the exact
        // name with equals. A different name with the same hash, or any unknown name, gets
        // notImplemented.
        switch (hashCode) {
            case -325066015: {
                if (!method.equals("transcodeToMp4")) {
                    result.notImplemented();
                    return;
                }
                String taskId = call.argument("taskId");
                // A missing taskId is stored under the empty-string key, so a second call without
                // an id while the first runs is rejected as a duplicate.
                String taskIdKey = taskId == null ? "" : taskId;
                if (tasks.containsKey(taskIdKey)) {
                    result.error("duplicate_task", "视频正在处理中", null);
                    return;
                }
                String inputPath = call.argument("inputPath");
                // A missing path becomes File(""), which fails the isFile check below and is
                // reported as invalid_input.
                File inputFile = new File(inputPath == null ? "" : inputPath);
                String outputPath = call.argument("outputPath");
                File outputFile = new File(outputPath == null ? "" : outputPath);

                // Rejects an input that is not a regular file, an output that already exists
                // (nothing is overwritten), and input and output with the same absolute path.
                if (!inputFile.isFile() || outputFile.exists()
                        || Intrinsics.areEqual(inputFile.getAbsolutePath(), outputFile.getAbsolutePath())) {
                    result.error("invalid_input", "输入或输出路径无效", null);
                    return;
                }
                // The Task holds the id, output file and pending result. It is registered before
                // the job is queued, so a duplicate id sent while the job waits is rejected, and
                // cancel can already find it.
                Task task = new Task(taskIdKey, outputFile, result);
                tasks.put(taskIdKey, task);

                // The job gets the whole call so it can read the clip, size, rate and bitrate
                // arguments that startTranscode uses.
                executor.execute(new TranscodeJob(this, inputFile, taskIdKey, task, call));
                return;
            }

            case -293567132:
                if (!method.equals("jpegThumbnail")) {
                    result.notImplemented();
                    return;
                }
                // break leaves the switch for the shared InfoOrThumbnailJob dispatch at the end;
                // videoInfo does the same.
                break;

            case 1313384251: {
                if (!method.equals("cancelTranscode")) {
                    result.notImplemented();
                    return;
                }
                // An id with no live task, such as one already finished or cancelled, is ignored.
                Task task = tasks.get(call.argument("taskId"));
                if (task != null) {
                    abortTask(task, "cancelled", "已取消视频处理");
                }
                // Cancel always answers success itself. The cancelled transcode's own result
                // receives the "cancelled" error from abortTask.
                result.success(null);
                return;
            }

            case 1332623305:
                if (!method.equals("videoInfo")) {
                    result.notImplemented();
                    return;
                }
                break;

            default:
                result.notImplemented();
                return;
        }

        // Info and thumbnail requests share one job type, which gets the call and its result and
        // picks the work from the call.
        executor.execute(new InfoOrThumbnailJob(call, this, result));
    }

    /**
     * Reads clip, size, frame-rate and bitrate arguments from call and turns them into a
     * composition and an encoder setup, then starts the export and the progress poll. info must
     * hold the keys readVideoInfo produces: Long durationMs, Integer width and height, and Boolean
     * hasAudio. A missing key fails on unboxing with NullPointerException. channelCount above 6
     * throws UnsupportedOperationException during mixing setup. Any exception thrown here
     * propagates to the caller.
     */
    public final void startTranscode(Task task, File input, Map info, int channelCount, MethodCall call) {
        Number startMsArgument = call.argument("startMs");
        long startMs = startMsArgument != null ? startMsArgument.longValue() : 0L;
        // A negative startMs is clamped to 0 rather than rejected.
        if (startMs < 0) {
            startMs = 0;
        }
        long sourceDurationMs = (Long) info.get("durationMs");
        Number durationMsArgument = call.argument("durationMs");
        // Without durationMs the clip runs to the end of the source: for a 10000 ms source with
        // startMs 2000 it is 8000.
        long requestedDurationMs = durationMsArgument != null ? durationMsArgument.longValue() : sourceDurationMs - startMs;

        // Example: with a 10000 ms source, startMs 12000 throws, as does durationMs 0 or less.
        // startMs 2000 with durationMs 20000 is allowed, and the next line caps the end at 10000.
        if (startMs >= sourceDurationMs || requestedDurationMs <= 0) {
            throw new IllegalArgumentException("裁剪时间无效");
        }
        long endMs = Math.min(sourceDurationMs, startMs + requestedDurationMs);
        MediaItem.ClippingConfiguration.Builder clippingConfiguration = new MediaItem.ClippingConfiguration.Builder();
        // Converts milliseconds to microseconds, e.g. 2000 ms becomes 2,000,000 µs; startMs is
        // already non-negative, so the check only guards the conversion.
        long startUs = Util.msToUs(startMs);
        Preconditions.checkArgument(startUs >= 0);
        clippingConfiguration.startPositionUs = startUs;
        long endUs = Util.msToUs(endMs);
        Preconditions.checkArgument(endUs == Long.MIN_VALUE || endUs >= 0);
        clippingConfiguration.endPositionUs = endUs;
        MediaItem.ClippingConfiguration clipping = new MediaItem.ClippingConfiguration(clippingConfiguration);
        List streamKeys = Collections.EMPTY_LIST;
        ImmutableList subtitles = ImmutableList.of();
        MediaItem.LiveConfiguration.Builder liveSettingsBuilder = new MediaItem.LiveConfiguration.Builder();
        MediaItem.RequestMetadata requestInfo = MediaItem.RequestMetadata.EMPTY;
        Uri uri = Uri.fromFile(input);
        // The clipping is copied back into a builder because ClippingProperties is built from a
        // builder.
        MediaItem.ClippingConfiguration.Builder clippingCopy = clipping.buildUpon();
        MediaItem.LocalConfiguration sourceProperties;
        if (uri != null) {
            sourceProperties = new MediaItem.LocalConfiguration(uri, null, null, streamKeys, subtitles, -9223372036854775807L);
        } else {
            sourceProperties = null;
        }
        MediaItem.ClippingProperties clippingProperties = new MediaItem.ClippingProperties(clippingCopy);
        MediaItem.LiveConfiguration liveSettings = new MediaItem.LiveConfiguration(liveSettingsBuilder);
        MediaMetadata metadata = MediaMetadata.EMPTY;
        MediaItem mediaItem = new MediaItem("", clippingProperties, sourceProperties, liveSettings, metadata, requestInfo);
        int sourceWidth = (Integer) info.get("width");
        int sourceHeight = (Integer) info.get("height");
        // The output short side is the source short side capped by maxShortSide (default 720). For
        // 1920x1080 that gives min(1080, 720) = 720.
        int shortSide = Math.min(sourceWidth, sourceHeight);
        Integer maxShortSide = call.argument("maxShortSide");
        int requestedShortSide = maxShortSide != null ? maxShortSide.intValue() : 720;
        int rawShortSide = Math.min(shortSide, requestedShortSide);
        // The value is raised to at least 2 and then rounded down to an even number, so 481
        // becomes 480 and 3 becomes 2. finalShortSide is therefore always even and at least 2.
        if (rawShortSide < 2) {
            rawShortSide = 2;
        }
        int finalShortSide = rawShortSide / 2 * 2;
        SonicAudioProcessor audioResampler = new SonicAudioProcessor(false);
        // All audio is resampled to 44100 Hz by this processor.
        audioResampler.outputSampleRateHz = 44100;
        ChannelMixingAudioProcessor audioMixer = new ChannelMixingAudioProcessor();
        // Mono input stays mono and any other count is mixed down to stereo. With 6 input channels
        // the target is 2.
        int targetChannelCount = Math.min(channelCount, 2);
        // 默认恒功率声道混音系数（源声道数 -> 目标声道数）
        float[] mixingCoefficients;
        // Each table holds input count × output count weights, e.g. 12 for 6→2. 0.7071 is about
        // 1/√2, a −3 dB share that keeps total power level when one channel is spread over two or
        // two are folded into one.
        if (targetChannelCount == 1) {
            switch (channelCount) {
                case 1:
                    mixingCoefficients = new float[]{1.0F};
                    break;
                case 2:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F};
                    break;
                case 3:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F, 1.0F};
                    break;
                case 4:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F, 0.5F, 0.5F};
                    break;
                case 5:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F, 1.0F, 0.5F, 0.5F};
                    break;
                case 6:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F, 1.0F, 0.7071F, 0.5F, 0.5F};
                    break;
                default: {
                    String error = "Default constant power channel mixing coefficients for " + channelCount
                            + "->1 are not implemented.";
                    throw new UnsupportedOperationException(error);
                }
            }
        } else if (targetChannelCount == 2) {
            switch (channelCount) {
                case 1:
                    mixingCoefficients = new float[]{0.7071F, 0.7071F};
                    break;
                case 2:
                    mixingCoefficients = new float[]{1.0F, 0.0F, 0.0F, 1.0F};
                    break;
                case 3:
                    mixingCoefficients = new float[]{1.0F, 0.0F, 0.7071F, 0.0F, 1.0F, 0.7071F};
                    break;
                case 4:
                    mixingCoefficients = new float[]{1.0F, 0.0F, 0.7071F, 0.0F, 0.0F, 1.0F, 0.0F, 0.7071F};
                    break;
                case 5:
                    mixingCoefficients = new float[]{1.0F, 0.0F, 0.7071F, 0.7071F, 0.0F, 0.0F, 1.0F, 0.7071F, 0.0F,
                            0.7071F};
                    break;
                case 6:
                    mixingCoefficients = new float[]{1.0F, 0.0F, 0.7071F, 0.5F, 0.7071F, 0.0F, 0.0F, 1.0F, 0.7071F,
                            0.5F, 0.0F, 0.7071F};
                    break;
                default: {
                    String error = "Default constant power channel mixing coefficients for " + channelCount
                            + "->2 are not implemented.";
                    throw new UnsupportedOperationException(error);
                }
            }
        } else {
            // With the target capped at 2, this branch is reached only for counts below 1. It
            // builds an identity matrix by setting each diagonal index targetChannelCount*k+k to
            // 1.
            if (channelCount != targetChannelCount) {
                String error = "Default constant power channel mixing coefficients for " + channelCount + "->"
                        + targetChannelCount + " are not implemented.";
                throw new UnsupportedOperationException(error);
            }
            mixingCoefficients = new float[targetChannelCount * targetChannelCount];
            for (int k = 0; k < targetChannelCount; k++) {
                mixingCoefficients[targetChannelCount * k + k] = 1.0F;
            }
        }
        ChannelMixingMatrix mixingMatrix = new ChannelMixingMatrix(channelCount, targetChannelCount, mixingCoefficients);
        int inputChannelCount = mixingMatrix.inputChannelCount;
        // The matrix is stored under its input channel count, so the mixer has a matrix for
        // exactly this source layout.
        audioMixer.matrixByInputChannelCount.put(inputChannelCount, mixingMatrix);
        // The order matters: channels are mixed first and then the mixed stream is resampled.
        List audioProcessors = CollectionsKt.listOf(new AudioProcessor[]{audioMixer, audioResampler});
        Preconditions.checkArgument(finalShortSide > 0, "shortSide %s must be positive", finalShortSide);
        // Resizes the video using finalShortSide, which the previous check requires to be
        // positive.
        Presentation resize = new Presentation(-1, finalShortSide, true);
        Integer maxFrameRate = call.argument("maxFrameRate");
        // Without maxFrameRate, FrameDropEffect targets 30 fps.
        int frameRate = maxFrameRate != null ? maxFrameRate.intValue() : 30;
        List videoEffects = CollectionsKt.listOf(new Effect[]{resize, new FrameDropEffect(frameRate)});
        Effects effects = new Effects(audioProcessors, videoEffects);
        EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder();
        itemBuilder.mediaItem = mediaItem;
        itemBuilder.durationUs = sourceProperties == null ? -9223372036854775807L : Util.msToUs(sourceProperties.imageDurationMs);
        itemBuilder.frameRate = -2147483647;
        Effects emptyEffects = Effects.EMPTY;
        itemBuilder.g = ok2.s;
        itemBuilder.h = subtitles;
        itemBuilder.effects = effects;
        EditedMediaItem video = new EditedMediaItem(itemBuilder);
        // When the source has audio, the sequence declares both type 2 and type 1, the values
        // later named videoType and audioType. Otherwise it declares video only.
        Set audioTypeSet = Intrinsics.areEqual(info.get("hasAudio"), Boolean.TRUE) ? SetsKt.setOf(2, 1) : SetsKt.setOf(2);
        EditedMediaItemSequence.Builder sequenceBuilder = new EditedMediaItemSequence.Builder(audioTypeSet);
        sequenceBuilder.items.add(video);
        EditedMediaItemSequence sequence = new EditedMediaItemSequence(sequenceBuilder);
        EditedMediaItemSequence[] extra = new EditedMediaItemSequence[0];
        ImmutableList.Builder sequencesBuilder = ImmutableList.builderWithExpectedSize(4);
        sequencesBuilder.add(sequence);
        // The empty array goes through the varargs add and adds nothing, so the list holds exactly
        // one sequence.
        sequencesBuilder.add(extra);
        ImmutableList sequenceList = sequencesBuilder.build();
        Composition compositionBuilder = new Composition();
        Preconditions.checkArgument(!sequenceList.isEmpty(), "The composition must contain at least one EditedMediaItemSequence.");
        compositionBuilder.sequences = ImmutableList.copyOf(sequenceList);
        compositionBuilder.c = to3.x;
        compositionBuilder.effects = emptyEffects;
        // A non-zero HDR mode here is copied into the transformation request at the HDR step
        // further down.
        compositionBuilder.hdrMode = 2;
        Composition composition = compositionBuilder.build();
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        DefaultEncoderFactory encoderFactoryBuilder = new DefaultEncoderFactory(context);
        Integer videoBitrateArgument = call.argument("videoBitrate");
        // The video bitrate defaults to 1,500,000 bits per second when the caller sends none.
        int videoBitrate = videoBitrateArgument != null ? videoBitrateArgument.intValue() : 1500000;
        encoderFactoryBuilder.videoEncoderSettings = new VideoEncoderSettings(videoBitrate, -1, -1, 2.0f, -1, -1, -1);
        Integer audioBitrateArgument = call.argument("audioBitrate");
        // The audio bitrate defaults to 64,000 bits per second.
        int audioBitrate = audioBitrateArgument != null ? audioBitrateArgument.intValue() : 64000;
        encoderFactoryBuilder.audioEncoderSettings = new AudioEncoderSettings(audioBitrate);

        // The configured factory is copied into the instance that the Transformer actually uses.
        DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory(encoderFactoryBuilder);
        Context context2 = this.context;
        if (context2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        Transformer.Builder transformerBuilder = new Transformer.Builder(context2);
        // The MIME strings are normalized and then checked to be video and audio types, so a wrong
        // constant fails here with IllegalArgumentException.
        String videoMimeType = MimeTypes.normalizeMimeType("video/avc");
        Preconditions.checkArgument(MimeTypes.isVideo(videoMimeType), "Not a video MIME type: %s", videoMimeType);
        transformerBuilder.videoMimeType = videoMimeType;
        String audioMimeType = MimeTypes.normalizeMimeType("audio/mp4a-latm");
        Preconditions.checkArgument(MimeTypes.isAudio(audioMimeType), "Not an audio MIME type: %s", audioMimeType);
        transformerBuilder.audioMimeType = audioMimeType;
        transformerBuilder.encoderFactory = encoderFactory;
        // The listener is added before build because the builder's listener set is handed to the
        // Transformer constructor.
        TranscodeListener listener = new TranscodeListener(task, this);
        transformerBuilder.listeners.add(listener);
        TransformationRequest requestedParams = transformerBuilder.transformationRequest;
        TransformationRequest.Builder paramsBuilder;
        // With no request yet, a fresh builder is used. Its outputHeight of -1 leaves sizing to
        // the Presentation effect, and the MIME types set above override whatever the request
        // holds.
        if (requestedParams == null) {
            paramsBuilder = new TransformationRequest.Builder(0);
            paramsBuilder.outputHeight = -1;
        } else {
            paramsBuilder = requestedParams.buildUpon();
        }
        String builderAudioMime = transformerBuilder.audioMimeType;
        if (builderAudioMime != null) {
            paramsBuilder.setAudioMimeType(builderAudioMime);
        }
        String builderVideoMime = transformerBuilder.videoMimeType;
        if (builderVideoMime != null) {
            paramsBuilder.setVideoMimeType(builderVideoMime);
        }
        transformerBuilder.transformationRequest = paramsBuilder.build();
        // The muxer must support both output sample types; otherwise IllegalStateException is
        // thrown here, before any export starts.
        String outputAudioMime = transformerBuilder.transformationRequest.audioMimeType;
        if (outputAudioMime != null) {
            DefaultMuxerFactory muxerSupport = transformerBuilder.muxerFactory;
            int trackType = MimeTypes.getTrackType(outputAudioMime);
            Preconditions.checkState(muxerSupport.support.getSupportedSampleMimeTypes(trackType).contains(outputAudioMime),
                    "Unsupported sample MIME type %s", outputAudioMime);
        }
        String outputVideoMime = transformerBuilder.transformationRequest.videoMimeType;
        if (outputVideoMime != null) {
            DefaultMuxerFactory muxerSupport = transformerBuilder.muxerFactory;
            int trackType = MimeTypes.getTrackType(outputVideoMime);
            Preconditions.checkState(muxerSupport.support.getSupportedSampleMimeTypes(trackType).contains(outputVideoMime),
                    "Unsupported sample MIME type %s", outputVideoMime);
        }
        long timeoutMs = transformerBuilder.timeoutMs;
        Looper looper = transformerBuilder.looper;
        Transformer transformer = new Transformer(transformerBuilder.context, transformerBuilder.transformationRequest,
                transformerBuilder.audioProcessors, transformerBuilder.f, timeoutMs, transformerBuilder.h,
                transformerBuilder.listeners, transformerBuilder.decoderFactory,
                transformerBuilder.videoFrameProcessorFactory, transformerBuilder.encoderFactory,
                transformerBuilder.muxerFactory, looper, transformerBuilder.debugViewProvider,
                transformerBuilder.eventHandler, transformerBuilder.clock);
        // outputStarted is set only at this point, so an abort before it leaves the output path
        // alone. Onboarding checked that the file did not exist, and nothing has been written to
        // it yet.
        task.transformer = transformer;
        task.outputStarted = true;
        String outputPath = task.outputFile.getPath();

        // Every call on the Transformer below must come from its own looper thread, or it throws
        // IllegalStateException.
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        // A Transformer runs only one export at a time; transformerInternal stays non-null until
        // abortTask clears it.
        Preconditions.checkState(transformer.transformerInternal == null, "There is already an export in progress.");
        // The watchdog is scheduled only when timeoutMs differs from this constant. It runs
        // WatchdogTimeout after timeoutMs milliseconds on the watchdog's own scheduler.
        if (timeoutMs != -9223372036854775807L) {
            WatchdogCallback callbackListener = new WatchdogCallback(transformer);
            Watchdog watchdog = new Watchdog(timeoutMs, callbackListener);
            transformer.watchdog = watchdog;
            watchdog.timeoutFuture = watchdog.scheduler.schedule(new WatchdogTimeout(callbackListener), timeoutMs,
                    TimeUnit.MILLISECONDS);
        }
        // The untouched composition is kept for MuxerWrapper, while transformer.composition
        // receives the rebuilt copy made below.
        transformer.originalComposition = composition;
        ArrayList newSequenceList = new ArrayList();
        UnmodifiableListIterator it = composition.sequences.listIterator(0);

        while (it.hasNext()) {
            EditedMediaItemSequence originalSequence = (EditedMediaItemSequence) it.next();
            ArrayList newItemList = new ArrayList();
            UnmodifiableListIterator it2 = originalSequence.editedMediaItems.listIterator(0);

            while (it2.hasNext()) {
                EditedMediaItem originalItem = (EditedMediaItem) it2.next();
                // Each item must have an empty i list before it is rebuilt with a fresh h list.
                Preconditions.checkState(originalItem.i.isEmpty());
                EditedMediaItem.Builder builder = originalItem.buildUpon();
                builder.h = ImmutableList.copyOf(ImmutableList.of(new v63(1)));
                EditedMediaItem resetItem = new EditedMediaItem(builder);
                to3 originalEffect = resetItem.g;
                if (originalEffect != to3.s) {
                    ImmutableList existingList = resetItem.i;
                    ArrayList withInputEnded = new ArrayList(existingList);
                    resetItem.effects.getClass();
                    withInputEnded.add(new tw2(originalEffect, true));
                    EditedMediaItem.Builder withEndedBuilder = resetItem.buildUpon();
                    withEndedBuilder.h = ImmutableList.copyOf(withInputEnded);
                    resetItem = new EditedMediaItem(withEndedBuilder);
                }
                newItemList.add(resetItem);
            }
            // Each rebuilt sequence must keep at least one item, or checkArgument throws.
            Preconditions.checkArgument(!newItemList.isEmpty());
            ImmutableSet originalTypes = originalSequence.trackTypes;
            Integer autoTrackType = -2;
            EditedMediaItemSequence newSequence;
            // Only sequences that declare type -2 have their audio and video types recomputed from
            // hasAudio and hasVideo. This plugin's sequence declares {2, 1} or {2}, so it takes
            // the else branch and keeps its declared types and items.
            if (originalTypes.contains(autoTrackType)) {
                EditedMediaItemSequence.Builder newSequenceBuilder = new EditedMediaItemSequence.Builder(newItemList);
                boolean hasAudio = originalSequence.hasAudio;
                Integer audioType = 1;
                Preconditions.checkState(newSequenceBuilder.trackTypes.contains(autoTrackType));
                if (hasAudio) {
                    ImmutableSet.Builder withAudio = ImmutableSet.builderWithExpectedSize(4);
                    withAudio.addAll(newSequenceBuilder.trackTypes);
                    withAudio.add(audioType);
                    newSequenceBuilder.trackTypes = withAudio.build();
                } else {
                    ImmutableSet oldSet = newSequenceBuilder.trackTypes;
                    ImmutableSet audioTypes = ImmutableSet.of(audioType);
                    Preconditions.checkNotNull(oldSet, "set1");
                    newSequenceBuilder.trackTypes = Sets.difference(oldSet, audioTypes).immutableCopy();
                }
                boolean hasVideo = originalSequence.hasVideo;
                Integer videoType = 2;
                Preconditions.checkState(newSequenceBuilder.trackTypes.contains(autoTrackType));
                if (hasVideo) {
                    ImmutableSet.Builder withVideo = ImmutableSet.builderWithExpectedSize(4);
                    withVideo.addAll(newSequenceBuilder.trackTypes);
                    withVideo.add(videoType);
                    newSequenceBuilder.trackTypes = withVideo.build();
                } else {
                    ImmutableSet oldSet2 = newSequenceBuilder.trackTypes;
                    ImmutableSet videoTypes = ImmutableSet.of(videoType);
                    Preconditions.checkNotNull(oldSet2, "set1");
                    newSequenceBuilder.trackTypes = Sets.difference(oldSet2, videoTypes).immutableCopy();
                }
                newSequence = new EditedMediaItemSequence(newSequenceBuilder);
            } else {
                EditedMediaItemSequence.Builder newSequenceBuilder = new EditedMediaItemSequence.Builder(originalTypes);
                newSequenceBuilder.items.addAll(newItemList);
                newSequence = new EditedMediaItemSequence(newSequenceBuilder);
            }
            newSequenceList.add(newSequence);
        }

        // The new composition copies every field of the original and then replaces only the
        // sequence list.
        Composition updateBuilder = new Composition();
        updateBuilder.sequences = composition.sequences;
        updateBuilder.c = composition.c;
        updateBuilder.effects = composition.effects;
        updateBuilder.e = composition.e;
        updateBuilder.hdrMode = composition.hdrMode;
        updateBuilder.g = composition.g;
        Preconditions.checkArgument(!newSequenceList.isEmpty(), "The composition must contain at least one EditedMediaItemSequence.");
        ImmutableList immutableSequenceList = ImmutableList.copyOf(newSequenceList);
        updateBuilder.sequences = immutableSequenceList;
        Composition mainComp = updateBuilder.build();
        transformer.composition = mainComp;
        transformer.outputPath = outputPath;
        // The request starts as the Transformer's own request and is replaced only when the
        // composition asks for HDR handling.
        TransformationRequest builderParams = transformer.transformationRequest;
        // A non-zero HDR mode of the composition is copied into the transformation request.
        if (mainComp.hdrMode != 0) {
            TransformationRequest.Builder paramBuilder = builderParams.buildUpon();
            int hdrMode = transformer.composition.hdrMode;
            paramBuilder.hdrMode = hdrMode;
            builderParams = paramBuilder.build();
        }
        LogSessionId logSessionId = transformer.getLogSessionId();
        Composition trackComp = transformer.originalComposition;
        trackComp.getClass();

        // The muxer wrapper is built from the original composition and the request that may
        // include the HDR mode.
        MuxerWrapper muxerWrapper = new MuxerWrapper(trackComp, transformer.g, transformer.debugViewProvider,
                builderParams);
        DebugTraceUtil.reset();
        Composition finalComp = transformer.composition;
        finalComp.getClass();
        String outputFile = transformer.outputPath;
        outputFile.getClass();

        // TransformerInternal gets the rebuilt composition and the output path, and the
        // ExportEngine below is built from its fields.
        TransformerInternal internalTransformer = new TransformerInternal(transformer.context, finalComp,
                builderParams, transformer.muxerFactory, transformer.encoderFactory, transformer.decoderFactory,
                transformer.audioProcessors, transformer.f, transformer.videoFrameProcessorFactory, muxerWrapper,
                transformer.debugViewProvider, transformer.clock, transformer.eventHandler, logSessionId, false,
                transformer.listeners, outputFile);
        // Once this is set, the check at the top of this export path rejects a second export, and
        // abortTask sees an export to cancel.
        transformer.transformerInternal = internalTransformer;
        String internalOutput = internalTransformer.outputPath;
        ListenerSet listeners2 = internalTransformer.listeners;
        CompositionHandler compositionHandler = internalTransformer.compositionHandler;
        // ExportListener carries the output path, the listeners (including the TranscodeListener
        // added above) and the composition handler into the engine.
        ExportListener exportListener = new ExportListener(internalOutput, listeners2, compositionHandler);
        Context contextFinal2 = internalTransformer.context;
        Composition finalComp2 = internalTransformer.composition;
        TransformationRequest builderParams2 = internalTransformer.transformationRequest;
        MuxerFactory muxerFactory2 = internalTransformer.muxerFactory;
        EncoderFactory encoderFactory2 = internalTransformer.encoderFactory;
        DecoderFactory decoderFactory2 = internalTransformer.decoderFactory;
        ImmutableList audioProcessors2 = internalTransformer.audioProcessors;
        int configuredMode2 = internalTransformer.h;
        CompositionHandler compositionHandler2 = internalTransformer.compositionHandler;
        MuxerWrapper muxerWrapper2 = internalTransformer.muxerWrapper;
        DebugViewProvider debugViewProvider2 = internalTransformer.debugViewProvider;
        Clock clock2 = internalTransformer.clock;
        HandlerWrapper eventHandler2 = internalTransformer.eventHandler;
        LogSessionId logSessionId2 = internalTransformer.logSessionId;
        boolean internalFlag = internalTransformer.o;

        ExportEngine engine = new ExportEngine(contextFinal2, finalComp2, builderParams2, muxerFactory2, encoderFactory2,
                decoderFactory2, audioProcessors2, configuredMode2, exportListener, compositionHandler2, muxerWrapper2,
                debugViewProvider2, clock2, eventHandler2, 0L, logSessionId2, internalFlag);
        internalTransformer.engine = engine;
        // The engine thread must be alive before MSG_START is sent. The export then starts
        // asynchronously on that thread, and this method returns without waiting for it.
        engine.verifyInternalThreadAlive();
        engine.internalHandler.sendEmptyMessage(ExportEngine.MSG_START);
        // The progress state and value are set together under progressLock, so a reader holding
        // the same lock sees state 1 with value 0 before real progress arrives.
        synchronized (engine.progressLock) {
            engine.progressState = 1;
            engine.progressValue = 0;
        }

        // The poll runnable is stored on the task before it is posted, so abortTask can remove it
        // from mainHandler.
        ProgressPoll runnable = new ProgressPoll(this, task, transformer);
        task.runnable = runnable;
        this.mainHandler.post(runnable);
    }

    /**
     * Returns JPEG bytes for the frame near timeMs, or null when the retriever yields no frame.
     * The bitmap and the retriever are released on every path, including exceptions.
     */
    public static byte[] generateThumbnail(MethodCall call, String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        Bitmap frame = null;
        try {
            retriever.setDataSource(path);
            Number timeMsArgument = call.argument("timeMs");
            long timeMs = timeMsArgument != null ? timeMsArgument.longValue() : 0L;
            if (timeMs < 0) {
                timeMs = 0;
            }
            // The retriever takes microseconds: timeMs 1500 becomes 1,500,000.
            long timeUs = timeMs * 1000;
            Integer maxWidthArgument = call.argument("maxWidth");
            int maxWidth = maxWidthArgument != null ? maxWidthArgument : 720;
            Integer qualityArgument = call.argument("quality");
            // Quality defaults to 75 and is passed through RangesKt.coerceIn with bounds 1 and 100. maxWidth
            // defaults to 720, and a value of 0 or less disables scaling.
            int quality = RangesKt.coerceIn(qualityArgument != null ? qualityArgument.intValue() : 75, 1, 100);
            String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // A missing or non-numeric width or height stays 0, which turns off the
            // scaled-extraction path below.
            int sourceWidth = 0;
            if (widthString != null) {
                Integer parsedWidth = StringsKt.toIntOrNull(widthString);
                if (parsedWidth != null) {
                    sourceWidth = parsedWidth.intValue();
                }
            }
            String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int sourceHeight = 0;
            if (heightString != null) {
                Integer parsedHeight = StringsKt.toIntOrNull(heightString);
                if (parsedHeight != null) {
                    sourceHeight = parsedHeight.intValue();
                }
            }
            // Frames come out turned by the rotation, so a 90/270 degree video's sides swap here too.
            if (((int) extractLongMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0) {
                int temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }
            // Scaled extraction is used only on API 27 and above, and only when maxWidth is
            // positive, the source is wider than maxWidth, and the height is known.
            boolean needsScaling = Build.VERSION.SDK_INT >= 27 && maxWidth > 0 && sourceWidth > maxWidth && sourceHeight > 0;
            if (!needsScaling) {
                // OPTION_CLOSEST_SYNC returns the sync frame nearest the time, so the frame can
                // come from slightly before or after timeMs.
                frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } else {
                // Keeps the aspect ratio: a 1920x1080 source with maxWidth 720 gives 1080 × 720 /
                // 1920 = 405, and the result is never below 1.
                int targetHeight = (int) ((((double) sourceHeight) * maxWidth) / sourceWidth);
                if (targetHeight < 1) {
                    targetHeight = 1;
                }
                frame = Api27Impl.getScaledFrameAtTime(retriever, timeUs, maxWidth, targetHeight);
            }
            if (frame == null) {
                return null;
            }
            // A second scale covers frames still wider than maxWidth, such as those from the
            // unscaled path below API 27. A 1280x720 frame with maxWidth 720 becomes 720x405.
            if (maxWidth > 0 && frame.getWidth() > maxWidth) {
                int targetHeight2 = (int) ((((double) frame.getHeight()) * maxWidth) / frame.getWidth());
                if (targetHeight2 < 1) {
                    targetHeight2 = 1;
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(frame, maxWidth, targetHeight2, true);
                scaledBitmap.getClass();
                // createScaledBitmap can return its source bitmap, so the original is recycled
                // only when a new bitmap was made. Otherwise it would recycle the bitmap still in
                // use.
                if (scaledBitmap != frame) {
                    frame.recycle();
                }
                // frame now points at the scaled bitmap, so the finally block recycles the bitmap
                // that is actually in use.
                frame = scaledBitmap;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] jpegBytes;
            try {
                // quality is already within 1 to 100, which Bitmap.compress accepts.
                frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
                jpegBytes = out.toByteArray();
            } catch (Throwable th) {
                // 关闭流，并保留原始异常
                CloseableKt.closeFinally(out, th);
                throw th;
            }
            // On success the stream is closed here; on failure, closeFinally closes it.
            out.close();
            return jpegBytes;
        } finally {
            if (frame != null) {
                // The JPEG bytes are already copied out, so the bitmap can be freed even on the
                // success path.
                frame.recycle();
            }
            retriever.release();
        }
    }

    /**
     * Returns width, height, durationMs, byteCount and hasAudio, with width and height swapped for
     * 90 or 270 degree rotation. Throws IllegalArgumentException when the size or duration is
     * unusable. The retriever is released on every path.
     */
    public static Map readVideoInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);
            // A missing value reads as 0 and is rejected below. A file without a video track, for
            // example, has no width and fails.
            int width = (int) extractLongMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int height = (int) extractLongMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // 旋转 90/270 度时交换宽高
            boolean needsSwap = ((int) extractLongMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0;
            if (needsSwap) {
                int temp = width;
                width = height;
                height = temp;
            }
            long durationMs = extractLongMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Sides must be at least 2 pixels, which matches the even short-side rounding in
            // startTranscode, and the duration must be positive.
            if (width < 2 || height < 2 || durationMs <= 0) {
                throw new IllegalArgumentException("视频元数据无效");
            }
            // byteCount is the file length on disk. hasAudio is true only when the metadata value
            // is exactly "yes".
            return MapsKt.mapOf(new Pair("width", Integer.valueOf(width)), new Pair("height", Integer.valueOf(height)), new Pair("durationMs", Long.valueOf(durationMs)), new Pair("byteCount", Long.valueOf(new File(path).length())), new Pair("hasAudio", Boolean.valueOf(Intrinsics.areEqual(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO), "yes"))));
        } finally {
            retriever.release();
        }
    }

    /**
     * Parses a metadata value as a long and falls back to 0 when the value is absent or not a
     * number: "90" gives 90, "abc" gives 0.
     */
    public static final long extractLongMetadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value != null) {
            Long parsed = StringsKt.toLongOrNull(value);
            if (parsed != null) {
                return parsed;
            }
        }
        return 0L;
    }

    /**
     * Acts only while tasks still maps the id to this same Task, so a repeated cancel or an abort
     * after removal does nothing. The result is answered once, and an entry registered later under
     * the same id is not touched.
     */
    public final void abortTask(Task task, String errorCode, String message) {
        String taskId = task.taskId;
        if (tasks.get(taskId) != task) {
            return;
        }
        // The entry is removed first, so any later abort for this task takes the early return
        // above.
        tasks.remove(task.taskId);
        ProgressPoll runnable = task.runnable;
        if (runnable != null) {
            // Stops the pending progress poll so no further progress is sent for this task.
            this.mainHandler.removeCallbacks(runnable);
        }
        Transformer transformer = task.transformer;
        if (transformer != null) {
            Looper looper = transformer.looper;

            // Cancelling touches the Transformer, so this must run on its looper thread.
            if (Looper.myLooper() != looper) {
                throw new IllegalStateException("Transformer is accessed on the wrong thread.");
            }

            TransformerInternal exportInternalTransformer = transformer.transformerInternal;
            // With no export running, only the watchdog is stopped.
            if (exportInternalTransformer == null) {
                transformer.stopWatchdog();
            } else {
                // Cancellation metrics report -1 unless getProgress returns state 2, in which case
                // the holder's progress value is reported.
                int progressState = 0;
                int progressPercent = -1;

                try {
                    // If cancel throws, the metrics, transformerInternal and watchdog are still
                    // reset. The failure is then rethrown, so the file deletion and error reply at
                    // the end are skipped on that path.
                    exportInternalTransformer.cancel();
                } catch (Throwable failure) {
                    ProgressHolder progressHolder2 = new ProgressHolder();
                    if (Looper.myLooper() == looper) {
                        TransformerInternal tempInternalTransformer2 = transformer.transformerInternal;
                        if (tempInternalTransformer2 != null) {
                            progressState = tempInternalTransformer2.getProgress(progressHolder2);
                        }
                        if (transformer.collectsEditingMetrics()) {
                            if (progressState == 2) {
                                progressPercent = progressHolder2.progress;
                            }
                            if (transformer.editingMetricsCollector == null) {
                                transformer.getLogSessionId();
                            }
                            EditingMetricsCollector metricsCollector = transformer.editingMetricsCollector;
                            metricsCollector.getClass();
                            metricsCollector.onExportCancelled(progressPercent);
                        }
                        transformer.transformerInternal = null;
                        transformer.stopWatchdog();
                        throw failure;
                    }
                    throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                }
                ProgressHolder progressHolder = new ProgressHolder();
                if (Looper.myLooper() != looper) {
                    throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                }
                TransformerInternal tempInternalTransformer = transformer.transformerInternal;
                if (tempInternalTransformer != null) {
                    progressState = tempInternalTransformer.getProgress(progressHolder);
                }
                if (transformer.collectsEditingMetrics()) {
                    if (progressState == 2) {
                        progressPercent = progressHolder.progress;
                    }
                    // getLogSessionId is invoked when no collector exists yet; the collector is
                    // then required to be non-null by getClass().
                    if (transformer.editingMetricsCollector == null) {
                        transformer.getLogSessionId();
                    }
                    EditingMetricsCollector metricsCollector = transformer.editingMetricsCollector;
                    metricsCollector.getClass();
                    metricsCollector.onExportCancelled(progressPercent);
                }
                // Clearing transformerInternal lets the Transformer accept another export, as the
                // check in startTranscode requires.
                transformer.transformerInternal = null;
                transformer.stopWatchdog();
            }
        }
        // Only output this task may have begun writing is deleted. Before outputStarted, the path
        // is left as it was.
        if (task.outputStarted) {
            task.outputFile.delete();
        }
        // errorCode is the code the Dart side sees. The fixed text goes in as the error message,
        // and message goes in as the error details.
        task.result.error(errorCode, "视频处理失败", message);
    }

    /**
     * Static so it can be called with a plugin and task passed in. It sends a map of taskId and
     * progress over the channel and expects no reply, and it does nothing once the channel is
     * detached.
     */
    public static final void sendProgress(VideoTranscodePlugin plugin, Task task, double progress) {
        MethodChannel channel = plugin.channel;
        if (channel != null) {
            channel.invokeMethod("transcodeProgress",
                    MapsKt.mapOf(new Pair("taskId", task.taskId), new Pair("progress", progress)), null);
        }
    }
}
