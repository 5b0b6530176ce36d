/*
 * Asks Google Play services for the app set id and passes it to the callback once the task
 * succeeds. Only a success listener is added, so the callback runs only when the task succeeds.
 */
package com.brabelor.lib;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

public class AppSetId {
    public static void init(Context context, final AppSetIdCallback cb) {
        AppSetIdClient client = AppSet.getClient(context);
        Task<AppSetIdInfo> task = client.getAppSetIdInfo();

        task.addOnSuccessListener(appSetIdInfo -> cb.onResult(appSetIdInfo.getId()));
    }
}
