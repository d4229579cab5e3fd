package com.dalrotra.likemeter.fb.logging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Turns pictures into round ones: each method returns a circle cropped from the middle of the
 * given bitmap.
 */
public final class ImageUtils {

    /**
     * Takes the largest centred square, then paints a circle inscribed in it. Pixels outside the
     * circle stay transparent in the ARGB_8888 result.
     */
    private static Bitmap circleCrop(final Bitmap bitmap) {
        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Odd margins round down: a 300x200 bitmap gives a 200x200 square taken from x=50, y=0.
        final Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    // The profile picture in the drawer header.
    public static Bitmap transform(final Bitmap bitmap) {
        return circleCrop(bitmap);
    }

    // Each friend row's photo.
    public static Bitmap processPhoto(final Bitmap bitmap) {
        return circleCrop(bitmap);
    }

    // The photos in the circle row of top friends.
    public static Bitmap prepareBitmap(final Bitmap bitmap) {
        return circleCrop(bitmap);
    }
}
