/*
 * Callers pass every MotionEvent of a view to onTouchEvent. The first finger's id goes into ptrID1
 * and the second's into ptrID2, and the line between the two sets startAngle. Each move updates
 * mAngle. When either tracked finger lifts, the final angle is computed and the listener runs
 * once. view and imgPath are not used by the tracking; a caller sets them before handing events
 * over, so the listener can read through getters which image was turned.
 */
package org.lorrenor.photoczip.image;

import android.view.MotionEvent;
import android.view.View;

/**
 * Follows two pointers and reports the angle they turned, in degrees, from the moment the second
 * finger went down: positive when they turned to the left (counter-clockwise on screen). The
 * listener is called once per gesture, when the second finger is lifted.
 */
public class RotationGestureDetector {

    /**
     * Marks an empty pointer slot; real pointer ids are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }

    private final OnRotationGestureListener mListener;
    private int ptrID1 = INVALID_POINTER_ID;
    private int ptrID2 = INVALID_POINTER_ID;
    private float startAngle;
    private float mAngle;
    private View view;
    private String imgPath;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public float getAngle() {
        return mAngle;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptrID1 = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger is ignored while two are tracked, and a second finger is ignored
                // if no first finger is recorded.
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 == INVALID_POINTER_ID) {
                    ptrID2 = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    // Reset so the angle counts only from the moment this pair formed.
                    mAngle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (ptrID1 != INVALID_POINTER_ID && ptrID2 != INVALID_POINTER_ID) {
                    mAngle = turned(lineAngle(event));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int lifted = event.getPointerId(event.getActionIndex());
                // The angle is worked out before ptrID2 is cleared, because lineAngle needs both
                // ids and the POINTER_UP event still carries the lifted finger. Lifting an
                // untracked third finger does nothing.
                if (ptrID2 != INVALID_POINTER_ID && (lifted == ptrID1 || lifted == ptrID2)) {
                    mAngle = turned(lineAngle(event));
                    ptrID2 = INVALID_POINTER_ID;
                    // If the first finger lifts, both slots end empty, so the remaining finger
                    // cannot start a new pair. If the second finger lifts, ptrID1 stays set and
                    // another finger can start a fresh gesture.
                    if (lifted == ptrID1) {
                        ptrID1 = INVALID_POINTER_ID;
                    }
                    if (mListener != null) {
                        mListener.OnRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ptrID1 = INVALID_POINTER_ID;
                ptrID2 = INVALID_POINTER_ID;
                break;
        }
        // Always true, so the caller gets the whole event stream.
        return true;
    }

    // Screen y grows downwards, so a counter-clockwise turn lowers the atan2 angle.
    private float lineAngle(MotionEvent event) {
        int i1 = event.findPointerIndex(ptrID1);
        int i2 = event.findPointerIndex(ptrID2);
        return (float) Math.toDegrees(Math.atan2(event.getY(i2) - event.getY(i1), event.getX(i2) - event.getX(i1)));
    }

    private float turned(float currentAngle) {
        // The difference of two atan2 results lies between -360 and 360, so % leaves it unchanged,
        // and the branches fold it into -180..180. Start 170, current -170 gives 340, which
        // becomes -20; start -170, current 170 gives -340, which becomes 20.
        float angle = (startAngle - currentAngle) % 360;
        if (angle > 180) {
            angle -= 360;
        } else if (angle < -180) {
            angle += 360;
        }
        return angle;
    }
}
