/*
 * Runs every touch through a pinch detector, a double-tap detector and a pan tracker, all editing
 * one Matrix drawn on the image. The first pinch switches from the layout scale type to matrix
 * mode without a jump. A double tap resets the matrix and restores the saved scale type.
 */
package com.ralroro.thepariksitcentral.ParsingTask;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms with a pinch (1x to 4x), pans while zoomed and returns to its layout
 * scale on a double tap.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Zoom relative to the layout fit; 1 means not zoomed, which disables panning.
     */
    private float scale = MIN_SCALE;
    private float lastX, lastY;
    private ScaleType startScaleType;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Kept so resetZoom can return to the scale type set at construction.
        startScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped through the new scale: at 3x a pinch of 1.5 would give
                // 4.5, so scale becomes 4 and the matrix is scaled by 4/3.
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                if (getScaleType() != ScaleType.MATRIX) {
                    // Start from the matrix the layout scale type drew with, so the image does not jump.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scaling about the pinch focus keeps the point between the fingers in place.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public void resetZoom() {
        scale = MIN_SCALE;
        matrix.reset();
        setScaleType(startScaleType);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // While zoomed the drag pans the image instead of swiping the pager.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(scale > MIN_SCALE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs a zoom, one finger and no pinch in progress, which keeps a
                // two-finger pinch from also dragging the image.
                if (scale > MIN_SCALE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking moves to another finger: index 0 lifting switches
                // to index 1, any other to index 0, so the next move does not jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of every gesture.
        return true;
    }
}
