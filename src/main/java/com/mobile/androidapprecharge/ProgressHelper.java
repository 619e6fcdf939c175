/*
 * Shares one ProgressDialog across the app through a lazily made singleton. show first closes any
 * dialog still open, so two never stack, then builds a new one on the given context; dismiss
 * closes it if showing and drops the reference.
 */
package com.mobile.androidapprecharge;

import android.app.ProgressDialog;
import android.content.Context;

/** One progress dialog for the whole app. */
public class ProgressHelper {
    private static ProgressHelper instance;
    private ProgressDialog dialog;

    public static synchronized ProgressHelper getInstance() {
        if (instance == null) {
            instance = new ProgressHelper();
        }
        return instance;
    }

    public void show(Context context, String title, boolean cancelable) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
