/*
 * Stand-in for appcompat-v7's ActionBar, which no registry serves: a small replacement written
 * for this project, not the library itself. It hands each call on to the framework's action bar.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setCustomView(View view) {
		actionBar.setCustomView(view);
	}
}
