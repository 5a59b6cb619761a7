/*
 * Stand-in for the device's media decoder behind MediaMetadataRetriever: a Robolectric shadow, on
 * for every Robolectric run (robolectric.properties). A video registered with addVideo answers its
 * metadata, and at any time within it a frame of one solid colour, turned by its rotation like the
 * device's frames, at full size or fitted into the size asked. Nothing is decoded.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * addVideo files a video's metadata under its path, and once a retriever's data source is set to
 * that path, both frame methods read its size, rotation and duration back. The option argument is
 * ignored here, whereas on a device it chooses between the nearest sync frame and the exact frame.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMediaDecoder extends ShadowMediaMetadataRetriever {
    public static void addVideo(String path, int width, int height, int rotation, long durationMs, boolean hasAudio) {
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        if (hasAudio) {
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        int[] size = displaySize();
        return size == null ? null : frame(timeUs, size[0], size[1]);
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        int[] size = displaySize();
        if (size == null) {
            return null;
        }
        double scale = Math.min((double) dstWidth / size[0], (double) dstHeight / size[1]);
        return frame(timeUs, Math.max(1, (int) Math.round(size[0] * scale)), Math.max(1, (int) Math.round(size[1] * scale)));
    }

    private int[] displaySize() {
        String width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        if (width == null || height == null) {
            return null;
        }
        boolean turned = Integer.parseInt(extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0;
        return turned ? new int[] {Integer.parseInt(height), Integer.parseInt(width)}
                : new int[] {Integer.parseInt(width), Integer.parseInt(height)};
    }

    private Bitmap frame(long timeUs, int width, int height) {
        String duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration == null || timeUs < 0 || timeUs > Long.parseLong(duration) * 1000) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 110, 200));
        return frame;
    }
}
