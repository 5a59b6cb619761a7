/*
 * Stand-ins for Media3's effects, under the short names VideoTranscodePlugin calls: only the members
 * it uses. The stand-in export in k83.java applies none of them.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Effects: audio processors and video effects; c the empty one. */
final class sn0 {
    static final sn0 c = new sn0(List.of(), List.of());

    sn0(List audioProcessors, List videoEffects) {}
}

/** AudioProcessor. */
abstract class nc {}

/** ChannelMixingAudioProcessor: i its mixing matrices by input channel count. */
final class v00 extends nc {
    final Map<Integer, w00> i = new HashMap<>();
}

/** ChannelMixingMatrix: a the input channel count. */
final class w00 {
    final int a;

    w00(int inputChannelCount, int outputChannelCount, float[] coefficients) {
        this.a = inputChannelCount;
    }
}

/** SonicAudioProcessor: c the output sample rate in Hz. */
final class ew2 extends nc {
    int c = -1;

    ew2(boolean keepDefaultSampleRate) {}
}

/** Video Effect. */
interface q61 {}

/** Presentation: the output's size, here its short side. */
final class va2 implements q61 {
    va2(int width, int height, boolean shortSide) {}
}

/** FrameDropEffect: the output frame rate. */
final class l31 implements q61 {
    l31(int frameRate) {}
}
