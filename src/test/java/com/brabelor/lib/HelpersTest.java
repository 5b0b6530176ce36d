package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

import com.brabelor.R;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.task.CNetProgressDialog;
import com.brabelor.http.util.DialogUtil;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        Host.start("http://127.0.0.1:1/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aesRoundTripsWithTheHostKeysAndRejectsWrongKeyOrShortInput() throws Exception {
        String secret = AES_Util.encrypt("user-1");
        assertNotEquals(secret, AES_Util.encrypt("user-1"));
        assertEquals("user-1", AES_Util.decrypt(secret));
        assertEquals("", AES_Util.encrypt(null));
        assertThrows(AEADBadTagException.class, () -> AES_Util.decrypt(AES_Util.encrypt("user-1", true)));
        assertThrows(NegativeArraySizeException.class, () -> AES_Util.decrypt("AAAA"));
    }

    @Test
    public void appSetIdCallsBackOnlyOnSuccess() {
        String[] id = new String[1];
        AppSetId.init(activity, result -> id[0] = result);
        ShadowLooper.idleMainLooper();
        assertNull(id[0]);   // no Play services here: the lookup fails
    }

    @Test
    public void dialogsAndProgressDialog() {
        DialogUtil.getInsance(activity).showMessageOK(R.string.completed, null);
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.completed), shadowOf(ok).getMessage().toString());
        DialogUtil.getInsance(activity).showMessageConfirm(R.string.no_network, null, null);
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        DialogUtil.getInsance(activity).showMessageConfirm("sure?", null, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

        CNetProgressDialog progress = new CNetProgressDialog(activity);
        progress.show();
        assertTrue(progress.isShowing());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, progress.getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, progress.getWindow().getAttributes().height);
        assertFalse(shadowOf(progress).isCancelable());
    }

    @Test
    public void deviceHelpersAndErrorToast() {
        assertEquals("", Utils.getMACAddress("no-such-interface"));
        assertEquals(Math.round(10 * android.content.res.Resources.getSystem().getDisplayMetrics().densityDpi / 160f), Utils.dpToPx(10));

        Utils.showErrorToast(activity, new Gson().fromJson("{\"resultCode\":1001,\"resultMesg\":\"bad\",\"resultOpen\":1}", BaseResult.class));
        assertEquals("[1001] bad", ShadowToast.getTextOfLatestToast());
        Utils.showErrorToast(activity, new Gson().fromJson("{\"resultCode\":1002,\"resultMesg\":\"hidden\"}", BaseResult.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[1002] 궁금한 사항이"));
    }
}
