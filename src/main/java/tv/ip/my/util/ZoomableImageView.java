package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap that pinch zooms and drags. With margins it is a crop view: the frame inside the
 * margins stays clear, the rest is dimmed, the picture always covers the frame, and
 * getCroppedBitmap answers the part inside it. A single tap shows or hides the listener's UI.
 */
public class ZoomableImageView extends View {

    public interface ZoomableImageViewListener {
        void hideUI();

        void showUI();

        boolean isUiVisible();
    }

    private static final float MAX_ZOOM = 5f;

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mMarginHorizontal;
    private int mMarginVertical;
    /** The starting zoom, relative to the picture just fitting (or, cropping, just covering) the frame. */
    private float mDefaultScale = 1f;
    /** The zoom at which the picture fits (or covers) the frame; zoom never goes below it. */
    private float mBaseScale = 1f;
    private ZoomableImageViewListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadePaint.setColor(0x99000000);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();
                float factor = detector.getScaleFactor();
                float target = Math.max(mBaseScale, Math.min(mBaseScale * MAX_ZOOM, current * factor));
                mMatrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                keepInFrame();
                invalidate();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                keepInFrame();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mListener != null) {
                    if (mListener.isUiVisible()) {
                        mListener.hideUI();
                    } else {
                        mListener.showUI();
                    }
                }
                return true;
            }
        });
    }

    public void setListener(ZoomableImageViewListener listener) {
        mListener = listener;
    }

    /** The crop frame's inset from the view's sides, in pixels; 0, 0 shows the whole view. */
    public void setMargins(int horizontal, int vertical) {
        mMarginHorizontal = horizontal;
        mMarginVertical = vertical;
        resetMatrix();
    }

    public void setDefaultScale(float scale) {
        mDefaultScale = scale;
        resetMatrix();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetMatrix();
    }

    /** The part of the picture inside the frame, at the current zoom; null when there is none. */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) {
            return null;
        }
        RectF area = getFrame();
        inverse.mapRect(area);
        int left = Math.max(0, Math.round(area.left));
        int top = Math.max(0, Math.round(area.top));
        int right = Math.min(mBitmap.getWidth(), Math.round(area.right));
        int bottom = Math.min(mBitmap.getHeight(), Math.round(area.bottom));
        if (right - left <= 0 || bottom - top <= 0) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);
        if (isCropping()) {
            RectF frame = getFrame();
            Path shade = new Path();
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            shade.addRect(frame, Path.Direction.CW);
            canvas.drawPath(shade, mShadePaint);
            canvas.drawRect(frame, mFramePaint);
        }
    }

    private boolean isCropping() {
        return mMarginHorizontal > 0 || mMarginVertical > 0;
    }

    private RectF getFrame() {
        return new RectF(mMarginHorizontal, mMarginVertical, getWidth() - mMarginHorizontal,
                getHeight() - mMarginVertical);
    }

    private float getScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Centres the picture in the frame at the default zoom. */
    private void resetMatrix() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        RectF frame = getFrame();
        float scaleX = frame.width() / mBitmap.getWidth();
        float scaleY = frame.height() / mBitmap.getHeight();
        mBaseScale = isCropping() ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float scale = mBaseScale * Math.max(1f, mDefaultScale);
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(frame.centerX() - mBitmap.getWidth() * scale / 2f,
                frame.centerY() - mBitmap.getHeight() * scale / 2f);
        invalidate();
    }

    /**
     * Keeps the picture where it can be seen: cropping, it always covers the frame; otherwise a
     * side smaller than the view stays centred and a larger one cannot leave a gap at its edge.
     */
    private void keepInFrame() {
        RectF frame = getFrame();
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(image);
        float dx = 0;
        float dy = 0;
        if (image.width() <= frame.width() && !isCropping()) {
            dx = frame.centerX() - image.centerX();
        } else if (image.left > frame.left) {
            dx = frame.left - image.left;
        } else if (image.right < frame.right) {
            dx = frame.right - image.right;
        }
        if (image.height() <= frame.height() && !isCropping()) {
            dy = frame.centerY() - image.centerY();
        } else if (image.top > frame.top) {
            dy = frame.top - image.top;
        } else if (image.bottom < frame.bottom) {
            dy = frame.bottom - image.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }
}
