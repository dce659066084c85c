/*
 * Glide bitmap transformation that stamps a short line of small, translucent grey text with a
 * white shadow near the bottom-left corner of an image. It draws only when the flag is set and the
 * text is non-empty. The flag and the text feed the disk cache key, equals and hashCode, so Glide
 * treats different texts as different transformations. Drawing happens on a mutable ARGB_8888
 * copy; if drawing is disabled or any step throws, the input bitmap is returned unchanged.
 */
package org.lorrenor.photoczip.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class CopyrightTransformation extends BitmapTransformation {

    private static final String ID = "org.lorrenor.photoczip.image.CopyrightTransformation";
    private Context mContext;
    private boolean add_copyright;
    private String copyright;


    //constructor
    CopyrightTransformation(Context context,boolean add_copyright,String copyright) {
        this.mContext = context;
        this.copyright = copyright;
        this.add_copyright = add_copyright;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            messageDigest.update((ID + add_copyright + copyright).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Instances are equal when their flag and text are, matching the cache key built from ID, flag
     * and text.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CopyrightTransformation && add_copyright == ((CopyrightTransformation) obj).add_copyright
                && copyright.equals(((CopyrightTransformation) obj).copyright);
    }

    @Override
    public int hashCode() {
        // Hashes the same string that feeds the cache key, so instances that are equal by flag and
        // text also hash alike.
        return  (ID + add_copyright + copyright).hashCode();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // if copyright is defined
        if ( add_copyright &&  copyright.length() > 0) {
            try {
                Resources resources = mContext.getResources();
                // Canvas needs a mutable bitmap and the input may be immutable, so the text goes
                // onto a copy and toTransform itself is left untouched.
                Bitmap tempImage = toTransform.copy(Bitmap.Config.ARGB_8888, true);
                float scale = resources.getDisplayMetrics().density;
                Canvas canvas = new Canvas(tempImage);
                Bitmap bitmap = tempImage;
                // new antialised Paint
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // text color - #3D3D3D
                paint.setColor(Color.rgb(61, 61, 61));
                // text size
                paint.setTextSize((int) (10 * scale));
                // text shadow
                paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
                // Must come after setColor, which would otherwise reset the alpha to opaque; 100
                // out of 255 leaves the text about 39% opaque.
                paint.setAlpha(100);
                // draw original image
                canvas.drawBitmap(bitmap, 0, 0, null);
                // draw the copyright text near the bottom left corner
                Rect bounds = new Rect();
                StringBuilder myCopyright = new StringBuilder(copyright);
                paint.getTextBounds(myCopyright.toString(), 0, myCopyright.length(), bounds);
                int x = 15;
                // Baseline is the image height plus the text height minus 40 px, with a fixed 15
                // px left margin; e.g. height 1000 and text height 22 put the baseline at y = 982.
                int y = (bitmap.getHeight() + bounds.height()) -40;
                canvas.drawText(myCopyright.toString(), x, y, paint);
                return tempImage;
            } catch (Exception e) {
                // printstacktrace of this error
                e.printStackTrace();
            }
        }
        // Reached when the flag is off, the text is empty, or drawing failed.
        return toTransform;
    }
}
