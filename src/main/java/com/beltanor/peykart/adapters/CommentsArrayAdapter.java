/*
 * Fills comment rows with the commentator, the title and the comment text, reusing recycled rows
 * through a ViewHolder kept in the view's tag. The comment text is justified to the screen width
 * minus 55dp, and dpToPx converts that margin to pixels.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.TextViewJustify;
import com.beltanor.peykart.beans.Comment;

import java.util.List;

public class CommentsArrayAdapter extends ArrayAdapter<Comment>{
	
	Context context;
	int resource;
	List<Comment> commentsList;
	LayoutInflater inflater;
	DisplayMetrics metrics;

	private static class ViewHolder {
		TextView textCommentator;
		TextView textComment;
		TextView textCommentTitle;
    }
	
	public CommentsArrayAdapter(Context context, int resource, List<Comment> commentsList) {
		super(context, resource, commentsList);
		this.context = context;
		this.resource = resource;
		this.commentsList = commentsList;
		metrics = context.getResources().getDisplayMetrics();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated row looks up its views; a recycled row gets its holder back from
		// the tag.
		if (convertView == null)  {
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.textCommentator = (TextView) convertView.findViewById(R.id.textCommentator);
			holder.textComment = (TextView) convertView.findViewById(R.id.textComment);
			holder.textCommentTitle = (TextView) convertView.findViewById(R.id.textCommentTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Comment comment = commentsList.get(position);
		// A null entry skips all the setters, so a recycled row keeps the text of whatever comment
		// it showed before.
		if (comment != null) {
			holder.textCommentator.setText(comment.getCommentatorName());
			holder.textComment.setText(comment.getCommentText());
			TextViewJustify.justifyText(holder.textComment, metrics.widthPixels - dpToPx(55));
			holder.textCommentTitle.setText(comment.getCommentTitle());
		}
		return convertView;
	}
	
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Scales by the screen's horizontal physical dpi over 160 rather than by the density
		// field; for example, with xdpi 320, 55dp becomes 110px.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	    return px;
	}
	
}
