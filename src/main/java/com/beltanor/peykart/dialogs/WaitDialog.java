package com.beltanor.peykart.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.beltanor.peykart.R;

/**
 * A please-wait dialog with a spinner and a message; show() opens it and dismiss() closes it.
 */
public class WaitDialog extends Dialog {

	public WaitDialog(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_wait);
		// Back and outside touches do nothing, so the caller must dismiss it, as LoginTask does in
		// onPostExecute.
		setCancelable(false);
		((TextView) findViewById(R.id.textMessage)).setText(message);
	}
}
