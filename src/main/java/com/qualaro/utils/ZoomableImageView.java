/*
 * Feeds every touch to a scale detector that scales a matrix around the pinch point, keeping the
 * running scale between 1 and 4. One-finger moves translate the same matrix while zoomed and no
 * pinch is under way. The first pinch copies the fitted matrix and switches to matrix scaling, so
 * zooming starts from the fitted view.
 */
package com.qualaro.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image the user can pinch to zoom (up to 4x) and drag while zoomed. It starts fitted like a
 * plain ImageView.
 */
public class ZoomableImageView extends AppCompatImageView {
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getScaleType() != ScaleType.MATRIX) {
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Clamps the target scale, then divides by the current one to get the step. At
                // scale 3.5, a factor of 1.5 asks for 5.25, which is capped to 4, so the step is 4
                // / 3.5 ≈ 1.14.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f
                && !scaleDetector.isInProgress()) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(zoomMatrix);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
