package tv.ip.my.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.model.ClsMedia;

/**
 * A list whose rows are reordered by dragging their handle (the view R.id.drag_handle of a row):
 * the row follows the finger and the media list is reordered as it passes the other rows, so that
 * on the drop the dragged item already sits at its new position. A long press elsewhere on a row
 * stays free for the context menu.
 */
public class DynamicListView extends ListView {

    public interface DynamicListViewListener {
        /** A drag started at position. */
        void onDrag(int position);

        /** The drag ended; the dragged item is now at newPosition of the media list. */
        void onDrop(int newPosition);
    }

    private ArrayList<ClsMedia> mMediaList = new ArrayList<>();
    private DynamicListViewListener mListener;

    private ClsMedia mDraggedMedia;
    private int mDragPosition = INVALID_POSITION;
    private BitmapDrawable mHoverCell;
    private final Rect mHoverBounds = new Rect();
    private int mHoverStartTop;
    private int mDownY;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(DynamicListViewListener listener) {
        mListener = listener;
    }

    /** The list the adapter shows (the same object), reordered in place by a drag. */
    public void setMediaList(ArrayList<ClsMedia> mediaList) {
        mMediaList = mediaList;
    }

    public List<ClsMedia> getMediaList() {
        return mMediaList;
    }

    /** The item being dragged, whose row is left blank while the hover copy moves; or null. */
    public ClsMedia getDraggedMedia() {
        return mDraggedMedia;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDraggedMedia == null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveHover((int) ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    /** Starts a drag when (x, y) falls on a row's handle. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position >= mMediaList.size()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(R.id.drag_handle);
        if (handle == null) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) {
            return false;
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        mHoverCell = new BitmapDrawable(getResources(), bitmap);
        mHoverCell.setAlpha(200);
        mHoverBounds.set(row.getLeft(), row.getTop(), row.getRight(), row.getBottom());
        mHoverCell.setBounds(mHoverBounds);
        mHoverStartTop = row.getTop();
        mDownY = y;

        mDraggedMedia = mMediaList.get(position);
        mDragPosition = position;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mListener != null) {
            mListener.onDrag(position);
        }
        notifyAdapter();
        return true;
    }

    /** Moves the hover copy and the dragged item to the row under the copy's middle. */
    private void moveHover(int y) {
        int height = mHoverBounds.height();
        int top = Math.max(0, Math.min(getHeight() - height, mHoverStartTop + y - mDownY));
        mHoverBounds.offsetTo(mHoverBounds.left, top);
        mHoverCell.setBounds(mHoverBounds);

        int position = pointToPosition(getWidth() / 2, mHoverBounds.centerY());
        if (position != INVALID_POSITION && position != mDragPosition && position < mMediaList.size()) {
            mMediaList.remove(mDragPosition);
            mMediaList.add(position, mDraggedMedia);
            mDragPosition = position;
            notifyAdapter();
        }

        // Near the top or bottom edge the list scrolls, so that a row can go past the screen.
        int edge = height / 2;
        if (top <= edge && getFirstVisiblePosition() > 0) {
            smoothScrollBy(-height / 2, 0);
        } else if (top + height >= getHeight() - edge && getLastVisiblePosition() < mMediaList.size() - 1) {
            smoothScrollBy(height / 2, 0);
        }
        invalidate();
    }

    private void endDrag() {
        int position = mDragPosition;
        mDraggedMedia = null;
        mDragPosition = INVALID_POSITION;
        mHoverCell = null;
        notifyAdapter();
        invalidate();
        if (mListener != null) {
            mListener.onDrop(position);
        }
    }

    private void notifyAdapter() {
        if (getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }
}
