/*
 * Glide bitmap transformation that mirrors an image by passing sx and sy to Matrix.preScale, so
 * (-1, 1) flips left to right and (1, -1) flips top to bottom. A negative factor on either axis
 * triggers a new bitmap; otherwise the input is returned as is. Both factors go into the disk
 * cache key.
 */
package org.lorrenor.photoczip.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.lorrenor.photoczip.utils.LogUtils;

public class FlipTransformation extends BitmapTransformation {

    private float sx;
    private float sy;
    public static String TAG = FlipTransformation.class.getName();

    //constructor
    FlipTransformation(float flip_h, float flip_v) {
        this.sx = flip_h;
        this.sy = flip_v;
    }

    private static final String ID = "org.lorrenor.photoczip.image.FlipTransformation";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Only the sign decides whether to act, but the full values are applied, so a factor such
        // as -2 would mirror and also double that side.
        if ( sx<0 || sy<0) {
            // a negative scale mirrors the image on that axis
            LogUtils.debug(TAG, "new flip: " + sx + " - " + sy);
            Matrix matrix = new Matrix();
            matrix.preScale(sx, sy);
            // Filtering is on; for ±1 factors the new bitmap keeps the source width and height.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        } else {
            return toTransform;
        }
    }


    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            // ID, sx and sy go into the cache key, so each flip is cached apart.
            messageDigest.update((ID + sx + ";" + sy).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
