package com.beltanor.peykart.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.beltanor.peykart.R;

/**
 * Asks a yes or no question; yes closes the dialog and runs the given Runnable, no only closes it.
 */
public class WarningDialog extends Dialog {

	public WarningDialog(Context context, String message, final Runnable yesRunnable) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		((TextView) findViewById(R.id.textMessage)).setText(message);
		findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// yesRunnable must not be null; it runs after the dialog is dismissed, while back
				// closes the dialog without running it.
				yesRunnable.run();
			}
		});
		findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
