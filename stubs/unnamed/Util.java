/*
 * Stand-ins for Media3's small utilities and its bare types, under the names VideoTranscodePlugin
 * calls: only the members it uses.
 */
package unnamed;

import java.util.LinkedHashMap;

final class Clock {}

final class Util {
    /** Unset and end of source stay. */
    static long msToUs(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}

/** The events logged; reset() clears them when an export starts. */
final class DebugTraceUtil {
    static final LinkedHashMap events = new LinkedHashMap();

    static synchronized void reset() {
        events.clear();
    }
}

interface EncoderFactory {}

interface DecoderFactory {}

interface MuxerFactory {}

interface VideoFrameProcessorFactory {}

interface DebugViewProvider {}

/** For the application's events. */
interface HandlerWrapper {}

interface CompositionHandler {}
