/*
 * Rotates one image on a background thread through ImageUtil.rotateOptimizedImage, using the
 * stored orientation and the sx and sy values. On the main thread it shows an error toast when the
 * call did not report success.
 */
package org.lorrenor.photoczip.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.image.ImageUtil;

public class RotateAsync extends AsyncTask<Object, Object, Object> {

    public static final String TAG = RotateAsync.class.getName();
    private String imgPath;
    private WeakReference<Context> mContext;
    private int orientation;
    private float sx;
    private float sy;

    public RotateAsync(Context context, String imgPath, int orientation, float sx, float sy) {
        this.imgPath = imgPath;
        this.mContext = new WeakReference<>(context);
        this.orientation = orientation;
        this.sx = sx;
        this.sy = sy;
    }

    @Override
    protected Object doInBackground(Object[] param) {
        Object obj = new Object();
        try {
            // An exception is printed and leaves obj as a plain Object, which onPostExecute reads
            // as failure.
            obj = ImageUtil.rotateOptimizedImage(mContext.get(), imgPath, orientation, sx, sy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    protected void onPostExecute(Object result) {
        // a failed rotation leaves no Boolean result
        boolean status = result instanceof Boolean && (Boolean) result;
        Context context = mContext.get();
        // No toast once the context is gone (the screen was destroyed and collected).
        if (!status && context != null) {
            Toast.makeText(context, context.getString(R.string.error_codec_rotate), Toast.LENGTH_LONG).show();
        }
    }
}
