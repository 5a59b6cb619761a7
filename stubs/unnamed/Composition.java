/*
 * Stand-ins for Media3's composition types, under the names VideoTranscodePlugin calls: only the
 * members it uses. They hold values; the stand-in export in ExportEngine.java reads the first item.
 */
package unnamed;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.List;
import java.util.Set;

/** g an unnamed setting, i a list of markers. */
final class EditedMediaItem {
    final MediaItem mediaItem;
    final long durationUs;
    final int frameRate;
    final to3 g;
    final Effects effects;
    final ImmutableList i;

    EditedMediaItem(Builder builder) {
        mediaItem = builder.mediaItem;
        durationUs = builder.durationUs;
        frameRate = builder.frameRate;
        g = builder.g;
        effects = builder.effects;
        i = builder.h;
    }

    Builder buildUpon() {
        Builder builder = new Builder();
        builder.mediaItem = mediaItem;
        builder.durationUs = durationUs;
        builder.frameRate = frameRate;
        builder.effects = effects;
        builder.g = g;
        builder.h = i;
        return builder;
    }

    static final class Builder {
        MediaItem mediaItem;
        long durationUs;
        int frameRate;
        Effects effects = Effects.EMPTY;
        to3 g;
        ImmutableList h = ImmutableList.of();
    }
}

/** Its items and its track types (1 audio, 2 video; -2: not yet known). */
final class EditedMediaItemSequence {
    final ImmutableList editedMediaItems;
    final ImmutableSet trackTypes;
    final boolean hasAudio;
    final boolean hasVideo;

    EditedMediaItemSequence(Builder builder) {
        editedMediaItems = builder.items.build();
        trackTypes = builder.trackTypes;
        hasAudio = trackTypes.contains(1);
        hasVideo = trackTypes.contains(2);
    }

    static final class Builder {
        final ImmutableList.Builder items = ImmutableList.builder();
        ImmutableSet trackTypes;

        Builder(Set trackTypes) {
            this.trackTypes = ImmutableSet.copyOf(trackTypes);
        }

        Builder(List items) {
            this.items.addAll(items);
            trackTypes = ImmutableSet.of(-2);
        }
    }
}

/** The composition and its builder in one; build() makes a copy. */
final class Composition {
    ImmutableList sequences;
    to3 c;
    Effects effects;
    boolean e;
    int hdrMode;
    boolean g;

    Composition build() {
        Composition composition = new Composition();
        composition.sequences = sequences;
        composition.c = c;
        composition.effects = effects;
        composition.e = e;
        composition.hdrMode = hdrMode;
        composition.g = g;
        return composition;
    }
}

/** A processing setting of an edited item or a composition, passed on unread; s and x the defaults. */
class to3 {
    static final to3 s = new to3();
    static final to3 x = new to3();
}

/** The edited item's setting; s is to3's. */
final class ok2 extends to3 {}

/** A marker put in an edited item's list when its setting is not the default one. */
final class tw2 {
    tw2(to3 setting, boolean inputEnded) {}
}

/** A marker put in each edited item's list before the export. */
final class v63 {
    v63(int kind) {}
}
