/*
 * Pairs each transition theme with a thumbnail drawable and the FrameEffect list it cycles
 * through. Fixed themes hand out their constructor list unchanged. RANDOM_THEME is built with an
 * empty list and instead returns a fresh shuffled copy of every FrameEffect on each getEffects
 * call.
 */
package top.app.moviemaker.anniversaryvideomaker.theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.transition.FrameSettings.FrameEffect;

/**
 * Transition themes: each one has a thumbnail and the transitions it cycles through.
 */
public enum EffectItem {
    RANDOM_THEME(R.drawable.theme_random),
    /**
     * The wipes are returned in the order listed here: left, up, right, down.
     */
    WIPE_THEME(R.drawable.theme_wipe, FrameEffect.WIPE_LEFT, FrameEffect.WIPE_UP, FrameEffect.WIPE_RIGHT, FrameEffect.WIPE_DOWN),
    CIRCLE_THEME(R.drawable.theme_circle, FrameEffect.CIRCLE),
    BLINDS_THEME(R.drawable.theme_blinds, FrameEffect.BLINDS);

    private final int drawableId;
    private final List<FrameEffect> effects;

    EffectItem(int drawableId, FrameEffect... effects) {
        this.drawableId = drawableId;
        // Arrays.asList wraps the varargs array as a fixed-size list, and this same list is
        // returned on every call, so callers must not add to or remove from it.
        this.effects = Arrays.asList(effects);
    }

    public int getDrawableId() {
        return drawableId;
    }

    /**
     * RANDOM_THEME gives every transition, in a new random order on each call.
     */
    public List<FrameEffect> getEffects() {
        if (this != RANDOM_THEME) {
            return effects;
        }
        // A new ArrayList is built on each call, so shuffling never touches the enum's own list;
        // with six effects the caller gets all six in a random order.
        List<FrameEffect> all = new ArrayList<>(Arrays.asList(FrameEffect.values()));
        Collections.shuffle(all);
        return all;
    }
}
