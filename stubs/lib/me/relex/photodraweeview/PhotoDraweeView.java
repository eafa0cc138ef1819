// A stand-in for me.relex.photodraweeview.PhotoDraweeView (the PhotoDraweeView library), written for
// running this app here: no registry serves that library. It is a Fresco SimpleDraweeView that shows
// the whole photo (fit centre) and lets the user pinch, drag and double-tap to zoom it. Only the
// members the app calls exist.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    /**
     * Double tap here toggles between 1 and 2; the library cycles through minimum, medium and
     * maximum scale, 1, 1.75 and 3 by default.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    /** Zoom and pan applied to the drawn photo, in view coordinates. */
    private final Matrix zoomMatrix = new Matrix();
    private float scale = MIN_SCALE;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The whole photo is visible at scale 1; zooming in shows details.
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= MIN_SCALE) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                keepInside();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Shows the photo at this address, unzoomed. */
    public void setPhotoUri(Uri uri) {
        zoomMatrix.reset();
        scale = MIN_SCALE;
        setImageURI(uri);
        invalidate();
    }

    private void zoomTo(float target, float focusX, float focusY) {
        float clamped = Math.max(MIN_SCALE, Math.min(MAX_SCALE, target));
        float factor = clamped / scale;
        scale = clamped;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
        invalidate();
    }

    /** Pans back so the zoomed view always covers its own bounds (no empty margins). */
    private void keepInside() {
        // Bounds here are the view's, so the zoomed letterbox margins of a fit-centred photo stay
        // reachable; the library clamps to the photo's drawn rectangle.
        float width = getWidth();
        float height = getHeight();
        RectF shown = new RectF(0, 0, width, height);
        zoomMatrix.mapRect(shown);
        float dx = 0;
        float dy = 0;
        if (shown.left > 0) dx = -shown.left;
        else if (shown.right < width) dx = width - shown.right;
        if (shown.top > 0) dy = -shown.top;
        else if (shown.bottom < height) dy = height - shown.bottom;
        zoomMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
