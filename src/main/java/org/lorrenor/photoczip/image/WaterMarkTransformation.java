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

public class WaterMarkTransformation extends BitmapTransformation {

    private static final String ID = "org.lorrenor.photoczip.image.WaterMarkTransformation";
    private Context mContext;
    private boolean add_watermark;
    private String watermark;



    //constructor
    WaterMarkTransformation(Context context,boolean add_watermark,String watermark) {
        this.mContext = context;
        this.watermark = watermark;
        this.add_watermark = add_watermark;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            // The cache key holds the flag and the text, as equals and hashCode below do.
            messageDigest.update((ID + add_watermark + watermark).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WaterMarkTransformation && add_watermark == ((WaterMarkTransformation) obj).add_watermark
                && watermark.equals(((WaterMarkTransformation) obj).watermark);
    }

    @Override
    public int hashCode() {
        return  (ID + add_watermark + watermark).hashCode();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if ( add_watermark &&  watermark.length() > 0) {
            try {
                Resources resources = mContext.getResources();
                // A copy is needed because Canvas requires a mutable bitmap; the original stays
                // unchanged.
                Bitmap tempImage = toTransform.copy(Bitmap.Config.ARGB_8888, true);
                float scale = resources.getDisplayMetrics().density;
                Canvas canvas = new Canvas(tempImage);
                Bitmap bitmap = tempImage;
                // new antialised Paint
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // text color - #3D3D3D
                paint.setColor(Color.rgb(61, 61, 61));
                // text size
                paint.setTextSize((int) (35 * scale));
                // text shadow
                paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
                // Set after setColor, which would reset the alpha; 100 out of 255 is about 39%
                // opacity.
                paint.setAlpha(100);
                // draw original image
                canvas.drawBitmap(bitmap, 0, 0, null);
                // draw text to the canvas
                Rect bounds = new Rect();
                // repeat the watermark until its length in characters reaches the image width
                StringBuilder newWaterMark = new StringBuilder(watermark);
                while (newWaterMark.length() < toTransform.getWidth()) {
                    // add space
                    newWaterMark.append("   ");
                    newWaterMark.append(watermark);

                }
                paint.getTextBounds(newWaterMark.toString(), 0, newWaterMark.length(), bounds);
                // center watermark
                int x = (bitmap.getWidth() - bounds.width())/    2;
                // Baseline halfway down plus half the text height, e.g. height 1000 and text
                // height 40 give y = 520.
                int y = (bitmap.getHeight()+bounds.height())/2;
                canvas.drawText(newWaterMark.toString(), x, y, paint);
                return tempImage;
            } catch (Exception e) {
                // printstacktrace of this error
                e.printStackTrace();
            }
        }

        return toTransform;
    }
}
