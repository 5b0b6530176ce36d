/*
 * Checks the SDK's standalone helpers against a plain Robolectric activity: each Retrofit endpoint
 * of AdSyncApiService, AES_Util round trips, AppSetId, DialogUtil and CNetProgressDialog, and the
 * Utils device and toast helpers. setUp installs the AES keys and meta-data through Host.start
 * before any helper runs. Only the endpoint test starts a mock server; it points HttpManager at
 * that server and executes each call synchronously, so the recorded requests line up with the
 * endpoint array.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdSyncApiService;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;

import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Activity activity;

    @Before
    public void setUp() {
        Host.start("http://127.0.0.1:1/");
        // The bare activity serves as the owner for dialogs and toasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void everyEndpointReachesTheServerThroughHttpManager() throws Exception {
        Map<String, String> answers = new HashMap<>();
        List<String> sent = new ArrayList<>();
        MockWebServer server = Host.server(answers, sent);
        // This order must match the calls list, since sent[i] is checked against endpoints[i].
        String[] endpoints = {"get_checking", "get_ads", "set_cpi_done", "get_packages", "set_packages", "get_ad_vungle",
                "set_ad_vungle", "get_point", "set_point", "app_started", "app_action_completed", "get_key", "get_integrity_token"};
        for (String endpoint : endpoints) answers.put(endpoint, Host.ok(""));
        HttpManager.setBaseUrl(server.url("/").toString());
        AdSyncApiService api = HttpManager.getInstance().getApiService();
        List<Call<? extends BaseResult>> calls = Arrays.asList(api.getCheck("pn", "key", "ci", "1", 20, "M"),
                api.getAdList("P", "U", "1"), api.setCpi("5", "U", "P", "dev", "ad"), api.getPackages("U", "ad", "61"),
                api.setPackages(3, "U", "ad", "010"), api.getVungle("P", "U", "d", "ad"), api.setVungle("P", "U", 5, 6),
                api.getPoint("P", "U", "c"), api.setPoint("P", "U", "c", "ad"), api.appStarted(5, "ad", "dev", 1),
                api.actionCompleted(5, "ad", "dev", 1, "t"), api.getKeys("P"), api.getIntegrityToken("pkg", "jwe", "U"));
        // Each call runs synchronously, and every Host.ok answer carries result true.
        for (Call<? extends BaseResult> call : calls) assertTrue(call.execute().body().getResult());
        server.shutdown();
        for (int i = 0; i < endpoints.length; i++) assertTrue(sent.get(i), sent.get(i).startsWith(endpoints[i] + " "));
        // get_checking's parameters arrive in the body, the last part of each recorded line.
        assertTrue(sent.get(0), sent.get(0).endsWith("pn=pn&key=key&ci=ci&sdk_ver=1&age=20&gender=M"));
        assertTrue(sent.get(4), sent.get(4).endsWith("packages_num=3&uid_num=U&adid=ad&result=010"));
        // get_key and get_integrity_token put their parameters in the query, which ends at the
        // space before the body.
        assertTrue(sent.get(11), sent.get(11).startsWith("get_key partner_id=P "));
        assertTrue(sent.get(12), sent.get(12).startsWith("get_integrity_token package_name=pkg&jwe=jwe&uid=U "));
    }

    @Test
    public void aesRoundTripsWithTheHostKeysAndRejectsWrongKeyOrShortInput() throws Exception {
        String secret = AES_Util.encrypt("user-1");
        // Two encryptions of the same text differ, yet each one decrypts back to the plain text.
        assertNotEquals(secret, AES_Util.encrypt("user-1"));
        assertEquals("user-1", AES_Util.decrypt(secret));
        // A null input encrypts to an empty string rather than throwing.
        assertEquals("", AES_Util.encrypt(null));
        // Output from encrypt with true fails the authentication check of the plain decrypt.
        assertThrows(AEADBadTagException.class, () -> AES_Util.decrypt(AES_Util.encrypt("user-1", true)));
        // An input too short to hold the cipher's header fails with NegativeArraySizeException.
        assertThrows(NegativeArraySizeException.class, () -> AES_Util.decrypt("AAAA"));
    }

    @Test
    public void appSetIdCallsBackOnlyOnSuccess() {
        String[] id = new String[1];
        AppSetId.init(activity, result -> id[0] = result);
        ShadowLooper.idleMainLooper();
        // The callback fires only on success; Robolectric has no Play services, so the lookup
        // fails and it is never called.
        assertNull(id[0]);   // no Play services here: the lookup fails
    }

    @Test
    public void dialogsAndProgressDialog() {
        DialogUtil.getInsance(activity).showMessageOK(R.string.completed, null);
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.completed), shadowOf(ok).getMessage().toString());
        DialogUtil.getInsance(activity).showMessageConfirm(R.string.no_network, null, null);
        // A confirm built from a resource id is not cancelable, while one built from a string is.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        DialogUtil.getInsance(activity).showMessageConfirm("sure?", null, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());

        CNetProgressDialog progress = new CNetProgressDialog(activity);
        progress.show();
        assertTrue(progress.isShowing());
        // The progress dialog fills the window in both directions and cannot be cancelled.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, progress.getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, progress.getWindow().getAttributes().height);
        assertFalse(shadowOf(progress).isCancelable());
    }

    @Test
    public void deviceHelpersAndErrorToast() {
        // An unknown interface name yields an empty string.
        assertEquals("", Utils.getMACAddress("no-such-interface"));
        // dpToPx rounds dp * densityDpi / 160, so 10dp at 320 dpi gives 20 pixels.
        assertEquals(Math.round(10 * android.content.res.Resources.getSystem().getDisplayMetrics().densityDpi / 160f), Utils.dpToPx(10));

        // With resultOpen 1 the server's message is shown as "[code] message"; without it the code
        // is kept but the message is replaced by fixed local text.
        Utils.showErrorToast(activity, new Gson().fromJson("{\"resultCode\":1001,\"resultMesg\":\"bad\",\"resultOpen\":1}", BaseResult.class));
        assertEquals("[1001] bad", ShadowToast.getTextOfLatestToast());
        Utils.showErrorToast(activity, new Gson().fromJson("{\"resultCode\":1002,\"resultMesg\":\"hidden\"}", BaseResult.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[1002] 궁금한 사항이"));
    }
}
