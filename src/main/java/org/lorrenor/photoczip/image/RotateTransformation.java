/*
 * Glide bitmap transformation that rotates an image by an orientation in degrees. It expects 0,
 * 90, 180 or 270, and turns 270 into -90, which is the same turn. An orientation of 0 returns the
 * input without allocating. Any other value still builds a new bitmap with a zero-angle matrix.
 * The orientation goes into the disk cache key.
 */
package org.lorrenor.photoczip.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.lorrenor.photoczip.utils.LogUtils;

public class RotateTransformation extends BitmapTransformation {

    private int orientation;
    public static String TAG = RotateTransformation.class.getName();

    //constructor
    RotateTransformation(int deg) {
        orientation = deg;
    }

    private static final String ID = "org.lorrenor.photoczip.image.RotateTransformation";

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if ( orientation != 0 ) {
            float rotationAngle = 0;
            switch (orientation) {
                case 0:
                    rotationAngle = 0;
                    break;
                case 90:
                    rotationAngle = 90;
                    break;
                case 180:
                    rotationAngle = 180;
                    break;
                case 270:
                    // -90 yields the same final orientation as 270, e.g. a 400x300 image ends up
                    // 300x400 either way.
                    rotationAngle = -90;
                    break;
                // An unlisted value such as 45 lands here; the angle stays 0, but createBitmap
                // below still makes an unrotated copy rather than returning toTransform.
                default:
                    rotationAngle = 0;
                    break;
            }
            // show rotation info
            LogUtils.debug(TAG,"new Orientation to rotate: " + rotationAngle );
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // With a 90 or -90 angle, createBitmap swaps the output dimensions, e.g. 400x300
            // becomes 300x400.
            Bitmap rotatedBitmap = Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);

            return rotatedBitmap;
        } else {
            // no need to rotate
            return toTransform;
        }
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            // The cache key is ID and orientation, so each angle is cached apart.
            messageDigest.update((ID + orientation).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
