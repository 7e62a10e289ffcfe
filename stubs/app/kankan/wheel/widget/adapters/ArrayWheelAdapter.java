/*
 * A small stand-in written for this project for the kankan android-wheel library
 * (kankan.wheel.widget.adapters.ArrayWheelAdapter), which is not served by any registry.
 * It is not the library itself: it has only what this app's code uses.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView with one centred TextView per array element, showing the element's
 * toString().
 */
public class ArrayWheelAdapter<T> {

	private static final int TEXT_SIZE_SP = 18;
	private static final int VERTICAL_PADDING_DP = 6;

	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	/** Returns how many items the wheel can show. */
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/**
	 * Returns a TextView showing the item at index; cachedView is reused when it is a TextView
	 * the wheel no longer shows.
	 */
	public View getItem(int index, View cachedView, ViewGroup parent) {
		TextView view;
		if (cachedView instanceof TextView) {
			view = (TextView) cachedView;
		} else {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
			view.setSingleLine(true);
			int padding = Math.round(VERTICAL_PADDING_DP
					* context.getResources().getDisplayMetrics().density);
			view.setPadding(0, padding, 0, padding);
		}
		// An index outside the array throws here; the library's adapter returns null instead.
		T item = items[index];
		view.setText(item == null ? "" : item.toString());
		return view;
	}

}
