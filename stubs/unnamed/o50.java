/*
 * Stand-ins for Media3's composition types, under the short names VideoTranscodePlugin calls: only
 * the members it uses. They hold values; the stand-in export in k83.java reads the first item.
 */
package unnamed;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.List;
import java.util.Set;

/** EditedMediaItem.Builder. */
final class jn0 {
    xs1 a;
    long d;
    int e;
    sn0 f = sn0.c;
    to3 g;
    ImmutableList h = ImmutableList.of();
}

/** EditedMediaItem; a() is buildUpon. */
final class kn0 {
    final xs1 mediaItem;
    final long durationUs;
    final int frameRate;
    final to3 g;
    final sn0 h;
    final ImmutableList i;

    kn0(jn0 builder) {
        mediaItem = builder.a;
        durationUs = builder.d;
        frameRate = builder.e;
        g = builder.g;
        h = builder.f;
        i = builder.h;
    }

    jn0 a() {
        jn0 builder = new jn0();
        builder.a = mediaItem;
        builder.d = durationUs;
        builder.e = frameRate;
        builder.f = h;
        builder.g = g;
        builder.h = i;
        return builder;
    }
}

/** EditedMediaItemSequence.Builder: b the items' builder, c the track types (-2: not yet known). */
final class ie0 {
    final ImmutableList.Builder b = ImmutableList.builder();
    ImmutableSet c;

    ie0(Set trackTypes) {
        c = ImmutableSet.copyOf(trackTypes);
    }

    ie0(List items) {
        b.addAll(items);
        c = ImmutableSet.of(-2);
    }
}

/** EditedMediaItemSequence: a its items, b its track types, c and d whether they hold audio, video. */
final class ln0 {
    final ImmutableList a;
    final ImmutableSet b;
    final boolean c;
    final boolean d;

    ln0(ie0 builder) {
        a = builder.b.build();
        b = builder.c;
        c = b.contains(1);
        d = b.contains(2);
    }
}

/** Composition and its builder in one: b the sequences, f the HDR mode; a() builds a copy. */
final class o50 {
    ImmutableList b;
    to3 c;
    sn0 d;
    boolean e;
    int f;
    boolean g;

    o50 a() {
        o50 composition = new o50();
        composition.b = b;
        composition.c = c;
        composition.d = d;
        composition.e = e;
        composition.f = f;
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
