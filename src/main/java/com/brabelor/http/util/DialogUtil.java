/*
 * One shared instance builds and shows alert dialogs from message text or a string resource id.
 * Each dialog is built on the context that was last passed to getInsance. Callers therefore get
 * the instance and show a dialog in one chain, so that the dialog uses their own context.
 */
package com.brabelor.http.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * dialog utility
 */
public class DialogUtil {

    /**
     * There is one shared instance. Every getInsance call replaces sContext, so dialogs use the
     * context passed most recently. The context is held weakly, so a finished activity is not kept.
     */
    private static DialogUtil sDialogUtil;
    private static WeakReference<Context> sContext;

    /**
     * Call this before any show method: the show methods read sContext, which stays null until the
     * first call.
     */
    public static DialogUtil getInsance(Context c) {
        if (sDialogUtil == null) {
            sDialogUtil = new DialogUtil();
        }

        sContext = new WeakReference<>(c);
        return sDialogUtil;
    }

    /**
     * The message is a string resource id, and the dialog has a single OK button that runs
     * onClickListener.
     */
    public void showMessageOK(int message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(sContext.get());
        dlg.setMessage(message).setPositiveButton("OK", onClickListener).create().show();
    }

    /**
     * This resource-id version calls setCancelable(false), so only OK or Cancel closes the dialog;
     * the String version below leaves it cancelable by back or an outside touch.
     */
    public void showMessageConfirm(int message, DialogInterface.OnClickListener oC,
                                   DialogInterface.OnClickListener oCancel) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(sContext.get());
        dlg.setMessage(message).setPositiveButton("OK", oC).setNegativeButton("Cancel", oCancel)
                .setCancelable(false).create().show();
    }

    /**
     * A null listener still shows its button, and pressing it only dismisses the dialog.
     */
    public void showMessageConfirm(String message, DialogInterface.OnClickListener oC,
                                   DialogInterface.OnClickListener oCancel) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(sContext.get());
        dlg.setMessage(message).setPositiveButton("OK", oC).setNegativeButton("Cancel", oCancel)
                .create().show();
    }
}
