/*
 * Stand-ins for Media3's effects, under the names VideoTranscodePlugin calls: only the members it
 * uses. The stand-in export in ExportEngine.java applies none of them.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Audio processors and video effects. */
final class Effects {
    static final Effects EMPTY = new Effects(List.of(), List.of());

    Effects(List audioProcessors, List videoEffects) {}
}

abstract class AudioProcessor {}

final class ChannelMixingAudioProcessor extends AudioProcessor {
    final Map<Integer, ChannelMixingMatrix> matrixByInputChannelCount = new HashMap<>();
}

final class ChannelMixingMatrix {
    final int inputChannelCount;

    ChannelMixingMatrix(int inputChannelCount, int outputChannelCount, float[] coefficients) {
        this.inputChannelCount = inputChannelCount;
    }
}

final class SonicAudioProcessor extends AudioProcessor {
    int outputSampleRateHz = -1;

    SonicAudioProcessor(boolean keepDefaultSampleRate) {}
}

/** A video effect. */
interface Effect {}

/** The output's size, here its short side. */
final class Presentation implements Effect {
    Presentation(int width, int height, boolean shortSide) {}
}

/** The output frame rate. */
final class FrameDropEffect implements Effect {
    FrameDropEffect(int frameRate) {}
}
