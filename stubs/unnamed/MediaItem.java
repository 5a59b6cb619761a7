/*
 * Stand-ins for Media3's MediaItem and its parts, under the names VideoTranscodePlugin calls: only
 * the members it uses. They hold values; the stand-in export in ExportEngine.java reads the source uri.
 */
package unnamed;

import android.net.Uri;
import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * The constructor keeps only the local configuration and drops the id, clipping, live settings and
 * metadata, which a real MediaItem keeps. ClippingProperties likewise keeps nothing of its
 * builder.
 */
final class MediaItem {
    final LocalConfiguration localConfiguration;

    MediaItem(String mediaId, ClippingProperties clipping, LocalConfiguration localConfiguration,
            LiveConfiguration liveConfiguration, MediaMetadata metadata, RequestMetadata request) {
        this.localConfiguration = localConfiguration;
    }

    static final class ClippingConfiguration {
        private final long startUs;
        private final long endUs;

        ClippingConfiguration(Builder builder) {
            startUs = builder.startPositionUs;
            endUs = builder.endPositionUs;
        }

        Builder buildUpon() {
            Builder builder = new Builder();
            builder.startPositionUs = startUs;
            builder.endPositionUs = endUs;
            return builder;
        }

        static final class Builder {
            long startPositionUs;
            long endPositionUs = Long.MIN_VALUE;
        }
    }

    static final class ClippingProperties {
        ClippingProperties(ClippingConfiguration.Builder builder) {}
    }

    /** The source uri, and the image duration in milliseconds. */
    static final class LocalConfiguration {
        final Uri uri;
        final long imageDurationMs;

        LocalConfiguration(Uri uri, String mimeType, Object drm, List streamKeys, ImmutableList subtitles,
                long imageDurationMs) {
            this.uri = uri;
            this.imageDurationMs = imageDurationMs;
        }
    }

    static final class LiveConfiguration {
        LiveConfiguration(Builder builder) {}

        static final class Builder {}
    }

    static final class RequestMetadata {
        static final RequestMetadata EMPTY = new RequestMetadata();
    }
}

final class MediaMetadata {
    static final MediaMetadata EMPTY = new MediaMetadata();
}
