/*
 * Robolectric tests of the video channel: video info, JPEG thumbnails, transcodeToMp4 with its
 * progress calls, cancellation and detaching. setUp writes seeded random bytes as in.mp4. Each
 * test then uses Example.video so the shadowed decoder and extractor describe that file with a
 * chosen size, rotation, duration and number of audio channels. Every call made back to Dart must
 * be transcodeProgress, and its argument maps are collected in progress. transcode sends without
 * waiting, so a test can run the looper until progress appears, then cancel the export or destroy
 * the activity while it is still running.
 */
package com.example.biwan_flutter;

import static com.example.biwan_flutter.Example.call;
import static com.example.biwan_flutter.Example.runUntil;
import static com.example.biwan_flutter.Example.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.common.collect.ObjectArrays;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoTranscodeTest {
    private static final String CHANNEL = "biwan_video_frame";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Argument maps of the transcodeProgress calls, in the order they came.
     */
    private final List<Map> progress = new ArrayList<>();
    private File video;
    private File output;

    @Before
    public void setUp() throws Exception {
        controller = Example.start();
        activity = controller.get();
        activity.getFlutterEngine().getDartExecutor().onPlatformCall = (channel, call) -> {
            assertEquals("transcodeProgress", call.method);
            progress.add((Map) call.arguments);
        };
        video = new File(activity.getCacheDir(), "in.mp4");
        byte[] bytes = new byte[100_000];
        // A fixed seed gives the same 100,000 bytes on each run; that count is the byteCount
        // videoInfo reports.
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        output = new File(activity.getCacheDir(), "out.mp4");
    }

    private Reply transcode(String taskId, Object... more) {
        Object[] args = {"taskId", taskId, "inputPath", video.getPath(), "outputPath", output.getPath()};
        // Any extra keys and values follow the three required pairs; nothing runs the looper, so
        // the caller decides when to wait.
        return send(activity, CHANNEL, "transcodeToMp4", ObjectArrays.concat(args, more, Object.class));
    }

    @Test
    public void videoInfoSwapsARotatedVideosSides() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 90, 10_000, 2);
        Map info = (Map) call(activity, CHANNEL, "videoInfo", "inputPath", video.getPath()).value;
        // Rotation 90 swaps the sides: the 1920x1080 source is reported as 1080 wide and 1920
        // high. hasAudio follows from its 2 audio channels.
        assertEquals(Map.of("width", 1080, "height", 1920, "durationMs", 10_000L, "byteCount", 100_000L,
                "hasAudio", true), info);
    }

    @Test
    public void videoInfoRejectsInvalidMetadata() throws Exception {
        // A 1-pixel width, a zero duration and a file the decoder doesn't know each give
        // invalid_input.
        Example.video(video.getPath(), 1, 1080, 0, 10_000, 0);
        assertEquals("invalid_input", call(activity, CHANNEL, "videoInfo", "inputPath", video.getPath()).errorCode);
        File still = new File(activity.getCacheDir(), "still.mp4");
        Example.video(still.getPath(), 640, 480, 0, 0, 0);
        assertEquals("invalid_input", call(activity, CHANNEL, "videoInfo", "inputPath", still.getPath()).errorCode);
        assertEquals("invalid_input", call(activity, CHANNEL, "videoInfo", "inputPath", "/unknown.mp4").errorCode);
    }

    @Test
    public void jpegThumbnailIsScaledToMaxWidth() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        byte[] jpeg = (byte[]) call(activity, CHANNEL, "jpegThumbnail", "inputPath", video.getPath(),
                "timeMs", 1500, "maxWidth", 720).value;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(720, image.getWidth());
        // The 1920x1080 frame scaled to 720 wide is 1080 × 720 / 1920 = 405 high.
        assertEquals(405, image.getHeight());
        File portrait = new File(activity.getCacheDir(), "portrait.mp4");
        Example.video(portrait.getPath(), 1920, 1080, 90, 10_000, 2);
        jpeg = (byte[]) call(activity, CHANNEL, "jpegThumbnail", "inputPath", portrait.getPath(),
                "timeMs", 1500, "maxWidth", 720).value;
        image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(720, image.getWidth());
        // Rotated, the frame is 1080 wide and 1920 high; at 720 wide it becomes 1920 × 720 / 1080
        // = 1280 high.
        assertEquals(1280, image.getHeight());
    }

    @Test
    public void transcodeToMp4WritesTheOutputWithProgress() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        Reply reply = transcode("t1");
        runUntil(() -> reply.done);
        assertEquals(output.getPath(), reply.value);
        // Under these shadows the export copies the input unchanged, so the two files compare
        // equal byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(output.toPath()));
        assertFalse(progress.isEmpty());
        for (Map call : progress) {
            assertEquals("t1", call.get("taskId"));
            double value = (Double) call.get("progress");
            // ProgressPoll divides the export's percentage by 100, so each value arrives as a
            // Double from 0 to 1.
            assertTrue(value >= 0 && value <= 1);
        }
    }

    @Test
    public void silentVideoTranscodes() throws Exception {
        Example.video(video.getPath(), 640, 480, 0, 3_000, 0);
        // With no audio track, audioChannelCount gives 0, and the transcode still completes.
        Reply reply = transcode("silent");
        runUntil(() -> reply.done);
        assertEquals(output.getPath(), reply.value);
    }

    @Test
    public void transcodeToMp4RejectsBadCalls() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        Reply first = transcode("same");
        // The duplicate is refused at once, while the first task is still registered; no looper
        // run is needed to see the error.
        Reply second = transcode("same");
        assertEquals("duplicate_task", second.errorCode);
        runUntil(() -> first.done);
        // The first call left out.mp4 in place, so the same call under a new id is refused; so is
        // a missing input file.
        assertEquals("invalid_input", call(activity, CHANNEL, "transcodeToMp4", "taskId", "t2",
                "inputPath", video.getPath(), "outputPath", output.getPath()).errorCode);
        assertEquals("invalid_input", call(activity, CHANNEL, "transcodeToMp4", "taskId", "t3",
                "inputPath", "/none.mp4", "outputPath", new File(activity.getCacheDir(), "o.mp4").getPath()).errorCode);
    }

    @Test
    public void invalidClipFailsAndFreesItsTask() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        // Starting at 10,000 ms in a 10,000 ms video leaves nothing to export. The same id is
        // reused next, which works only because the failed task was unregistered.
        Reply late = transcode("clip", "startMs", 10_000);
        runUntil(() -> late.done);
        assertEquals("transcode_failed", late.errorCode);
        // A zero-length clip fails too; neither failure leaves an output file.
        Reply empty = transcode("clip", "startMs", 1_000, "durationMs", 0);
        runUntil(() -> empty.done);
        assertEquals("transcode_failed", empty.errorCode);
        assertFalse(output.exists());
    }

    @Test
    public void eightChannelSourceFails() throws Exception {
        // An 8-channel audio track passes the input checks but makes the transcode itself fail.
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 8);
        Reply reply = transcode("eight");
        runUntil(() -> reply.done);
        assertEquals("transcode_failed", reply.errorCode);
    }

    @Test
    public void cancelTranscodeStopsTheExport() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        Reply reply = transcode("c1");
        runUntil(() -> !progress.isEmpty());
        // The export has started writing by the time progress is reported, so cancelling has a
        // file to delete.
        assertTrue(output.exists());
        assertNull(call(activity, CHANNEL, "cancelTranscode", "taskId", "c1").value);
        assertEquals("cancelled", reply.errorCode);
        assertFalse(output.exists());
        int seen = progress.size();
        // If ProgressPoll were still posted, a simulated second would run it about ten times at
        // 100 ms intervals; the unchanged count shows it was removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(seen, progress.size());
        // Cancelling an unknown id does nothing and still answers with null.
        assertNull(call(activity, CHANNEL, "cancelTranscode", "taskId", "unknown").value);
    }

    @Test
    public void detachCancelsOpenTasks() throws Exception {
        Example.video(video.getPath(), 1920, 1080, 0, 10_000, 2);
        Reply reply = transcode("d1");
        runUntil(() -> !progress.isEmpty());
        // Destroying the activity cancels the open task: its reply gets cancelled, and the partial
        // output is deleted.
        controller.pause().stop().destroy();
        assertEquals("cancelled", reply.errorCode);
        assertFalse(output.exists());
    }
}
