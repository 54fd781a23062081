// Stand-in for the android-wheel library (kankan.wheel.widget): a small picker View. It holds a
// view adapter, the current item, the number of visible rows, a cyclic flag, a centre foreground
// drawable, three shadow colours and its listeners. It draws
// the current item's view in the centre row with the foreground over it and the shadows above
// and below; a vertical drag steps through the items one row height at a time.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {
    private static final int DEFAULT_ROWS = 5;
    private static final int DEFAULT_ROW_HEIGHT_DP = 40;

    private WheelViewAdapter adapter;
    private int selected = 0;
    private int rows = DEFAULT_ROWS;
    private boolean wraps = false;

    private Drawable overlay;
    private GradientDrawable fadeAbove;
    private GradientDrawable fadeBelow;

    private final List<OnWheelChangedListener> changeListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> dragListeners = new ArrayList<OnWheelScrollListener>();

    /** View of the current item, reused as convertView. */
    private View rowView;

    private final int touchSlop;
    private float dragY;
    private boolean dragging = false;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.adapter = adapter;
        this.rowView = null;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        this.rows = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean wraps) {
        this.wraps = wraps;
    }

    /** Drawable shown over the centre (selected) row. */
    public void setWheelForeground(int resource) {
        overlay = getContext().getResources().getDrawable(resource, getContext().getTheme());
        invalidate();
    }

    /** Shadow colours, from the outer edge towards the centre row: start, middle, end. */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[] { start, middle, end };
        fadeAbove = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        fadeBelow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        if (listener != null) {
            dragListeners.add(listener);
        }
    }

    public int getCurrentItem() {
        return selected;
    }

    /**
     * Selects index and tells the changing listeners when it differs from the current item. An
     * index outside the items wraps round on a cyclic wheel and is ignored otherwise, as it is
     * when there is no adapter or it has no items.
     */
    public void setCurrentItem(int index) {
        int count = size();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!wraps) {
                return;
            }
            index %= count;
            if (index < 0) {
                index += count;
            }
        }
        if (index != selected) {
            int old = selected;
            selected = index;
            for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changeListeners)) {
                l.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    private int size() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    /** The current item's view measured to the given content width, or null if there is none. */
    private View currentItemView(int contentWidth, int widthMode) {
        if (selected < 0 || selected >= size()) {
            return null;
        }
        View v = adapter.getItem(selected, rowView, null);
        rowView = v;
        v.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), widthMode),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return v;
    }

    private int itemHeight(View item) {
        if (item != null && item.getMeasuredHeight() > 0) {
            return item.getMeasuredHeight();
        }
        return (int) (DEFAULT_ROW_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        View item;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            item = currentItemView(0, MeasureSpec.UNSPECIFIED);
        } else {
            item = currentItemView(widthSize - horizontalPadding,
                    widthMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        int desiredWidth = Math.max(getSuggestedMinimumWidth(),
                (item != null ? item.getMeasuredWidth() : 0) + horizontalPadding);
        int desiredHeight = Math.max(getSuggestedMinimumHeight(),
                itemHeight(item) * rows + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();

        View item = currentItemView(contentWidth, MeasureSpec.EXACTLY);
        int itemH = itemHeight(item);
        int centerTop = getPaddingTop() + (contentHeight - itemH) / 2;

        if (item != null) {
            item.layout(0, 0, contentWidth, itemH);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerTop);
            canvas.clipRect(0, 0, contentWidth, itemH);
            item.draw(canvas);
            canvas.restore();
        }

        if (overlay != null) {
            overlay.setBounds(0, centerTop, width, centerTop + itemH);
            overlay.draw(canvas);
        }

        if (fadeAbove != null && centerTop > 0) {
            fadeAbove.setBounds(0, 0, width, centerTop);
            fadeAbove.draw(canvas);
        }
        if (fadeBelow != null && centerTop + itemH < height) {
            fadeBelow.setBounds(0, centerTop + itemH, width, height);
            fadeBelow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || size() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            dragY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE: {
            float dy = event.getY() - dragY;
            if (!dragging) {
                if (Math.abs(dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(dragListeners)) {
                    l.onScrollingStarted(this);
                }
            }
            int itemH = itemHeight(rowView);
            int steps = (int) (dy / itemH);
            if (steps != 0) {
                // Dragging down brings earlier items into the centre.
                int target = selected - steps;
                if (!wraps) {
                    target = Math.max(0, Math.min(size() - 1, target));
                }
                setCurrentItem(target);
                dragY += steps * itemH;
            }
            return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Scrolling ends here, as soon as the finger is lifted; in the library it ends only
            // after the fling and the settle onto a row have run.
            if (dragging) {
                dragging = false;
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(dragListeners)) {
                    l.onScrollingFinished(this);
                }
            }
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
