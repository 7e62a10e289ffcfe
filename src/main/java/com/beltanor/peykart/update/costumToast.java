/*
 * Shows long toasts: two helpers pass fixed escaped texts to showToastMessage, which callers can
 * also use with text of their own.
 */
package com.beltanor.peykart.update;

import android.app.Activity;
import android.widget.Toast;

public class costumToast {
	

	/**
	 * downloadActivity calls this when its download task ends with an exception.
	 */
	public static void showToastLotfanInternet(Activity contex){

		String text = "\u0645\u0634\u06a9\u0644 \u0627\u0631\u062a\u0628\u0627\u0637\u06cc \u060c\u0644\u0637\u0641\u0627 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f";
	    showToastMessage(contex, text);
	}	
	public static void showToastSuccsesUpdate(Activity contex){
			
		String text = "\u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0628\u0647 \u0631\u0648\u0632 \u0634\u062f";
	    showToastMessage(contex, text);
	}
	public static void showToastMessage(Activity contex, String text) {
		int duration = Toast.LENGTH_LONG;
	    Toast toast = Toast.makeText(contex, text, duration);
	    toast.show();
	}
	
	
}
