/*
 * Holds one comment's id, the id of its event, the commentator's name, and the comment's title and
 * text as a plain mutable object with no validation. The fields are package-private, so code in
 * the beans package can also set them directly.
 */
package com.beltanor.peykart.beans;

/**
 * Represents a user's Comment on an Event.
 */

public class Comment {

	long id;
	long eventId;
	String commentatorName;
	String commentText;
	String commentTitle;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public String getCommentatorName() {
		return commentatorName;
	}

	public void setCommentatorName(String commentatorName) {
		this.commentatorName = commentatorName;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public String getCommentTitle() {
		return commentTitle;
	}

	public void setCommentTitle(String commentTitle) {
		this.commentTitle = commentTitle;
	}
}
