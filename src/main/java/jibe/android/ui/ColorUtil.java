package jibe.android.ui;

import android.graphics.Color;

public class ColorUtil {

    private static final float DARKER_FACTOR = 0.7f;

    private ColorUtil() {
    }

    /**
     * Each of red, green and blue is scaled down; alpha stays.
     */
    public static int darker(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKER_FACTOR),
                (int) (Color.green(color) * DARKER_FACTOR),
                (int) (Color.blue(color) * DARKER_FACTOR));
    }
}
