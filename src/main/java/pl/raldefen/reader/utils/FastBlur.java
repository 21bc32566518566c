package pl.raldefen.reader.utils;

import android.graphics.Bitmap;

import timber.log.Timber;

/**
 * Blurs a bitmap cheaply: it is scaled down first, then box-blurred a few times horizontally and
 * vertically, which comes close to a gaussian blur.
 */
public class FastBlur {

    private static final int PASSES = 3;

    /**
     * @param source bitmap to blur, left unchanged
     * @param scale  size of the result relative to the source, e.g. 0.4f
     * @param radius blur radius in pixels of the scaled bitmap
     * @return a new blurred bitmap, or null when the input is unusable or memory runs out
     */
    public static Bitmap fastBlur(Bitmap source, float scale, int radius) {
        if (source == null || radius < 1 || scale <= 0) {
            return null;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, false);
            // createScaledBitmap may hand back the source itself, so the pixels go to a copy.
            Bitmap bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);
            if (bitmap == null) {
                return null;
            }
            int[] pixels = new int[width * height];
            int[] buffer = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int pass = 0; pass < PASSES; pass++) {
                for (int y = 0; y < height; y++) {
                    blurLine(pixels, buffer, y * width, 1, width, radius);
                }
                for (int x = 0; x < width; x++) {
                    blurLine(buffer, pixels, x, width, height, radius);
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException e) {
            Timber.e(e, "Problem with blurring bitmap");
            return null;
        }
    }

    /**
     * Box blur of one row or column: each output pixel is the mean of the 2 * radius + 1 pixels
     * around it, with the edge pixels repeated beyond the ends.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        int window = 2 * radius + 1;
        int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        for (int i = -radius; i <= radius; i++) {
            int color = in[start + clamp(i, length) * step];
            sumA += color >>> 24;
            sumR += (color >> 16) & 0xff;
            sumG += (color >> 8) & 0xff;
            sumB += color & 0xff;
        }
        for (int i = 0; i < length; i++) {
            out[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16)
                    | ((sumG / window) << 8) | (sumB / window);
            int leaving = in[start + clamp(i - radius, length) * step];
            int entering = in[start + clamp(i + radius + 1, length) * step];
            sumA += (entering >>> 24) - (leaving >>> 24);
            sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
            sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
            sumB += (entering & 0xff) - (leaving & 0xff);
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
