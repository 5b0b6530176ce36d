/*
 * Exercises the detail WebView screen under Robolectric, reading what it loads, the cookies it
 * sets and the preferences it writes through ShadowWebView, CookieManager and the default
 * preferences. open adds the customer, publisher, uid and title extras to whatever intent a test
 * builds, so each test varies only the extras it cares about. Page dialogs are driven by calling
 * the WebChromeClient hooks directly, clicking the resulting AlertDialog buttons and then idling
 * the main looper so the JsResult or geolocation callback runs. The base URL from setUp is
 * replaced only in the test that needs a live server.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockWebServer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class FreePangPangTest {
    private ActivityController<FreePangPang> controller;
    private FreePangPang screen;
    private ShadowWebView web;
    /**
     * One-element array so the JsResult lambda can record whether the page's alert or confirm was
     * confirmed.
     */
    private final boolean[] answered = new boolean[1];   // confirmed
    private Bundle meta;

    @Before
    public void setUp() {
        meta = Host.start("http://127.0.0.1:1/");
    }

    private void open(Intent intent) {
        // setClass lets callers pass a bare Intent; setup() runs the lifecycle through resume, so
        // the WebView has loaded its first URL by the time open returns.
        controller = Robolectric.buildActivity(FreePangPang.class, intent.setClass(Host.context(), FreePangPang.class)
                .putExtra("com.brabelor.cust_id", "cust").putExtra("com.brabelor.pub_idx", "3")
                .putExtra("com.brabelor.uid_num", "U7").putExtra("com.brabelor.title", "Offers")).setup();
        screen = controller.get();
        web = shadowOf((WebView) screen.findViewById(R.id.as2_sdk_webview));
    }

    private JsResult result() {
        return new JsResult(r -> answered[0] = r.getResult());
    }

    private static String param(String url, String name) throws Exception {
        // Captures the value after ?name= or &name= up to the next &, still URL-encoded, and fails
        // the test if the parameter is absent.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        assertTrue(url, m.find());
        return m.group(1);
    }

    @Test
    public void loadsTheDetailUrlSetsCookiesAndRemembersTheAd() {
        open(new Intent().putExtra("com.brabelor.det_url", "http://d/101").putExtra("com.brabelor.ad_no", 101)
                .putExtra("com.brabelor.title_color", "3366CC"));
        assertEquals("http://d/101", web.getLastLoadedUrl());
        // FPP_Partner comes from the partner_id meta-data, FPP_Title_Color from the intent, and
        // FreePP_AD_101 marks the ad; only the FPP_CustID name is checked, not its value.
        String cookies = CookieManager.getInstance().getCookie("http://partner.service.example");
        for (String c : new String[]{"FPP_Partner=P100", "FPP_PubIdx=3", "FPP_Title=Offers", "FPP_UidNum=U7",
                "FPP_Title_Color=3366CC", "FreePP_AD_101=1", "FPP_CustID="}) {
            assertTrue(cookies, cookies.contains(c));
        }
        // Ad numbers are stored pipe-terminated, so one visit to ad 101 leaves "101|".
        assertEquals("101|", PreferenceManager.getDefaultSharedPreferences(Host.context()).getString("key_ad_no", ""));
    }

    @Test
    public void composesThePartnerUrlOnTheTestOrBlindHost() throws Exception {
        // Without det_url the test flag selects the dev partner host, where the screen composes
        // index.php with pn, ci and key parameters.
        open(new Intent().putExtra("com.brabelor.test", true).putExtra("com.brabelor.market", "one & two"));
        String url = web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://dev.partner.staging.example/partner/index.php?pn="));
        // pn and ci are AES_Util ciphertexts of the partner and customer ids, URL-decoded before
        // decrypt.
        assertEquals("P100", AES_Util.decrypt(URLDecoder.decode(param(url, "pn"), "UTF-8")));
        assertEquals("cust", AES_Util.decrypt(URLDecoder.decode(param(url, "ci"), "UTF-8")));
        assertFalse(param(url, "key").isEmpty());
        // sdk_ver and title_bar_color print null because neither is supplied here, and market is
        // encoded with %20 for spaces and %26 for the ampersand.
        assertTrue(url, url.endsWith("&ti=Offers&sdk_ver=null&title_bar_color=null&market=one%20%26%20two"));
        assertTrue(CookieManager.getInstance().getCookie("http://dev.partner.staging.example").contains("FPP_Partner=P100"));

        // blind takes precedence over det_url and loads the fixed user.html page.
        open(new Intent().putExtra("com.brabelor.blind", true).putExtra("com.brabelor.det_url", "http://d/1"));
        assertEquals("https://partner.service.example/2015/html/user.html", web.getLastLoadedUrl());
    }

    @Test
    public void startedOnItsOwnItSendsItsCallsToTheBaseUrlServer() throws Exception {
        List<String> sent = new ArrayList<>();
        MockWebServer server = Host.server(Collections.singletonMap("get_integrity_token", Host.ok("")), sent);
        // HttpManager starts pointed elsewhere, so a request reaching the mock server shows the
        // activity reset it from the base_url meta-data.
        HttpManager.setBaseUrl("http://127.0.0.1:1/");
        meta.putString("base_url", server.url("/").toString());
        open(new Intent());
        assertTrue(HttpManager.getInstance().getApiService().getIntegrityToken("pkg", "jwe", "U").execute().body().getResult());
        server.shutdown();
        // sent is a plain ArrayList, so it is read only after shutdown.
        assertTrue(sent.get(0), sent.get(0).startsWith("get_integrity_token "));
    }

    @Test
    public void pageAlertsConfirmsBackAndSetAdDone() {
        open(new Intent().putExtra("com.brabelor.det_url", "http://d/1"));
        WebView view = screen.findViewById(R.id.as2_sdk_webview);
        assertTrue(web.getWebChromeClient().onJsAlert(view, "http://d/1", "hello", result()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(alert).getMessage().toString());
        // The positive button confirms the JsResult, which the lambda records as true once the
        // looper idles.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered[0]);

        JsResult confirm = result();
        assertTrue(web.getWebChromeClient().onJsConfirm(view, "http://d/1", "sure?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels the confirm instead of confirming it.
        assertTrue(shadowOf(confirm).wasCancelled());

        String[] location = new String[1];   // asked before a page gets the location
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://x", (origin, allow, retain) -> location[0] = origin + allow);
        assertNull(location[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://xtrue", location[0]);

        // While the WebView can go back, back goes back in history; once a page containing
        // cpn_main.php has started, back finishes the screen even though canGoBack is still true.
        web.getWebViewClient().onPageStarted(view, "http://d/2", null);
        web.setCanGoBack(true);
        screen.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.isFinishing());
        web.getWebViewClient().onPageStarted(view, "http://d/cpn_main.php", null);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setAdCommandCallsSetAdDoneOnResume() {
        open(new Intent().putExtra("com.brabelor.det_url", "http://d/1"));
        WebView view = screen.findViewById(R.id.as2_sdk_webview);
        // An alert starting with app_cmd> is handled as a command: it is confirmed at once without
        // a dialog, and set_ad's ad_no is kept for later.
        assertTrue(web.getWebChromeClient().onJsAlert(view, "http://d/1", "app_cmd>action=set_ad&ad_no=55", result()));
        assertTrue(answered[0]);
        // On resume the kept ad number is passed to the page by loading javascript:setAdDone(55).
        controller.pause().resume();
        assertEquals("javascript:setAdDone(55);", web.getLastLoadedUrl());
    }
}
