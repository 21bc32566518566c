package pl.raldefen.reader.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap helpers.
 */
public class ImageTools {

    /**
     * A plain white bitmap of the given size, used in place of a missing thumbnail.
     */
    public static Bitmap getBitMapWhite(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }
}
