package com.almefen.changer.Helpers;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Holds the typeface that the screens set on their texts.
 */
public class FontsHelper {

    public Typeface font;

    public FontsHelper(Context context) {
        // The system's medium sans-serif family. The context is not used.
        font = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }
}
