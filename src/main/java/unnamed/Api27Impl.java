/*
 * Returns the sync frame closest to timeUs, which may lie before or after it, scaled by the
 * retriever to width by height.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/** MediaMetadataRetriever's scaled frame extraction, from API 27 on. */
final class Api27Impl {
    static Bitmap getScaledFrameAtTime(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }
}
