/*
 * Checks a downloaded JPEG's size, decodes it, center-crops it to 16:9, scales it to exactly
 * 1280x720 and returns it as PNG bytes. A bounds-only decode runs first, so images that are too
 * small or too large are rejected before any pixel memory is allocated. Every rejection or failure
 * surfaces as IllegalArgumentException.
 */
package org.peldalin.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/** Bounds and normalizes untrusted Bing images before handing them to Android. */
public final class BingWallpaperProcessor {
    private static final int TARGET_WIDTH = 1280;
    private static final int TARGET_HEIGHT = 720;
    /**
     * Pixel-count ceiling of 25,165,824, checked on the header size before the full decode.
     */
    private static final int MAX_PIXELS = 24 * 1024 * 1024;

    private BingWallpaperProcessor() {}

    public static byte[] transformJpegToPng(byte[] candidate) {
        if (candidate == null || candidate.length < 4) {
            throw new IllegalArgumentException("missing Bing wallpaper");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(candidate, 0, candidate.length, bounds);
        // An unparseable header leaves the outputs at -1 and fails this test. A 6000x4500 image
        // (27,000,000 pixels) is rejected and 1920x1080 passes. The long cast keeps the product
        // from overflowing int.
        if (bounds.outWidth < TARGET_WIDTH || bounds.outHeight < TARGET_HEIGHT
                || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) {
            throw new IllegalArgumentException("invalid Bing wallpaper dimensions");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four and has no alpha, which a wallpaper
        // does not need.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap source = BitmapFactory.decodeByteArray(candidate, 0, candidate.length, options);
        if (source == null) {
            throw new IllegalArgumentException("Bing wallpaper decode failed");
        }
        Bitmap cropped = null;
        Bitmap scaled = null;
        try {
            int cropWidth = source.getWidth();
            // Example: for 2560x1080, cropHeight is 1440, which is taller than the source, so the
            // crop falls back to 1080 high by 1920 wide, giving x = 320.
            int cropHeight = cropWidth * TARGET_HEIGHT / TARGET_WIDTH;
            if (cropHeight > source.getHeight()) {
                cropHeight = source.getHeight();
                cropWidth = cropHeight * TARGET_WIDTH / TARGET_HEIGHT;
            }
            int x = (source.getWidth() - cropWidth) / 2;
            int y = (source.getHeight() - cropHeight) / 2;
            cropped = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight);
            scaled = Bitmap.createScaledBitmap(cropped, TARGET_WIDTH, TARGET_HEIGHT, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!scaled.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IllegalArgumentException("Bing wallpaper encode failed");
            }
            return output.toByteArray();
        } finally {
            // The identity checks keep a bitmap that a create call handed back as the same
            // instance from being recycled under another variable.
            if (scaled != null && scaled != cropped) scaled.recycle();
            if (cropped != null && cropped != source) cropped.recycle();
            source.recycle();
        }
    }
}
