// Replacement for com.sticker.view.StickerListener: what a TextSticker reports to the Context it was made with.
package com.sticker.view;

import android.view.View;
import android.widget.FrameLayout;

public interface StickerListener {

    /** The words were tapped (view is the text; its parent's parent is the sticker). */
    void onTapListener(View view);

    /** The sticker is about to be moved, turned, resized, edited or deleted. */
    void onStickerSelected(TextSticker sticker);

    /** The sticker's box moved or changed size. */
    void updateLayoutParams(FrameLayout.LayoutParams params);

    /** The delete handle was tapped. */
    void onStickerDeleted();

    /** The words were tapped twice. */
    void onStickerEdit();

    /** The controls were hidden. */
    void onStickerDismissed();
}
