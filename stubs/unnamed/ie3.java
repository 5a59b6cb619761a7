/*
 * Stand-ins for Media3's small utilities and its bare types, under the short names
 * VideoTranscodePlugin calls: only the members it uses.
 */
package unnamed;

import java.util.LinkedHashMap;

/** Clock. */
final class rm {}

/** Util: T milliseconds to microseconds (unset and end of source stay). */
final class ie3 {
    static long T(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}

/** DebugTraceUtil: a the events logged, b() clears them when an export starts. */
final class xc0 {
    static final LinkedHashMap a = new LinkedHashMap();

    static synchronized void b() {
        a.clear();
    }
}

/** Codec.EncoderFactory. */
interface cg3 {}

/** Codec.DecoderFactory. */
interface z20 {}

/** Muxer.Factory. */
interface ud0 {}

/** VideoFrameProcessor.Factory. */
interface eq2 {}

/** DebugViewProvider. */
interface q33 {}

/** HandlerWrapper for the application's events. */
interface n33 {}

/** The composition's handler. */
interface w90 {}
