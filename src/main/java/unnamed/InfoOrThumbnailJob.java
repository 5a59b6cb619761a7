package unnamed;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The background part of videoInfo and jpegThumbnail, on the file in inputPath: replies on the main
 * thread with readVideoInfo's map or the JPEG bytes (null when no frame), or with invalid_input when
 * the file can't be read or its metadata is invalid.
 */
final class InfoOrThumbnailJob implements Runnable {
    private final MethodCall call;
    private final VideoTranscodePlugin plugin;
    private final MethodChannel.Result result;

    InfoOrThumbnailJob(MethodCall call, VideoTranscodePlugin plugin, MethodChannel.Result result) {
        this.call = call;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        String path = call.argument("inputPath");
        Object reply;
        try {
            reply = call.method.equals("videoInfo")
                    ? VideoTranscodePlugin.readVideoInfo(path)
                    : VideoTranscodePlugin.generateThumbnail(call, path);
        } catch (Exception e) {
            plugin.mainHandler.post(() -> result.error("invalid_input", e.getMessage(), null));
            return;
        }
        plugin.mainHandler.post(() -> result.success(reply));
    }
}
