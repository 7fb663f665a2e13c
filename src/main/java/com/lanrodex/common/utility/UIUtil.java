/*
 * Builds, configures and shows a ProgressDialog in the dark device-default theme and returns it,
 * so the caller must dismiss it; the context must be able to show windows, such as an Activity.
 */
package com.lanrodex.common.utility;

import android.app.ProgressDialog;
import android.content.Context;

public final class UIUtil {

    public static ProgressDialog showProgressDialog(
        Context context, CharSequence title, CharSequence message, boolean indeterminate,
        boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

}
