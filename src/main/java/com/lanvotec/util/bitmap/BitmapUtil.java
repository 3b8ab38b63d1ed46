/*
 * Downscales images from a file or a byte array in two passes. A bounds-only decode sizes a
 * power-of-two sample, the sampled decode keeps memory down, and the Bitmap overload then scales
 * exactly to fit. bitmapToJpeg encodes a bitmap as JPEG.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * @return the image in the file, scaled down to fit within width x height, or null when it
     *         can't be decoded.
     */
    public static Bitmap optimizeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the dimensions into options; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the bounds decode fails, the sizes stay negative and the sample stays 1. The next
        // decode then returns null, which the last overload passes on.
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return optimizeBitmap(BitmapFactory.decodeFile(path, options), width, height);
    }

    /**
     * @return the encoded image, scaled down to fit within width x height, or null when it can't
     *         be decoded.
     */
    public static Bitmap optimizeBitmap(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return optimizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, options), width, height);
    }

    /**
     * @return a copy of the bitmap scaled to fit within width x height, keeping its proportions.
     */
    public static Bitmap optimizeBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // The scale is capped at 1, so small images are never enlarged. Example: fitting 1000x750
        // into 500x500 gives min(0.5, 0.667) = 0.5, so the result is 500x375.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        // Each side is at least one pixel, so fitting 1000x10 into 100x100 scales by 0.1 to 100x1
        // rather than 100x0.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100, the highest the encoder takes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Doubles the sample while both halved sides would still reach the target, so the sampled
     * image never falls below it. Example: 4000x3000 into 500x500 tries 2 (2000x1500) and 4
     * (1000x750), then stops at 8 because 3000/8 = 375 < 500, and returns 4.
     */
    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }
}
