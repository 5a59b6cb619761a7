/*
 * Stand-ins for Media3's MediaItem and its parts, under the short names VideoTranscodePlugin calls:
 * only the members it uses. They hold values; the stand-in export in k83.java reads the source uri.
 */
package unnamed;

import android.net.Uri;
import com.google.common.collect.ImmutableList;
import java.util.List;

/** MediaItem. */
final class xs1 {
    final us1 localConfiguration;

    xs1(String mediaId, rs1 clipping, us1 localConfiguration, ts1 liveConfiguration, at1 metadata, vs1 request) {
        this.localConfiguration = localConfiguration;
    }
}

/** MediaItem.ClippingConfiguration.Builder: start and end in microseconds. */
final class xw0 {
    long a;
    long b = Long.MIN_VALUE;
}

/** MediaItem.ClippingConfiguration. */
final class qs1 {
    private final long startUs;
    private final long endUs;

    qs1(xw0 builder) {
        startUs = builder.a;
        endUs = builder.b;
    }

    /** buildUpon. */
    xw0 a() {
        xw0 builder = new xw0();
        builder.a = startUs;
        builder.b = endUs;
        return builder;
    }
}

/** MediaItem.ClippingProperties. */
final class rs1 {
    rs1(xw0 builder) {}
}

/** MediaItem.LocalConfiguration: the source uri, and e the image duration in milliseconds. */
final class us1 {
    final Uri uri;
    final long e;

    us1(Uri uri, String mimeType, Object drm, List streamKeys, ImmutableList subtitles, long imageDurationMs) {
        this.uri = uri;
        this.e = imageDurationMs;
    }
}

/** MediaItem.LiveConfiguration.Builder. */
final class ss1 {}

/** MediaItem.LiveConfiguration. */
final class ts1 {
    ts1(ss1 builder) {}
}

/** MediaItem.RequestMetadata, a the empty one. */
final class vs1 {
    static final vs1 a = new vs1();
}

/** MediaMetadata, C the empty one. */
final class at1 {
    static final at1 C = new at1();
}
