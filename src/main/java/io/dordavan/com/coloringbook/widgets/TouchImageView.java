/*
 * Keeps one Matrix that maps the drawable onto the view. fitImage resets it to a centred fit
 * whenever the view's size changes, and scaleBy multiplies it around a focus point while holding
 * the zoom between 1 and 4 times that fit. Every pan and zoom ends in fixTranslation, which
 * recentres the picture or keeps the view covered before applying the matrix. The view's own touch
 * listener feeds each event to a ScaleGestureDetector, turns one-finger moves into pans, and then
 * hands the event to the listener given through setOnTouchListener. touchToBitmapPoint inverts the
 * same matrix to map a touch back to drawable coordinates.
 */
package io.dordavan.com.coloringbook.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Fits its picture, zooms it with a pinch, pans it with a drag, and passes each touch on to its OnTouchListener. */
public class TouchImageView extends ImageView {

    // the width of the shown drawable, in the coordinates that touchToBitmapPoint returns
    public static float baseWidth;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * normalizedScale is the zoom relative to the fitted size and is 1 after fitImage; lastX and
     * lastY hold the previous event's position, so a move pans by the difference.
     */
    private float normalizedScale = 1f, lastX, lastY;
    /**
     * Gets each event after this view has handled it; the override of setOnTouchListener stores
     * the listener here instead of replacing the internal one.
     */
    private OnTouchListener touchListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView applies setImageMatrix only with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // This calls super, so the overridden setOnTouchListener below does not capture this
        // internal listener.
        super.setOnTouchListener((view, event) -> {
            scaleDetector.onTouchEvent(event);
            // During a pinch the detector's scaling moves the picture, so panning is skipped.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                fixTranslation();
            }
            // when a pinch's first finger lifts, the next move is the other's
            int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index);
            lastY = event.getY(index);
            // With no outer listener it returns true, so the view keeps getting the rest of the
            // gesture after ACTION_DOWN.
            return touchListener == null || touchListener.onTouch(view, event);
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    public float getNormalizedScale() {
        return normalizedScale;
    }

    public void setZoom(float scale) {
        // Example: at normalizedScale 2, setZoom(3) scales by 1.5 about the view's centre, and
        // scaleBy clamps the result into 1 to 4.
        scaleBy(scale / normalizedScale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomTo(int scale, float focusX, float focusY, boolean animated) {
        // With animated false the duration is 0 and the animator jumps to the target. Each update
        // divides by the current normalizedScale, so the factors compound to the animated value.
        ValueAnimator animator = ValueAnimator.ofFloat(normalizedScale, scale).setDuration(animated ? 300 : 0);
        animator.addUpdateListener(animation ->
                scaleBy((float) animation.getAnimatedValue() / normalizedScale, focusX, focusY));
        animator.start();
    }

    public PointF touchToBitmapPoint(float x, float y, boolean clip) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        // With clip set, points outside the drawable are pinned to its edges; for example, x = -5
        // gives 0.
        if (clip) {
            point[0] = Math.max(0, Math.min(point[0], getDrawable().getIntrinsicWidth()));
            point[1] = Math.max(0, Math.min(point[1], getDrawable().getIntrinsicHeight()));
        }
        return new PointF(point[0], point[1]);
    }

    public boolean saveToFile(File file, Bitmap.CompressFormat format) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The drawable must be a BitmapDrawable.
            return ((BitmapDrawable) getDrawable()).getBitmap().compress(format, 100, out);
        }
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before any image is set, a size change leaves the matrix as it was.
        if (drawable == null) {
            return;
        }
        baseWidth = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // Example: a 90 x 60 picture in a 360 x 480 view gives min(4, 8) = 4, so the picture fills
        // the width and is centred with 120 px above and below.
        float scale = Math.min(getWidth() / baseWidth, getHeight() / height);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * baseWidth) / 2, (getHeight() - scale * height) / 2);
        normalizedScale = 1f;
        setImageMatrix(matrix);
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        // Example: at 3.5, a factor of 1.5 would give 5.25, which is clamped to 4, so the matrix
        // scales only by 4 / 3.5.
        float scale = Math.max(1f, Math.min(4f, normalizedScale * factor));
        matrix.postScale(scale / normalizedScale, scale / normalizedScale, focusX, focusY);
        normalizedScale = scale;
        fixTranslation();
    }

    // centres the picture where it is smaller than the view, else keeps the view covered
    private void fixTranslation() {
        RectF bounds = new RectF(getDrawable().getBounds());
        matrix.mapRect(bounds);
        matrix.postTranslate(offset(bounds.left, bounds.right, getWidth()), offset(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, float size) {
        // A span that fits gets the shift that centres it: start 10, end 50, size 100 gives 20,
        // which moves it to 30..70. A larger span has a gap at the start closed by -start, or a
        // gap at the end closed by size - end: start 20, end 420, size 360 gives -20.
        return end - start <= size ? (size - end - start) / 2 : Math.max(size - end, Math.min(0, -start));
    }
}
