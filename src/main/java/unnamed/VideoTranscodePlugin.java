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
    public Context context;
    public MethodChannel channel;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most two background jobs run at once. Further transcodes or thumbnails queue behind them.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final LinkedHashMap<String, Task> tasks = new LinkedHashMap();

    @Override
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        binding.getClass();
        Context context = binding.getApplicationContext();
        context.getClass();
        this.context = context;

        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "biwan_video_frame");
        channel.setMethodCallHandler(this);
        this.channel = channel;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        binding.getClass();

        // abortTask removes entries from tasks while this loop runs, so the loop must not iterate
        // tasks.values() directly. Every pending task gets a "cancelled" error before the channel
        // is cleared.
        Iterator iterator = CollectionsKt.toList(this.tasks.values()).iterator();
        while (iterator.hasNext()) {
            abortTask((Task) iterator.next(), "cancelled", "已取消视频处理");
        }
        MethodChannel channel = this.channel;
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        // After this, sendProgress finds no channel and drops progress updates. shutdown() still
        // lets jobs already queued on the executor run.
        this.channel = null;
        this.executor.shutdown();
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        call.getClass();

        String method = call.method;
        int hashCode = method.hashCode();

        // This switches on the String hash. Each case re-checks equals() so a different name with
        // the same hash falls to notImplemented.
        switch (hashCode) {
            case -325066015: {
                if (!method.equals("transcodeToMp4")) {
                    result.notImplemented();
                    return;
                }
                String taskId = call.argument("taskId");
                String taskIdKey = taskId == null ? "" : taskId;
                // A missing taskId is stored under the empty-string key. Two calls without an id
                // therefore collide, and the second is rejected as a duplicate.
                if (tasks.containsKey(taskIdKey)) {
                    result.error("duplicate_task", "视频正在处理中", null);
                    return;
                }
                String inputPath = call.argument("inputPath");
                File inputFile = new File(inputPath == null ? "" : inputPath);
                String outputPath = call.argument("outputPath");
                File outputFile = new File(outputPath == null ? "" : outputPath);

                // The input must be an existing regular file, and the output path must not exist
                // yet. Because of the second rule, a leftover output from an earlier run makes the
                // next call fail with invalid_input.
                if (!inputFile.isFile() || outputFile.exists()
                        || Intrinsics.areEqual(inputFile.getAbsolutePath(), outputFile.getAbsolutePath())) {
                    result.error("invalid_input", "输入或输出路径无效", null);
                    return;
                }
                Task task = new Task(taskIdKey, outputFile, result);
                // The task is registered before the work is queued, so a cancelTranscode arriving
                // before the executor picks the work up still finds and aborts it.
                tasks.put(taskIdKey, task);

                executor.execute(new TranscodeJob(this, inputFile, taskIdKey, task, call));
                return;
            }

            case -293567132:
                if (!method.equals("jpegThumbnail")) {
                    result.notImplemented();
                    return;
                }
                break;

            case 1313384251: {
                if (!method.equals("cancelTranscode")) {
                    result.notImplemented();
                    return;
                }
                // An unknown id is ignored, and the call always replies success. Cancelling is
                // idempotent from the caller's side.
                Task task = tasks.get(call.argument("taskId"));
                if (task != null) {
                    abortTask(task, "cancelled", "已取消视频处理");
                }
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

        // jpegThumbnail and videoInfo both reach here and share the same background job.
        executor.execute(new InfoOrThumbnailJob(call, this, result));
    }

    public final void startTranscode(Task task, File input, Map info, int channelCount, MethodCall call) {
        Number startMsArgument = call.argument("startMs");
        // A negative or missing startMs becomes 0.
        long startMs = startMsArgument != null ? startMsArgument.longValue() : 0L;
        if (startMs < 0) {
            startMs = 0;
        }
        long sourceDurationMs = (Long) info.get("durationMs");
        Number durationMsArgument = call.argument("durationMs");
        // Without durationMs the clip runs to the end of the source. For example, a 10000 ms
        // source started at 3000 gives 7000.
        long requestedDurationMs = durationMsArgument != null ? durationMsArgument.longValue() : sourceDurationMs - startMs;

        // A start at or past the source end, or a non-positive length, ends the transcode here.
        if (startMs >= sourceDurationMs || requestedDurationMs <= 0) {
            throw new IllegalArgumentException("裁剪时间无效");
        }
        // The end is clamped to the source length. For example, a 10000 ms source with start 8000
        // and duration 5000 ends at 10000, not 13000.
        long endMs = Math.min(sourceDurationMs, startMs + requestedDurationMs);
        xw0 clippingConfiguration = new xw0();
        long startUs = ie3.T(startMs);
        Preconditions.checkArgument(startUs >= 0);
        clippingConfiguration.a = startUs;
        long endUs = ie3.T(endMs);
        Preconditions.checkArgument(endUs == Long.MIN_VALUE || endUs >= 0);
        clippingConfiguration.b = endUs;
        qs1 clipping = new qs1(clippingConfiguration);
        List streamKeys = Collections.EMPTY_LIST;
        ImmutableList subtitles = ImmutableList.of();
        ss1 liveSettingsBuilder = new ss1();
        vs1 requestInfo = vs1.a;
        Uri uri = Uri.fromFile(input);
        xw0 clippingCopy = clipping.a();
        us1 sourceProperties;
        if (uri != null) {
            sourceProperties = new us1(uri, null, null, streamKeys, subtitles, -9223372036854775807L);
        } else {
            sourceProperties = null;
        }
        rs1 clippingProperties = new rs1(clippingCopy);
        ts1 liveSettings = new ts1(liveSettingsBuilder);
        at1 metadata = at1.C;
        xs1 mediaItem = new xs1("", clippingProperties, sourceProperties, liveSettings, metadata, requestInfo);
        int sourceWidth = (Integer) info.get("width");
        int sourceHeight = (Integer) info.get("height");
        // The short side is limited to the smaller of the source's and the requested one (default
        // 720). It is at least 2, then rounded down to even. For example, 1920x1080 gives 720, and
        // a 481-wide source with maxShortSide 1000 gives 480.
        int shortSide = Math.min(sourceWidth, sourceHeight);
        Integer maxShortSide = call.argument("maxShortSide");
        int requestedShortSide = maxShortSide != null ? maxShortSide.intValue() : 720;
        int rawShortSide = Math.min(shortSide, requestedShortSide);
        if (rawShortSide < 2) {
            rawShortSide = 2;
        }
        int finalShortSide = rawShortSide / 2 * 2;
        ew2 audioResampler = new ew2(false);
        // All output audio is resampled to 44100 Hz.
        audioResampler.c = 44100;
        v00 audioMixer = new v00();
        // Output is mono or stereo. Sources with more than two channels are downmixed to stereo.
        int targetChannelCount = Math.min(channelCount, 2);
        // 默认恒功率声道混音系数（源声道数 -> 目标声道数）
        float[] mixingCoefficients;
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
                // Only 1 to 6 source channels are mapped. A source with 8 channels throws here and
                // aborts the transcode setup.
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
        w00 matrixAudioProcessor = new w00(channelCount, targetChannelCount, mixingCoefficients);
        int mixerId = matrixAudioProcessor.a;
        audioMixer.i.put(mixerId, matrixAudioProcessor);
        List listOf = CollectionsKt.listOf(new nc[]{audioMixer, audioResampler});
        Preconditions.checkArgument(finalShortSide > 0, "shortSide %s must be positive", finalShortSide);
        va2 resize = new va2(-1, finalShortSide, true);
        Integer maxFrameRate = call.argument("maxFrameRate");
        // Output frame rate defaults to 30. Bitrates below default to 1,500,000 bps for video and
        // 64,000 bps for audio.
        int frameRate = maxFrameRate != null ? maxFrameRate.intValue() : 30;
        List listOf2 = CollectionsKt.listOf(new q61[]{resize, new l31(frameRate)});
        sn0 effects = new sn0(listOf, listOf2);
        jn0 itemBuilder = new jn0();
        itemBuilder.a = mediaItem;
        itemBuilder.d = sourceProperties == null ? -9223372036854775807L : ie3.T(sourceProperties.e);
        itemBuilder.e = -2147483647;
        sn0 emptyEffects = sn0.c;
        itemBuilder.g = ok2.s;
        itemBuilder.h = subtitles;
        itemBuilder.f = effects;
        kn0 video = new kn0(itemBuilder);
        // The audio track type is part of the sequence only when readVideoInfo reported hasAudio.
        // A silent source is composed as video only.
        Set audioTypeSet = Intrinsics.areEqual(info.get("hasAudio"), Boolean.TRUE) ? SetsKt.setOf(2, 1) : SetsKt.setOf(2);
        ie0 sequenceBuilder = new ie0(audioTypeSet);
        sequenceBuilder.b.add(video);
        ln0 sequence = new ln0(sequenceBuilder);
        ln0[] extra = new ln0[0];
        ImmutableList.Builder sequencesBuilder = ImmutableList.builderWithExpectedSize(4);
        sequencesBuilder.add(sequence);
        sequencesBuilder.add(extra);
        ImmutableList sequenceList = sequencesBuilder.build();
        o50 compositionBuilder = new o50();
        Preconditions.checkArgument(!sequenceList.isEmpty(), "The composition must contain at least one EditedMediaItemSequence.");
        compositionBuilder.b = ImmutableList.copyOf(sequenceList);
        compositionBuilder.c = to3.x;
        compositionBuilder.d = emptyEffects;
        compositionBuilder.f = 2;
        o50 composition = compositionBuilder.a();
        Context context = this.context;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        we0 encoderFactory = new we0(context);
        Integer videoBitrateArgument = call.argument("videoBitrate");
        int videoBitrate = videoBitrateArgument != null ? videoBitrateArgument.intValue() : 1500000;
        encoderFactory.c = new rf3(videoBitrate, -1, -1, 2.0f, -1, -1, -1);
        Integer audioBitrateArgument = call.argument("audioBitrate");
        int audioBitrate = audioBitrateArgument != null ? audioBitrateArgument.intValue() : 64000;
        encoderFactory.d = new gb(audioBitrate);

        we0 encoderFactory2 = new we0(encoderFactory);
        Context context2 = this.context;
        if (context2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
        }
        f83 transformerBuilder = new f83(context2);
        // The output MIME types are validated and then checked against the muxer's supported
        // sample types. An unsupported type throws before any export state is set.
        String videoMimeType = gw1.n("video/avc");
        Preconditions.checkArgument(gw1.m(videoMimeType), "Not a video MIME type: %s", videoMimeType);
        transformerBuilder.c = videoMimeType;
        String audioMimeType = gw1.n("audio/mp4a-latm");
        Preconditions.checkArgument(gw1.i(audioMimeType), "Not an audio MIME type: %s", audioMimeType);
        transformerBuilder.b = audioMimeType;
        transformerBuilder.l = encoderFactory2;
        TranscodeListener listener = new TranscodeListener(task, this);
        transformerBuilder.i.a(listener);
        z73 requestedParams = transformerBuilder.d;
        ml paramsBuilder;
        if (requestedParams == null) {
            paramsBuilder = new ml(0);
            paramsBuilder.a = -1;
        } else {
            paramsBuilder = requestedParams.a();
        }
        String builderAudioMime = transformerBuilder.b;
        if (builderAudioMime != null) {
            paramsBuilder.g(builderAudioMime);
        }
        String builderVideoMime = transformerBuilder.c;
        if (builderVideoMime != null) {
            paramsBuilder.h(builderVideoMime);
        }
        transformerBuilder.d = paramsBuilder.b();
        String outputAudioMime = transformerBuilder.d.b;
        if (outputAudioMime != null) {
            cg0 muxerSupport = transformerBuilder.m;
            int trackType = gw1.h(outputAudioMime);
            Preconditions.checkState(muxerSupport.a.a(trackType).contains(outputAudioMime),
                    "Unsupported sample MIME type %s", outputAudioMime);
        }
        String outputVideoMime = transformerBuilder.d.c;
        if (outputVideoMime != null) {
            cg0 muxerSupport = transformerBuilder.m;
            int trackType = gw1.h(outputVideoMime);
            Preconditions.checkState(muxerSupport.a.a(trackType).contains(outputVideoMime),
                    "Unsupported sample MIME type %s", outputVideoMime);
        }
        long timeoutMs = transformerBuilder.g;
        Looper looper = transformerBuilder.n;
        g83 transformer = new g83(transformerBuilder.a, transformerBuilder.d, transformerBuilder.e,
                transformerBuilder.f, timeoutMs, transformerBuilder.h, transformerBuilder.i, transformerBuilder.j,
                transformerBuilder.k, transformerBuilder.l, transformerBuilder.m, looper, transformerBuilder.o,
                transformerBuilder.p, transformerBuilder.q);
        // These fields are set before the thread check below, so a later abortTask treats the
        // output as started even if the export returns early here.
        task.transformer = transformer;
        task.outputStarted = true;
        String outputPath = task.outputFile.getPath();

        // The export may only start on the looper the transformer was built with. On any other
        // thread nothing is started, and the task stays registered.
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        // The transformer must not already be exporting.
        Preconditions.checkState(transformer.r == null, "There is already an export in progress.");
        // A watchdog is scheduled only when a timeout is set. It fires the callback listener after
        // timeoutMs.
        if (timeoutMs != -9223372036854775807L) {
            e83 callbackListener = new e83(0, transformer);
            hj3 watchdog = new hj3(timeoutMs, callbackListener);
            transformer.w = watchdog;
            watchdog.d = watchdog.c.schedule(new hq2(13, callbackListener), timeoutMs,
                    TimeUnit.MILLISECONDS);
        }
        transformer.t = composition;
        ArrayList newSequenceList = new ArrayList();
        UnmodifiableListIterator it = composition.b.listIterator(0);

        while (it.hasNext()) {
            ln0 original = (ln0) it.next();
            ArrayList newItemList = new ArrayList();
            UnmodifiableListIterator it2 = original.a.listIterator(0);

            while (it2.hasNext()) {
                kn0 original3 = (kn0) it2.next();
                Preconditions.checkState(original3.i.isEmpty());
                jn0 builder = original3.a();
                // Each item's list is replaced before rebuilding, and the check above requires
                // every item to have an empty list going in.
                builder.h = ImmutableList.copyOf(ImmutableList.of(new v63(1)));
                kn0 resetItem = new kn0(builder);
                to3 originalEffect = resetItem.g;
                if (originalEffect != to3.s) {
                    ImmutableList existingList = resetItem.i;
                    ArrayList withInputEnded = new ArrayList(existingList);
                    resetItem.h.getClass();
                    withInputEnded.add(new tw2(originalEffect, true));
                    jn0 withEndedBuilder = resetItem.a();
                    withEndedBuilder.h = ImmutableList.copyOf(withInputEnded);
                    resetItem = new kn0(withEndedBuilder);
                }
                newItemList.add(resetItem);
            }
            // Every rebuilt sequence must keep at least one item.
            Preconditions.checkArgument(!newItemList.isEmpty());
            ImmutableSet originalTypes = original.b;
            Integer autoTrackType = -2;
            ln0 newSequence;
            if (originalTypes.contains(autoTrackType)) {
                ie0 formatBuilder = new ie0(newItemList);
                boolean hasAudio = original.c;
                Integer audioType = 1;
                Preconditions.checkState(formatBuilder.c.contains(autoTrackType));
                if (hasAudio) {
                    ImmutableSet.Builder list = ImmutableSet.builderWithExpectedSize(4);
                    list.addAll(formatBuilder.c);
                    list.add(audioType);
                    formatBuilder.c = list.build();
                } else {
                    ImmutableSet oldSet = formatBuilder.c;
                    ImmutableSet predicate = ImmutableSet.of(audioType);
                    Preconditions.checkNotNull(oldSet, "set1");
                    formatBuilder.c = Sets.difference(oldSet, predicate).immutableCopy();
                }
                boolean hasVideo = original.d;
                Integer videoType = 2;
                Preconditions.checkState(formatBuilder.c.contains(autoTrackType));
                if (hasVideo) {
                    ImmutableSet.Builder list2 = ImmutableSet.builderWithExpectedSize(4);
                    list2.addAll(formatBuilder.c);
                    list2.add(videoType);
                    formatBuilder.c = list2.build();
                } else {
                    ImmutableSet oldSet2 = formatBuilder.c;
                    ImmutableSet predicate2 = ImmutableSet.of(videoType);
                    Preconditions.checkNotNull(oldSet2, "set1");
                    formatBuilder.c = Sets.difference(oldSet2, predicate2).immutableCopy();
                }
                newSequence = new ln0(formatBuilder);
            } else {
                ie0 formatBuilderList = new ie0(originalTypes);
                formatBuilderList.b.addAll(newItemList);
                newSequence = new ln0(formatBuilderList);
            }
            newSequenceList.add(newSequence);
        }

        o50 updateBuilder = new o50();
        updateBuilder.b = composition.b;
        updateBuilder.c = composition.c;
        updateBuilder.d = composition.d;
        updateBuilder.e = composition.e;
        updateBuilder.f = composition.f;
        updateBuilder.g = composition.g;
        Preconditions.checkArgument(!newSequenceList.isEmpty(), "The composition must contain at least one EditedMediaItemSequence.");
        ImmutableList immutableSequenceList = ImmutableList.copyOf(newSequenceList);
        updateBuilder.b = immutableSequenceList;
        o50 mainComp = updateBuilder.a();
        transformer.s = mainComp;
        transformer.u = outputPath;
        z73 builderParams = transformer.b;
        // A non-zero rotation from the composition is copied into the transmuxing parameters.
        if (mainComp.f != 0) {
            ml paramBuilder = builderParams.a();
            int mainRotation = transformer.s.f;
            paramBuilder.b = mainRotation;
            builderParams = paramBuilder.b();
        }
        LogSessionId logSessionId = transformer.c();
        o50 trackComp = transformer.t;
        trackComp.getClass();

        g8 muxerWrapper = new g8(trackComp, transformer.g, transformer.o, builderParams);
        xc0.b();
        Context contextFinal = transformer.a;
        o50 finalComp = transformer.s;
        finalComp.getClass();
        ud0 muxerFactory = transformer.h;
        cg3 encoderFactory4 = transformer.i;
        z20 decoderFactory = transformer.j;
        ImmutableList configuredItems = transformer.c;
        int configuredMode = transformer.f;
        eq2 processorFactory = transformer.p;
        q33 frameSource = transformer.o;
        rm clock = transformer.m;
        n33 eventLooper = transformer.n;
        ry1 listeners = transformer.k;
        String outputFile = transformer.u;
        outputFile.getClass();

        cf0 internalTransformer = new cf0(contextFinal, finalComp, builderParams, muxerFactory, encoderFactory4,
                decoderFactory, configuredItems, configuredMode, processorFactory, muxerWrapper, frameSource, clock,
                eventLooper, logSessionId, false, listeners, outputFile);
        transformer.r = internalTransformer;
        String internalOutput = internalTransformer.q;
        ry1 listeners2 = internalTransformer.p;
        w90 compositionHandler = internalTransformer.s;
        xy1 eventHandler = new xy1(internalOutput, listeners2, compositionHandler, 0, null);
        Context contextFinal2 = internalTransformer.a;
        o50 finalComp2 = internalTransformer.b;
        z73 builderParams2 = internalTransformer.c;
        ud0 muxerFactory2 = internalTransformer.d;
        cg3 encoderFactory5 = internalTransformer.e;
        z20 decoderFactory2 = internalTransformer.f;
        ImmutableList configuredItems2 = internalTransformer.g;
        int configuredMode2 = internalTransformer.h;
        w90 compositionHandler2 = internalTransformer.s;
        g8 muxerWrapper2 = internalTransformer.j;
        q33 clock2 = internalTransformer.k;
        rm listener2 = internalTransformer.l;
        n33 eventHandler2 = internalTransformer.m;
        LogSessionId logSessionId2 = internalTransformer.n;
        boolean internalFlag = internalTransformer.o;

        k83 trackRunner = new k83(contextFinal2, finalComp2, builderParams2, muxerFactory2, encoderFactory5,
                decoderFactory2, configuredItems2, configuredMode2, eventHandler, compositionHandler2, muxerWrapper2,
                clock2, listener2, eventHandler2, 0L, logSessionId2, internalFlag);
        internalTransformer.t = trackRunner;
        trackRunner.d();
        trackRunner.j.h(1);
        synchronized (trackRunner.r) {
            trackRunner.B = 1;
            trackRunner.C = 0;
        }

        // The progress runnable is kept on the task so abortTask can remove it from the main
        // handler.
        ProgressPoll runnable = new ProgressPoll(this, task, transformer);
        task.runnable = runnable;
        this.mainHandler.post(runnable);
    }

    /**
     * Returns null when no frame can be extracted at the requested time. The retriever is always
     * released, and any bitmap still held is recycled.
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
            // For example, 1500 ms becomes 1,500,000 us. Negative times were clamped to 0 above.
            long timeUs = timeMs * 1000;
            Integer maxWidthArgument = call.argument("maxWidth");
            int maxWidth = maxWidthArgument != null ? maxWidthArgument : 720;
            Integer qualityArgument = call.argument("quality");
            // Quality defaults to 75 and is passed through RangesKt.coerceIn with bounds 1 and 100. maxWidth
            // defaults to 720, and a value of 0 or less disables scaling.
            int quality = RangesKt.coerceIn(qualityArgument != null ? qualityArgument.intValue() : 75, 1, 100);
            String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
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
            // Scaled extraction is used only on API 27 and above, where MediaMetadataRetriever can
            // decode straight to a target size. It also requires a known height and a source wider
            // than maxWidth.
            boolean needsScaling = Build.VERSION.SDK_INT >= 27 && maxWidth > 0 && sourceWidth > maxWidth && sourceHeight > 0;
            if (!needsScaling) {
                frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } else {
                // Height keeps the source aspect. For example, 1920x1080 with maxWidth 720 gives
                // 405, with a minimum of 1.
                int targetHeight = (int) ((((double) sourceHeight) * maxWidth) / sourceWidth);
                if (targetHeight < 1) {
                    targetHeight = 1;
                }
                frame = Api27Impl.getScaledFrameAtTime(retriever, timeUs, maxWidth, targetHeight);
            }
            if (frame == null) {
                return null;
            }
            // This second pass covers frames that still come out wider than maxWidth, such as
            // those extracted at full size before API 27.
            if (maxWidth > 0 && frame.getWidth() > maxWidth) {
                int targetHeight2 = (int) ((((double) frame.getHeight()) * maxWidth) / frame.getWidth());
                if (targetHeight2 < 1) {
                    targetHeight2 = 1;
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(frame, maxWidth, targetHeight2, true);
                scaledBitmap.getClass();
                // createScaledBitmap can return the same bitmap when the size already matches.
                // Recycling it then would destroy the frame about to be compressed.
                if (scaledBitmap != frame) {
                    frame.recycle();
                }
                frame = scaledBitmap;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] jpegBytes;
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
                jpegBytes = out.toByteArray();
            } catch (Throwable th) {
                // 关闭流，并保留原始异常
                CloseableKt.closeFinally(out, th);
                throw th;
            }
            // The stream is closed here only on success. The failure path closes it in the catch
            // above before rethrowing.
            out.close();
            return jpegBytes;
        } finally {
            if (frame != null) {
                frame.recycle();
            }
            retriever.release();
        }
    }

    public static Map readVideoInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(path);
            // Missing or unparsable metadata reads as 0, which the range check below rejects.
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

            // Width and height must each be at least 2 so the even short side computed in
            // startTranscode cannot be 0. Duration must be positive.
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
     * Returns 0 when the key is absent or its value does not parse as a long.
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
     * Only the task currently registered under its id is aborted. A stale Task object whose id was
     * reused, or a second abort of the same task, returns here without touching the map, the
     * transformer or the reply.
     */
    public final void abortTask(Task task, String errorCode, String message) {
        String taskId = task.taskId;
        if (tasks.get(taskId) != task) {
            return;
        }
        // The entry is removed before any teardown, so a second abort or a progress tick arriving
        // during teardown no longer finds the task.
        tasks.remove(task.taskId);
        ProgressPoll runnable = task.runnable;
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
        }
        g83 transformer = task.transformer;
        if (transformer != null) {
            Looper looper = transformer.l;

            if (Looper.myLooper() != looper) {
                throw new IllegalStateException("Transformer is accessed on the wrong thread.");
            }

            cf0 exportInternalTransformer = transformer.r;
            if (exportInternalTransformer == null) {
                transformer.b();
            } else {
                int existingException = 0;
                int errorCode2 = -1;

                try {
                    exportInternalTransformer.a();
                } catch (Throwable failure) {
                    gb errorHolder2 = new gb(0, 0);
                    if (Looper.myLooper() == looper) {
                        cf0 tempInternalTransformer2 = transformer.r;
                        if (tempInternalTransformer2 != null) {
                            existingException = tempInternalTransformer2.b(errorHolder2);
                        }
                        if (transformer.a()) {
                            if (existingException == 2) {
                                errorCode2 = errorHolder2.a;
                            }
                            if (transformer.v == null) {
                                transformer.c();
                            }
                            on0 exportListener = transformer.v;
                            exportListener.getClass();
                            exportListener.e(errorCode2);
                        }
                        transformer.r = null;
                        transformer.b();
                        throw failure;
                    }
                    throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                }
                gb errorHolder = new gb(0, 0);
                if (Looper.myLooper() != looper) {
                    throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                }
                cf0 tempInternalTransformer = transformer.r;
                if (tempInternalTransformer != null) {
                    existingException = tempInternalTransformer.b(errorHolder);
                }
                if (transformer.a()) {
                    if (existingException == 2) {
                        errorCode2 = errorHolder.a;
                    }
                    if (transformer.v == null) {
                        transformer.c();
                    }
                    on0 exportListener = transformer.v;
                    exportListener.getClass();
                    exportListener.e(errorCode2);
                }
                transformer.r = null;
                transformer.b();
            }
        }
        // This flag is set in startTranscode just before the export starts. The output file is
        // therefore deleted only once transcoding may have written it. A task aborted earlier
        // leaves the path alone, and onMethodCall required that path not to exist.
        if (task.outputStarted) {
            task.outputFile.delete();
        }
        // The reply is sent only after the map removal, callback removal, cancellation and
        // deletion above, so the caller never sees the error while output cleanup is still
        // pending.
        task.result.error(errorCode, "视频处理失败", message);
    }

    public static final void sendProgress(VideoTranscodePlugin plugin, Task task, double progress) {
        MethodChannel channel = plugin.channel;
        // Progress for a task is dropped once the plugin is detached from the engine.
        if (channel != null) {
            channel.invokeMethod("transcodeProgress",
                    MapsKt.mapOf(new Pair("taskId", task.taskId), new Pair("progress", progress)), null);
        }
    }
}
