package com.beltanor.peykart.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.beltanor.peykart.R;

/**
 * Shows a message with an OK button, which closes the dialog and then runs the given Runnable
 * when there is one. A cancelable dialog also closes on back or on a touch outside it, without
 * running the Runnable.
 */
public class AnnounceDialog extends Dialog {

	public AnnounceDialog(Context context, String message, final Runnable runnable, boolean cancelable) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		setCancelable(cancelable);
		((TextView) findViewById(R.id.textMessage)).setText(message);
		// Shares the yes/no layout with WarningDialog; hiding the no button leaves only OK.
		findViewById(R.id.buttonNo).setVisibility(View.GONE);
		findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the Runnable runs, so the Runnable may open another dialog or
				// finish the activity.
				dismiss();
				if (runnable != null)
					runnable.run();
			}
		});
	}
}
