/*
 * A small stand-in written for this project for the PinnedHeaderListView library
 * (za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter), which is not served by any
 * registry. It is not the library itself: it has only what this app's code uses.
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections. The list shows, for each section in turn, one header row
 * followed by that section's item rows; subclasses describe the sections and make the views.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView,
			ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/** Returns the number of list rows: every section's header plus its items. */
	@Override
	public int getCount() {
		int count = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			count += 1 + getCountForSection(section);
		}
		return count;
	}

	/** Returns the section holding the list row at position, or -1 when there is none. */
	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	/**
	 * Returns the position within its section of the item at the list row position, or -1 when
	 * that row is a section header (or there is no such row).
	 */
	public int getPositionInSectionForPosition(int position) {
		return locate(position)[1];
	}

	/** The section of the list row at position and the row's place in it, -1 for its header. */
	private int[] locate(int position) {
		int start = 0;
		for (int section = 0; position >= 0 && section < getSectionCount(); section++) {
			int end = start + 1 + getCountForSection(section);
			if (position < end) {
				return new int[] {section, position - start - 1};
			}
			start = end;
		}
		return new int[] {-1, -1};
	}

	/** Whether the list row at position is a section header. */
	boolean isSectionHeader(int position) {
		return getSectionForPosition(position) != -1
				&& getPositionInSectionForPosition(position) == -1;
	}

	/** Returns the item at a list row, or null for a header row. */
	@Override
	public Object getItem(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection == -1 ? null : getItem(section, inSection);
	}

	/** Returns the id of the item at a list row, or AdapterView.INVALID_ROW_ID for a header. */
	@Override
	public long getItemId(int position) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection == -1 ? AdapterView.INVALID_ROW_ID : getItemId(section, inSection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		if (inSection == -1) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, inSection, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// This count is fixed at one header type and one item type. The library adds together
		// overridable counts of item view types and header view types, and lets subclasses choose
		// a type for each section and item.
		return 2;
	}

}
