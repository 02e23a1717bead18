package com.vivo.unionsdk.loader;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Draws a shortcut's icon: a small square in one solid colour taken from its label.
 */
public class ShortcutBuilder {
    private static final int ICON_SIZE = 48;

    public Bitmap buildIcon(String label) {
        // Masking the sign keeps the hue in 0..359; a hash of -1 gives 127, a null label 0.
        float hue = ((label == null ? 0 : label.hashCode()) & 0x7fffffff) % 360;
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.HSVToColor(new float[] {hue, 0.6f, 0.8f}));
        return icon;
    }
}
