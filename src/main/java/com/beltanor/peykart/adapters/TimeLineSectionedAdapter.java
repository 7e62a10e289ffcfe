/*
 * Feeds a pinned-header sectioned list with a timeline of events grouped by day: each section is a
 * Day from groups, and its rows are the Events that childs maps that Day to. getSectionCount and
 * getCountForSection size the list from these two collections, getSectionHeaderView draws a day's
 * two dates, and getItemView fills an event row, loads its thumbnail through the shared
 * ImageLoader, and picks the node drawable and connector visibility from the row's place in its
 * section. Both view builders reuse recycled views through holder objects kept in the view tag.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Day;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.EventLocation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class TimeLineSectionedAdapter extends SectionedBaseAdapter {

    /**
     * Every Day in groups needs a list in this map; a missing key makes get return null, and
     * getCountForSection or getItemView then throws NullPointerException.
     */
    private HashMap<Day, List<Event>> childs;
    private List<Day> groups;
    Context context;
    /**
     * Built once in the constructor: thumbnails are cached on disk and EXIF orientation is
     * applied; animateFirstListener fades an image in the first time its URL loads.
     */
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;

    /**
     * Holds the two date views of a section header so recycled headers skip findViewById.
     */
    private static class GroupViewHolder {
        TextView textPersianDate;
        TextView textChristianDate;
    }

    /**
     * Holds the event row's views; stored as the row tag and reused when the row is recycled.
     */
    private static class ChildViewHolder {
        TextView textViewCategory;
        TextView textViewTitle;
        TextView textDescription;
        TextView textDateIntervals;
        TextView textLocation;
        ImageView imageThumb;
        ImageView imageNode;
    }

    public TimeLineSectionedAdapter(Context context, List<Day> days, HashMap<Day, List<Event>> events) {
        this.groups = days;
        this.childs = events;
        this.context = context;
        options = new DisplayImageOptions.Builder().cacheOnDisk(true).considerExifParams(true)
                .build();
        animateFirstListener = new AnimateFirstDisplayListener();
    }

    /**
     * Rows are not exposed as items: callers get null here and 0 from getItemId; getItemView reads
     * events straight from childs.
     */
    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return groups.size();
    }

    @Override
    public int getCountForSection(int section) {
        return childs.get(groups.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ChildViewHolder childViewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_timeline_child, null);
            childViewHolder = new ChildViewHolder();
            childViewHolder.textViewCategory = (TextView) convertView.findViewById(R.id.textCategory);
            childViewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.textTitle);
            childViewHolder.textDescription = (TextView) convertView
                    .findViewById(R.id.textDescription);
            childViewHolder.textDateIntervals = (TextView) convertView
                    .findViewById(R.id.textDateIntervals);
            childViewHolder.textLocation = (TextView) convertView.findViewById(R.id.textLocation);
            childViewHolder.imageThumb = (ImageView) convertView.findViewById(R.id.imageThumbnail);
            childViewHolder.imageNode = (ImageView) convertView.findViewById(R.id.imageNode);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        // The event is found by the section's Day, then by position, which must be below
        // getCountForSection for that section.
        Event child = childs.get(groups.get(section)).get(position);
        // set ui elements
        childViewHolder.textViewCategory.setText("[" + child.getCategory().getCategoryName() + "]");
        childViewHolder.textViewTitle.setText(String.valueOf(child.getTitle()));
        childViewHolder.textDescription.setText(child.getDescription());
        // The location must be non-null, since getName is called on it without a check.
        EventLocation location = child.getLocation();
        // set location
        childViewHolder.textLocation.setText(location.getName());

        // set date intervals; a single date when the event starts and finishes on the same day
        if (child.getStartDate().getChristianShortDate("-")
                .equals(child.getFinishDate().getChristianShortDate("-"))) {
            childViewHolder.textDateIntervals.setText(child.getStartDate().getPersianShortDate());
        } else {
            childViewHolder.textDateIntervals.setText(child.getStartDate().getPersianShortDate()
                    + " تا " + child.getFinishDate().getPersianShortDate());

        }

        // The thumbnail loads asynchronously into the recycled ImageView, using the disk-caching
        // options and the fade-in listener.
        ImageLoader.getInstance().displayImage(child.getSmallImageUrl(), childViewHolder.imageThumb,
                options, animateFirstListener);

        View top = convertView.findViewById(R.id.top);
        View bottom = convertView.findViewById(R.id.bottom);

        // First means position 0 and last means section size minus one; in a section of three
        // events, positions 0, 1 and 2 are first, middle and last, and a one-event section is
        // both.
        boolean isFirstChild = false;
        if (position == 0) {
            isFirstChild = true;
        }
        boolean isLastChild = false;
        if ((childs.get(groups.get(section)).size()) - 1 == position) {
            isLastChild = true;
        }

        // set node icon
        if (isFirstChild & isLastChild) { // single child in group
            childViewHolder.imageNode.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.timeline_node_nfie));
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        } else if (isLastChild) { // last child in group
            childViewHolder.imageNode.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.timeline_node_nfie));
            top.setVisibility(View.GONE);
            bottom.setVisibility(View.VISIBLE);
        } else { // reguler item
            if (isFirstChild) { // first child in group
                top.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.GONE);
            } else {
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            }
            childViewHolder.imageNode.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.timeline_node_nf));
        }

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_exp_list_day, null);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.textPersianDate = (TextView) convertView
                    .findViewById(R.id.textPersianDate);
            groupViewHolder.textChristianDate = (TextView) convertView
                    .findViewById(R.id.textChristianDate);

            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        // The header shows the section's Day in its Persian and Christian long forms.
        Day day = groups.get(section);

        // set ui elements
        groupViewHolder.textPersianDate.setText(day.getPersianLongDate());
        groupViewHolder.textChristianDate.setText(day.getChristianLongDate());

        return convertView;
    }

    /**
     * to perform fade in on the images
     * 
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so shared by every adapter instance; the synchronized wrapper guards concurrent
         * access, and entries are only ever added here.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only loads that produced a bitmap are considered; a URI gets the 500 ms fade only on
            // its first completion, and later displays of it appear at once.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
