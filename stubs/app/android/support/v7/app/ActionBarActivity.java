/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a small replacement
 * written for this project, not the library itself. It is a support-v4 FragmentActivity whose
 * support action bar hands the calls on to the framework's action bar of the activity's theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	/**
	 * Never null here, unlike appcompat's.
	 */
	public ActionBar getSupportActionBar() {
		return new ActionBar(getActionBar());
	}
}
