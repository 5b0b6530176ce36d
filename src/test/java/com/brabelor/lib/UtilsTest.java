/*
 * Drives FreePangPang's web command bridge the way a page would, by raising JavaScript alerts
 * whose text is "app_cmd>" followed by URL-style parameters, and checks what each action leaves
 * behind. Each test builds a fresh activity whose web view's chrome client receives the alerts.
 * Results are read back from Robolectric shadows: started intents, alert dialogs, toasts, shared
 * preferences, the clipboard, and the last URL loaded into the web view.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brabelor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.Base64;

/** The web command bridge, driven as the page drives it: app_cmd> alerts to FreePangPang. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The activity under test, its web view, and that view's shadow, which exposes the chrome
     * client and the last loaded URL.
     */
    private FreePangPang screen;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void setUp() {
        // Host must be started before the activity is built, because the launching Intent takes
        // its context from Host.context().
        Host.start("http://127.0.0.1:1/");
        screen = Robolectric.buildActivity(FreePangPang.class, new Intent(Host.context(), FreePangPang.class)
                .putExtra("com.brabelor.det_url", "http://d/1")).setup().get();
        view = screen.findViewById(R.id.as2_sdk_webview);
        web = shadowOf(view);
    }

    private void send(String command) {
        // The JsResult callback does nothing, and assertTrue requires the chrome client to report
        // each command alert as handled.
        assertTrue(web.getWebChromeClient().onJsAlert(view, "http://d/1", "app_cmd>" + command, new JsResult(r -> { })));
    }

    private static String b64(String s) {
        // Uses the standard Base64 alphabet and the platform default charset, since url parameters
        // travel Base64-encoded.
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    private Intent started() {
        // Each call removes the next queued intent and gives null when none is left, so every
        // assertion reads exactly one launch.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void popupCommandsAndClose() {
        // popopen stores pno under "PopupNo" in the "PopupData" preferences, while popclose and an
        // unknown action leave the activity running.
        send("action=popopen&pno=7");
        assertEquals("7", screen.getSharedPreferences("PopupData", 0).getString("PopupNo", null));
        send("action=popclose");
        send("action=unknown");
        assertFalse(screen.isFinishing());
        send("action=close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void browseMarketIntentAndOnestoreOpenTheTargetOrExplain() {
        send("action=browse&url=" + b64("http://x/y"));
        Intent browse = started();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://x/y", browse.getDataString());
        send("action=market&url=" + b64("market://details?id=com.a"));
        Intent market = started();
        assertEquals("market://details?id=com.a", market.getDataString());
        // Market launches carry FLAG_ACTIVITY_NEW_TASK in addition to the target URI.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A package that is not installed falls back to its market details page.
        send("action=intent&package_name=com.none");
        assertEquals("market://details?id=com.none", started().getDataString());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        shadowOf(screen.getPackageManager()).installPackage(game);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.game";
        main.activityInfo.name = "com.game.Main";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.game"), main);
        // Once the package is installed with a launcher activity, the intent action starts that
        // component instead of the market.
        send("action=intent&package_name=com.game");
        assertEquals("com.game.Main", started().getComponent().getClassName());

        // From here, any intent that no activity resolves throws, so the next sends exercise the
        // failure paths: the store schemes explain themselves in a dialog, and market and intent
        // launches are dropped without anything opening.
        shadowOf(screen.getApplication()).checkActivities(true);
        send("action=browse&url=" + b64("tstore://x"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("티스토어"));
        send("action=onestore&url=" + b64("onestore://x"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ONE 스토어"));
        send("action=market&url=" + b64("market://details?id=com.a"));   // no store app: nothing opens
        send("action=intent&package_name=com.none");
        // Null shows that neither of the two failed launches was recorded.
        assertNull(started());
    }

    @Test
    public void installedPackaddAndIdsAnswerThePage() throws Exception {
        // The app's own package is always installed, so the page's confirm_coupon receives true.
        send("action=installed&package_name=" + screen.getPackageName());
        assertEquals("javascript:confirm_coupon(true);", web.getLastLoadedUrl());
        send("action=installed&package_name=com.none");
        assertEquals("javascript:confirm_coupon(false);", web.getLastLoadedUrl());

        // Each packadd appends to "PackageList", keeping the count in PL_size and the names under
        // PN_0, PN_1 and so on, in call order.
        send("action=packadd&package_name=com.a");
        send("action=packadd&package_name=com.b");
        SharedPreferences list = screen.getSharedPreferences("PackageList", 0);
        assertEquals(2, list.getInt("PL_size", 0));
        assertEquals("com.a", list.getString("PN_0", null));
        assertEquals("com.b", list.getString("PN_1", null));

        // The advertising id is read from the default preferences and passed to setAdvertisingID
        // as stored.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("pref_key_adver_id", "abc").commit();
        send("action=advertising_id");
        assertEquals("javascript:setAdvertisingID('abc');", web.getLastLoadedUrl());

        send("action=device_id");
        String call = web.getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:setDeviceID('"));
        // Strips the call prefix and the trailing "');" (three characters), then URL-decodes and
        // decrypts the value, which must give back Utils.getDeviceId.
        String id = call.substring("javascript:setDeviceID('".length(), call.length() - 3);
        assertEquals(Utils.getDeviceId(screen), AES_Util.decrypt(URLDecoder.decode(id, "UTF-8")));
    }

    @Test
    public void toastAndClipboardShowTheDecodedText() {
        // The text parameter is URL-decoded before the toast is shown, so percent-escaped UTF-8
        // arrives as readable text.
        send("action=toast&text=%EC%95%88%EB%85%95");
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
        // The clipboard receives the decoded text, and a confirmation toast follows it.
        send("action=clipboard&text=copy%20me");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(ClipboardManager.class);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void integrityWithoutPlayServicesShowsTheGuide() {
        // As the test name states, the Robolectric runtime has no Play services here, so the
        // integrity action shows the safetynet_guide message instead of running a check.
        send("action=integrity");
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.safetynet_guide), shadowOf(guide).getMessage().toString());
    }
}
