/*
 * A small stand-in written for this project for the PinnedHeaderListView library
 * (za.co.immedia.pinnedheaderlistview.PinnedHeaderListView), which is not served by any
 * registry. It is not the library itself: it has only what this app's code uses.
 */
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView for a SectionedBaseAdapter that draws the header of the section at the top of the
 * list pinned there while the list scrolls; the next section's header pushes it up and away.
 * Clicks are reported by section: an item row gives its section and its position within it,
 * and a header row (or the pinned header) gives its section.
 */
public class PinnedHeaderListView extends ListView {

	/** Told which section, and which item within it, the user clicked. */
	public interface OnItemClickListener {

		/**
		 * This listener is an interface here. In the library it is an abstract class that itself
		 * implements AdapterView.OnItemClickListener and maps a raw list position to a section and
		 * a position.
		 */
		void onItemClick(AdapterView<?> adapterView, View view, int section, int position,
				long id);

		void onSectionClick(AdapterView<?> adapterView, View view, int section, long id);

	}

	private OnItemClickListener sectionClickListener;

	private SectionedBaseAdapter headerAdapter;
	private View pinnedHeader;
	private int pinnedSection = -1;
	private boolean pinnedShown;
	private int pinnedBottom;

	private final int touchSlop;
	/** The press that began on the pinned header, while it may still become a click. */
	private MotionEvent headerDown;

	public PinnedHeaderListView(Context context) {
		this(context, null);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Sets the listener told about clicks on item rows and on section headers. */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		sectionClickListener = listener;
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int listPosition, long id) {
				SectionedBaseAdapter adapter = sectionedAdapter();
				int position = listPosition - getHeaderViewsCount();
				if (adapter == null || position < 0 || position >= adapter.getCount()) {
					return;
				}
				int section = adapter.getSectionForPosition(position);
				int inSection = adapter.getPositionInSectionForPosition(position);
				if (inSection == -1) {
					listener.onSectionClick(parent, view, section, id);
				} else {
					listener.onItemClick(parent, view, section, inSection, id);
				}
			}
		});
	}

	private SectionedBaseAdapter sectionedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
	}

	/** Binds, measures and lays out the pinned header view for a section. */
	private View sectionHeader(SectionedBaseAdapter adapter, int section) {
		if (adapter != headerAdapter) {
			headerAdapter = adapter;
			pinnedHeader = null;
		}
		pinnedHeader = adapter.getSectionHeaderView(section, pinnedHeader, this);
		pinnedSection = section;
		int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(0, 0, width, pinnedHeader.getMeasuredHeight());
		return pinnedHeader;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		pinnedShown = false;
		SectionedBaseAdapter adapter = sectionedAdapter();
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		int count = adapter.getCount();
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (first < 0 || first >= count) {
			return;
		}
		int listTop = getPaddingTop();
		// A section header still fully in place at the top needs no pinned copy over it.
		if (adapter.isSectionHeader(first) && getChildAt(0).getTop() >= listTop) {
			return;
		}
		View header = sectionHeader(adapter, adapter.getSectionForPosition(first));
		int headerHeight = header.getMeasuredHeight();
		int top = listTop;
		// The next section's header, when it reaches the pinned one, pushes it up.
		for (int i = 1; i < getChildCount() && first + i < count; i++) {
			if (adapter.isSectionHeader(first + i)) {
				int nextTop = getChildAt(i).getTop();
				if (nextTop < listTop + headerHeight) {
					top = nextTop - headerHeight;
				}
				break;
			}
		}
		canvas.save();
		canvas.clipRect(getPaddingLeft(), listTop, getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), top);
		header.draw(canvas);
		canvas.restore();
		pinnedShown = true;
		pinnedBottom = top + headerHeight;
	}

	/**
	 * A press on the pinned header is kept from the row hidden beneath it: released in place it
	 * is a click on that section; moved further it is handed to the list as a drag.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			clearHeaderDown();
			if (pinnedShown && event.getY() >= getPaddingTop() && event.getY() < pinnedBottom) {
				headerDown = MotionEvent.obtain(event);
				return true;
			}
		}
		if (headerDown == null) {
			return super.dispatchTouchEvent(event);
		}
		if (action == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getY() - headerDown.getY()) > touchSlop) {
			MotionEvent down = headerDown;
			headerDown = null;
			super.dispatchTouchEvent(down);
			down.recycle();
			return super.dispatchTouchEvent(event);
		}
		if (action == MotionEvent.ACTION_UP) {
			clearHeaderDown();
			if (sectionClickListener != null && pinnedHeader != null) {
				playSoundEffect(SoundEffectConstants.CLICK);
				sectionClickListener.onSectionClick(this, pinnedHeader, pinnedSection,
						AdapterView.INVALID_ROW_ID);
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			clearHeaderDown();
		}
		return true;
	}

	private void clearHeaderDown() {
		if (headerDown != null) {
			headerDown.recycle();
			headerDown = null;
		}
	}

}
