/*
 * Stand-ins for Media3's Transformer.Builder, TransformationRequest, encoder settings, MIME types and
 * muxer support, under the short names VideoTranscodePlugin calls: only the members it uses.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import com.google.common.base.Ascii;
import com.google.common.collect.ImmutableList;

/**
 * Transformer.Builder: b, c the audio and video MIME types, d the request, e the audio processors
 * (r the default ones), g the timeout (unset), i the listeners, l the encoder factory, m the muxer
 * factory, n the looper; the bare ones stay null.
 */
final class f83 {
    static final ImmutableList r = ImmutableList.of();
    final Context a;
    String b;
    String c;
    z73 d;
    ImmutableList e = r;
    int f;
    long g = -9223372036854775807L;
    Object h;
    final ry1 i = new ry1();
    z20 j;
    eq2 k;
    we0 l;
    final cg0 m = new cg0();
    final Looper n = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    q33 o;
    n33 p;
    final rm q = new rm();

    f83(Context context) {
        a = context.getApplicationContext();
    }
}

/** TransformationRequest.Builder: a the output height, b the HDR mode, g and h set the MIME types. */
final class ml {
    int a;
    int b;
    private String audioMimeType;
    private String videoMimeType;

    ml(int hdrMode) {
        b = hdrMode;
    }

    void g(String audioMimeType) {
        this.audioMimeType = audioMimeType;
    }

    void h(String videoMimeType) {
        this.videoMimeType = videoMimeType;
    }

    z73 b() {
        return new z73(a, b, audioMimeType, videoMimeType);
    }
}

/** TransformationRequest: b and c the audio and video MIME types; a() is buildUpon. */
final class z73 {
    private final int outputHeight;
    private final int hdrMode;
    final String b;
    final String c;

    z73(int outputHeight, int hdrMode, String audioMimeType, String videoMimeType) {
        this.outputHeight = outputHeight;
        this.hdrMode = hdrMode;
        b = audioMimeType;
        c = videoMimeType;
    }

    ml a() {
        ml builder = new ml(hdrMode);
        builder.a = outputHeight;
        builder.g(b);
        builder.h(c);
        return builder;
    }
}

/** DefaultEncoderFactory and its builder in one: c the video settings, d the audio settings. */
final class we0 implements cg3 {
    rf3 c;
    gb d;

    we0(Context context) {}

    we0(we0 builder) {
        c = builder.c;
        d = builder.d;
    }
}

/** VideoEncoderSettings. */
final class rf3 {
    rf3(int bitrate, int bitrateMode, int profile, float iFrameIntervalSeconds, int level, int a, int b) {}
}

/** AudioEncoderSettings (a the bitrate), and also ProgressHolder (a the percent). */
final class gb {
    int a;

    gb(int a) {
        this.a = a;
    }

    gb(int a, int b) {
        this.a = a;
    }
}

/** MimeTypes: n normalizes, m and i tell video and audio, h the track type (1 audio, 2 video). */
final class gw1 {
    static String n(String mimeType) {
        return mimeType == null ? null : Ascii.toLowerCase(mimeType);
    }

    static boolean m(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    static boolean i(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    static int h(String mimeType) {
        return i(mimeType) ? 1 : m(mimeType) ? 2 : -1;
    }
}

/** The MP4 muxer's factory; a tells the sample MIME types it takes for a track type. */
final class cg0 implements ud0 {
    final Support a = new Support();

    static final class Support {
        ImmutableList<String> a(int trackType) {
            if (trackType == 2) {
                return ImmutableList.of("video/avc", "video/hevc", "video/mp4v-es", "video/av01");
            }
            return trackType == 1 ? ImmutableList.of("audio/mp4a-latm", "audio/amr-nb", "audio/amr-wb")
                    : ImmutableList.of();
        }
    }
}
