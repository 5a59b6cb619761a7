package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The background part of transcodeToMp4: reads the source's info and its audio channel count, then
 * starts the transcode on the main thread while its task is still registered. A failure, there or
 * here, goes through abortTask.
 */
final class TranscodeJob implements Runnable {
    private final VideoTranscodePlugin plugin;
    private final File input;
    private final String taskId;
    private final Task task;
    private final MethodCall call;

    TranscodeJob(VideoTranscodePlugin plugin, File input, String taskId, Task task, MethodCall call) {
        this.plugin = plugin;
        this.input = input;
        this.taskId = taskId;
        this.task = task;
        this.call = call;
    }

    @Override
    public void run() {
        Map info;
        int channelCount;
        try {
            info = VideoTranscodePlugin.readVideoInfo(input.getPath());
            channelCount = audioChannelCount(input.getPath());
        } catch (IOException | RuntimeException e) {
            plugin.mainHandler.post(() -> plugin.abortTask(task, "transcode_failed", e.getMessage()));
            return;
        }
        plugin.mainHandler.post(() -> {
            if (plugin.tasks.get(taskId) != task) {
                return;
            }
            try {
                plugin.startTranscode(task, input, info, channelCount, call);
            } catch (RuntimeException e) {
                plugin.abortTask(task, "transcode_failed", e.getMessage());
            }
        });
    }

    /** The channel count of the source's first audio track, 0 without audio. */
    private static int audioChannelCount(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
            return 0;
        } finally {
            extractor.release();
        }
    }
}
