/*
 * A modal dialog with no title that the user cannot cancel by pressing back or touching outside
 * it; when shown it fills the screen over a transparent background with the toast animation. The
 * setText method takes a message but shows nothing.
 */
package com.brabelor.http.task;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Network ProgressDialog
 */
public class CNetProgressDialog extends Dialog {

    public CNetProgressDialog(Context context) {
        super(context);
        // Window features must be requested before any content is added, so this happens in the
        // constructor.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getContext().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(false);
    }

    // Message text is not shown by this dialog.
    public void setText(String strMessage) {
    }

    @Override
    public void show() {
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width and height are changed on the live layout attributes before super.show(), so
        // the dialog window opens full screen.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        super.show();
    }

}
