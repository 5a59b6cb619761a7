/*
 * Stand-ins for Media3's TransformationRequest, encoder settings, MIME types and muxer support,
 * under the names VideoTranscodePlugin calls: only the members it uses.
 */
package unnamed;

import android.content.Context;
import com.google.common.base.Ascii;
import com.google.common.collect.ImmutableList;

/**
 * The request keeps its values as Media3's does, but both encoder settings classes here drop every
 * argument, so none can be read back.
 */
final class TransformationRequest {
    private final int outputHeight;
    private final int hdrMode;
    final String audioMimeType;
    final String videoMimeType;

    TransformationRequest(int outputHeight, int hdrMode, String audioMimeType, String videoMimeType) {
        this.outputHeight = outputHeight;
        this.hdrMode = hdrMode;
        this.audioMimeType = audioMimeType;
        this.videoMimeType = videoMimeType;
    }

    Builder buildUpon() {
        Builder builder = new Builder(hdrMode);
        builder.outputHeight = outputHeight;
        builder.setAudioMimeType(audioMimeType);
        builder.setVideoMimeType(videoMimeType);
        return builder;
    }

    static final class Builder {
        int outputHeight;
        int hdrMode;
        private String audioMimeType;
        private String videoMimeType;

        Builder(int hdrMode) {
            this.hdrMode = hdrMode;
        }

        void setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
        }

        void setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
        }

        TransformationRequest build() {
            return new TransformationRequest(outputHeight, hdrMode, audioMimeType, videoMimeType);
        }
    }
}

/** The factory and its builder in one. */
final class DefaultEncoderFactory implements EncoderFactory {
    VideoEncoderSettings videoEncoderSettings;
    AudioEncoderSettings audioEncoderSettings;

    DefaultEncoderFactory(Context context) {}

    DefaultEncoderFactory(DefaultEncoderFactory builder) {
        videoEncoderSettings = builder.videoEncoderSettings;
        audioEncoderSettings = builder.audioEncoderSettings;
    }
}

final class VideoEncoderSettings {
    VideoEncoderSettings(int bitrate, int bitrateMode, int profile, float iFrameIntervalSeconds, int level, int a,
            int b) {}
}

final class AudioEncoderSettings {
    AudioEncoderSettings(int bitrate) {}
}

/** An export's progress in percent. */
final class ProgressHolder {
    int progress;
}

final class MimeTypes {
    /**
     * This only lowercases; Media3 also maps some alias types to a standard name.
     */
    static String normalizeMimeType(String mimeType) {
        return mimeType == null ? null : Ascii.toLowerCase(mimeType);
    }

    static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /** 1 audio, 2 video. */
    static int getTrackType(String mimeType) {
        // Any type but audio or video gives -1 here, where Media3 also has text and image track
        // types.
        return isAudio(mimeType) ? 1 : isVideo(mimeType) ? 2 : -1;
    }
}

/** The MP4 muxer's factory; its support tells the sample MIME types it takes for a track type. */
final class DefaultMuxerFactory implements MuxerFactory {
    final Support support = new Support();

    static final class Support {
        ImmutableList<String> getSupportedSampleMimeTypes(int trackType) {
            if (trackType == 2) {
                return ImmutableList.of("video/avc", "video/hevc", "video/mp4v-es", "video/av01");
            }
            return trackType == 1 ? ImmutableList.of("audio/mp4a-latm", "audio/amr-nb", "audio/amr-wb")
                    : ImmutableList.of();
        }
    }
}
