/*
 * A small stand-in written for this project for the kankan android-wheel library
 * (kankan.wheel.widget.WheelView), which is not served by any registry.
 * It is not the library itself: it has only what this app's code uses.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * A vertical picker showing its current item centred, with neighbours above and below. The
 * user turns it by dragging or flinging, or taps an item above or below the centre to bring it
 * to the centre. When the wheel comes to rest the nearest item is snapped to the centre.
 */
public class WheelView extends ViewGroup {

	/** How many items tall the wheel asks to be when its height is not fixed. */
	private static final int VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
	private static final int SCROLL_DURATION = 300;
	private static final int FLING_LIMIT = Integer.MAX_VALUE / 2;
	private static final float MIN_ALPHA = 0.3f;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private boolean cyclic;

	private int itemHeight;
	/** How far, in pixels, the current item sits below the centre; within half an item. */
	private int offset;

	/** The rows shown reach this many items either side of the current one. */
	private int rowsEachSide;
	/** The row, relative to the current item, of the first child view. */
	private int firstRow;
	private boolean itemsDirty = true;
	private final List<View> spareViews = new ArrayList<>();

	private final Scroller scroller;
	private int lastScrollerY;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private float downY;
	private float lastY;
	private boolean dragging;

	private final Paint linePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		linePaint.setColor(0x80808080);
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	/** Sets the adapter giving the wheel's items, keeping the current item when still valid. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		scroller.forceFinished(true);
		offset = 0;
		int count = itemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		removeAllViewsInLayout();
		spareViews.clear();
		itemsDirty = true;
		requestLayout();
		invalidate();
	}

	/** Sets whether the wheel wraps around from its last item to its first. */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		itemsDirty = true;
		requestLayout();
		invalidate();
	}

	/** Returns the index of the item at (or nearest) the centre of the wheel. */
	public int getCurrentItem() {
		return currentItem;
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Maps a row index to an item index, or -1 when a non-cyclic wheel has no item there. */
	private int itemIndex(int index) {
		int count = itemsCount();
		if (count == 0) {
			return -1;
		}
		if (cyclic) {
			return ((index % count) + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	private int contentWidth() {
		return Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
	}

	private int contentHeight() {
		return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
	}

	private int neededRowsEachSide() {
		int height = contentHeight();
		if (itemHeight <= 0 || height <= 0) {
			return VISIBLE_ITEMS / 2 + 1;
		}
		// Enough rows to cover half the height even while the wheel is half an item off centre.
		return (height + 2 * itemHeight - 1) / (2 * itemHeight) + 1;
	}

	/** Replaces the child views with those for the rows around the current item. */
	private void rebuildItems() {
		for (int i = 0; i < getChildCount(); i++) {
			spareViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		itemsDirty = false;
		rowsEachSide = neededRowsEachSide();
		firstRow = 0;
		boolean first = true;
		for (int row = -rowsEachSide; row <= rowsEachSide; row++) {
			int index = itemIndex(currentItem + row);
			if (index < 0) {
				continue;
			}
			if (first) {
				firstRow = row;
				first = false;
			}
			View cached = spareViews.isEmpty() ? null : spareViews.remove(spareViews.size() - 1);
			View view = adapter.getItem(index, cached, this);
			if (view != cached && cached != null) {
				spareViews.add(cached);
			}
			LayoutParams params = view.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}
			addViewInLayout(view, -1, params, true);
		}
	}

	/** Measures every child to the wheel's content width and one item's height. */
	private void measureItems() {
		int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthSpec, heightSpec);
		}
	}

	/** Places the children one above another, the current item centred and moved by offset. */
	private void positionItems() {
		int left = getPaddingLeft();
		int right = left + contentWidth();
		int height = contentHeight();
		int centreTop = getPaddingTop() + (height - itemHeight) / 2 + offset;
		float fadeDistance = Math.max(1f, (height + itemHeight) / 2f);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = centreTop + (firstRow + i) * itemHeight;
			child.layout(left, top, right, top + itemHeight);
			// Items fade the further they are from the centre.
			float distance = Math.abs(top - (centreTop - offset)) / fadeDistance;
			child.setAlpha(Math.max(MIN_ALPHA, 1f - distance * (1f - MIN_ALPHA)));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemsDirty) {
			rebuildItems();
		}
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - horizontalPadding),
						MeasureSpec.AT_MOST);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		itemHeight = maxHeight > 0 ? maxHeight : Math.round(DEFAULT_ITEM_HEIGHT_DP
				* getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(maxWidth + horizontalPadding, widthMeasureSpec),
				resolveSize(itemHeight * VISIBLE_ITEMS + verticalPadding, heightMeasureSpec));
		if (neededRowsEachSide() != rowsEachSide) {
			rebuildItems();
		}
		measureItems();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (itemsDirty) {
			rebuildItems();
			measureItems();
		}
		positionItems();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (itemsCount() == 0) {
			return;
		}
		// Lines above and below the centre mark the chosen item.
		float centre = getPaddingTop() + contentHeight() / 2f;
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		canvas.drawLine(left, centre - itemHeight / 2f, right, centre - itemHeight / 2f, linePaint);
		canvas.drawLine(left, centre + itemHeight / 2f, right, centre + itemHeight / 2f, linePaint);
	}

	/** Turns the wheel by dy pixels; positive dy brings earlier items towards the centre. */
	private void scrollItems(int dy) {
		int count = itemsCount();
		if (count == 0 || itemHeight <= 0) {
			return;
		}
		int oldItem = currentItem;
		offset += dy;
		while (offset > itemHeight / 2) {
			offset -= itemHeight;
			currentItem--;
		}
		while (offset < -itemHeight / 2) {
			offset += itemHeight;
			currentItem++;
		}
		if (cyclic) {
			currentItem = itemIndex(currentItem);
		} else if (currentItem < 0 || (currentItem == 0 && offset > 0)) {
			currentItem = 0;
			offset = 0;
			scroller.forceFinished(true);
		} else if (currentItem > count - 1 || (currentItem == count - 1 && offset < 0)) {
			currentItem = count - 1;
			offset = 0;
			scroller.forceFinished(true);
		}
		// No changing listeners are told here, unlike the library's wheel, which notifies them
		// when the current item changes.
		if (currentItem != oldItem) {
			rebuildItems();
			measureItems();
		}
		positionItems();
		invalidate();
	}

	private void startScroll(int dy) {
		scroller.forceFinished(true);
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, dy, SCROLL_DURATION);
		postInvalidateOnAnimation();
	}

	/** Snaps the nearest item to the centre. */
	private void justify() {
		if (offset != 0) {
			startScroll(-offset);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int dy = y - lastScrollerY;
			lastScrollerY = y;
			scrollItems(dy);
			if (scroller.isFinished()) {
				justify();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || itemsCount() == 0 || itemHeight <= 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				downY = y;
				lastY = y;
				dragging = false;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(y - downY) > touchSlop) {
					dragging = true;
					lastY = y;
				}
				if (dragging) {
					int dy = (int) (y - lastY);
					if (dy != 0) {
						lastY += dy;
						scrollItems(dy);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) velocityTracker.getYVelocity();
					if (Math.abs(velocity) > minFlingVelocity) {
						lastScrollerY = 0;
						scroller.fling(0, 0, 0, velocity, 0, 0, -FLING_LIMIT, FLING_LIMIT);
						postInvalidateOnAnimation();
					} else {
						justify();
					}
				} else {
					performClick();
					// A tap brings the tapped item to the centre.
					float centre = getPaddingTop() + contentHeight() / 2f + offset;
					int rows = Math.round((y - centre) / itemHeight);
					if (rows != 0) {
						startScroll(-rows * itemHeight - offset);
					} else {
						justify();
					}
				}
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				justify();
				break;
			default:
				break;
		}
		return true;
	}

}
