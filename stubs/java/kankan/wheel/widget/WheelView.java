// Stand-in for the android-wheel library (kankan.wheel.widget): a small picker View. It holds a
// view adapter, the current item, the number of visible rows, a cyclic flag, a centre foreground
// drawable, three shadow colours (`a`, the library's obfuscated name) and its listeners. It draws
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
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic = false;

    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /** View of the current item, reused as convertView. */
    private View itemView;

    private final int touchSlop;
    private float lastTouchY;
    private boolean scrolling = false;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        this.viewAdapter = adapter;
        this.itemView = null;
        requestLayout();
        invalidate();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setVisibleItems(int count) {
        this.visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** Drawable shown over the centre (selected) row. */
    public void setWheelForeground(int resource) {
        centerDrawable = getContext().getResources().getDrawable(resource, getContext().getTheme());
        invalidate();
    }

    /** Shadow colours, from the outer edge towards the centre row: start, middle, end. */
    public void a(int start, int middle, int end) {
        int[] colors = new int[] { start, middle, end };
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        if (listener != null) {
            changingListeners.add(listener);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        if (listener != null) {
            scrollingListeners.add(listener);
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Selects index and tells the changing listeners when it differs from the current item. An
     * index outside the items wraps round on a cyclic wheel and is ignored otherwise, as it is
     * when there is no adapter or it has no items.
     */
    public void setCurrentItem(int index) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index %= count;
            if (index < 0) {
                index += count;
            }
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
                l.onChanged(this, old, index);
            }
            invalidate();
        }
    }

    private int itemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    /** The current item's view measured to the given content width, or null if there is none. */
    private View currentItemView(int contentWidth, int widthMode) {
        if (currentItem < 0 || currentItem >= itemsCount()) {
            return null;
        }
        View v = viewAdapter.getItem(currentItem, itemView, null);
        if (v == null) {
            return null;
        }
        itemView = v;
        v.measure(MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), widthMode),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return v;
    }

    private int itemHeight(View item) {
        if (item != null && item.getMeasuredHeight() > 0) {
            return item.getMeasuredHeight();
        }
        return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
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
                itemHeight(item) * visibleItems + getPaddingTop() + getPaddingBottom());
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

        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, width, centerTop + itemH);
            centerDrawable.draw(canvas);
        }

        if (topShadow != null && centerTop > 0) {
            topShadow.setBounds(0, 0, width, centerTop);
            topShadow.draw(canvas);
        }
        if (bottomShadow != null && centerTop + itemH < height) {
            bottomShadow.setBounds(0, centerTop + itemH, width, height);
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastTouchY = event.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        case MotionEvent.ACTION_MOVE: {
            float dy = event.getY() - lastTouchY;
            if (!scrolling) {
                if (Math.abs(dy) < touchSlop) {
                    return true;
                }
                scrolling = true;
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                    l.onScrollingStarted(this);
                }
            }
            int itemH = itemHeight(itemView);
            int steps = (int) (dy / itemH);
            if (steps != 0) {
                // Dragging down brings earlier items into the centre.
                int target = currentItem - steps;
                if (!cyclic) {
                    target = Math.max(0, Math.min(itemsCount() - 1, target));
                }
                setCurrentItem(target);
                lastTouchY += steps * itemH;
            }
            return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (scrolling) {
                scrolling = false;
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                    l.onScrollingFinished(this);
                }
            }
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
