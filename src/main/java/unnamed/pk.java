package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/** MediaMetadataRetriever's scaled frame extraction, from API 27 on. */
final class pk {
    static Bitmap a(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, 2, width, height);
    }
}
