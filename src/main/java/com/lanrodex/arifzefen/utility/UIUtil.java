/*
 * Creates and immediately shows a ProgressDialog in the device-default dark theme, returning it so
 * the caller can dismiss it later, as IntentUtil's loading listeners do.
 */
package com.lanrodex.arifzefen.utility;

import android.app.ProgressDialog;
import android.content.Context;

public final class UIUtil {
	public static ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();

		return dialog;
	}
}
