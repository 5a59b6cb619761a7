/*
 * Stand-ins for Media3's checks and small utilities, and its bare types, under the short names
 * VideoTranscodePlugin calls: only the members it uses. The checks hand on to Guava's.
 */
package unnamed;

import android.os.Build;
import com.google.common.base.Preconditions;
import java.util.LinkedHashMap;

/** Assertions: checkArgument and checkState. */
final class uq1 {
    static void t(boolean expression) {
        Preconditions.checkArgument(expression);
    }

    static void p(int value, String template, boolean expression) {
        Preconditions.checkArgument(expression, template, value);
    }

    static void r(String message, boolean expression) {
        Preconditions.checkArgument(expression, message);
    }

    static void s(String template, boolean expression, Object value) {
        Preconditions.checkArgument(expression, template, value);
    }

    static void D(String template, boolean expression, Object value) {
        Preconditions.checkState(expression, template, value);
    }

    static void C(String message, boolean expression) {
        Preconditions.checkState(expression, message);
    }

    static void E(boolean expression) {
        Preconditions.checkState(expression);
    }
}

/** Clock; l and m throw IllegalArgumentException and IllegalStateException. */
final class rm {
    static void l(String message) {
        throw new IllegalArgumentException(message);
    }

    static void m(String message) {
        throw new IllegalStateException(message);
    }
}

/** Util: a the device's debug info, T milliseconds to microseconds (unset and end of source stay). */
final class ie3 {
    static final String a = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    static long T(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}

/** Message concatenation. */
final class oq0 {
    static String e(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    static String g(String a, int b, String c, int d, String e) {
        return a + b + c + d + e;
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
