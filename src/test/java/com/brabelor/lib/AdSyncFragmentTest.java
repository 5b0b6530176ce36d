/*
 * Robolectric tests that show AdSyncFragment in a blank FragmentActivity backed by a MockWebServer
 * from Host.server. The answers map holds reply bodies under request names, and sent records each
 * request as text that starts with that name. The tests check the order of requests, the rows
 * shown, the detail Intent extras, and that a changed id, a failed lookup or a late failure
 * removes the fragment or ends without a crash.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdSyncFragmentTest {
    private final Map<String, String> answers = new HashMap<>();
    /**
     * MockWebServer handles requests on its own threads while the test thread reads this list, so
     * the list must allow concurrent access.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        server = Host.server(answers, sent);
        Host.start(server.url("/").toString());
        // The first listed package is the test app itself and the second is not installed, so only
        // the first of the two should be found.
        answers.put("get_packages", Host.ok(",\"data\":[\"" + Host.context().getPackageName() + "\",\"com.none\"],\"packageNum\":2"));
        answers.put("set_packages", Host.ok(""));
        answers.put("get_ads", Host.LIST);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * commitNow attaches the fragment synchronously, so its view exists when this method returns.
     */
    private AdSyncFragment show(AdSyncFragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void embeddedListLoadsAndOpensTheDetailWithCustomerAndTest() throws Exception {
        AdSyncFragment fragment = show(AdSyncFragment.newInstance(Host.encryptedId("ad-1"), "P100", "U7", "3", "dev", "Offers", "cust", true));
        RecyclerView list = fragment.getView().findViewById(R.id.as2_sdk_ad_list);
        Host.waitFor(() -> list.getAdapter() != null);
        // Request 1 must be set_packages carrying result=10, one digit per package from
        // get_packages in the same order: found, then not found.
        assertTrue(sent.get(1), sent.get(1).startsWith("set_packages") && sent.get(1).contains("result=10"));
        // Common is the plain TextView holder that AdAdapter builds for the completed header; the
        // banners sit at positions 2 and 4.
        assertEquals("AdHeader Ad Banner Ad Banner Ad Ad Common Complete Footer", Host.rowTypes(list));
        Host.row(list, 1).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals("http://d/101", detail.getStringExtra("com.brabelor.det_url"));
        assertEquals("cust", detail.getStringExtra("com.brabelor.cust_id"));
        assertEquals("Offers", detail.getStringExtra("com.brabelor.title"));
        assertTrue(detail.getBooleanExtra("com.brabelor.test", false));
    }

    @Test
    public void cancelledIdShowsTheEmptyStateAndNoList() throws Exception {
        AdSyncFragment fragment = show(AdSyncFragment.newInstance("999"));
        TextView empty = fragment.getView().findViewById(R.id.as2_sdk_empty_state);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(host.getString(R.string.adid_cancelled), empty.getText().toString());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.as2_sdk_ad_list).getVisibility());
        // The cancelled id still lets two requests go out; the pause gives any later request time
        // to reach the server before the check that get_ads never did.
        Host.waitFor(() -> sent.size() == 2);
        Thread.sleep(200);
        assertFalse(sent.toString(), sent.toString().contains("get_ads"));
    }

    @Test
    public void changedAdvertisingIdRemovesTheList() throws Exception {
        // A stored advertising id that differs from the one passed in makes the fragment end
        // itself after its first request.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("pref_key_adver_id", Host.encryptedId("another")).commit();
        AdSyncFragment fragment = show(AdSyncFragment.newInstance(Host.encryptedId("ad-1"), "P100", "U7", "3", "dev", "Offers", "cust", false));
        Host.waitFor(() -> !fragment.isAdded() && sent.size() == 1);
        Thread.sleep(200);
        // HttpManager posts Retrofit callbacks to the main looper, so idling it after the pause
        // delivers the pending answer to the fragment that was already removed.
        ShadowLooper.idleMainLooper();   // the late get_packages answer is dropped
        assertEquals("속성변경으로 광고가 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent.size());
    }

    @Test
    public void failedPackageLookupRemovesTheListAndSendsNothingMore() throws Exception {
        // A false result on get_packages removes the fragment before set_packages or get_ads is
        // sent.
        answers.put("get_packages", "{\"result\":false,\"resultCode\":1001}");
        AdSyncFragment fragment = show(AdSyncFragment.newInstance(Host.encryptedId("ad-1"), "P100", "U7", "3", "dev", "Offers", "cust", false));
        Host.waitFor(() -> !fragment.isAdded());
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(sent.toString(), 1, sent.size());
    }

    @Test
    public void cpiSuccessOrAnHttpErrorOpensTheDetail() throws Exception {
        answers.put("set_cpi_done", "{\"result\":true,\"resultCode\":1200}");
        AdSyncFragment fragment = show(AdSyncFragment.newInstance(Host.encryptedId("ad-1"), "P100", "U7", "3", "dev", "Offers", "cust", false));
        RecyclerView list = fragment.getView().findViewById(R.id.as2_sdk_ad_list);
        Host.waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < 2; i++) {
            // Clearing the shadow dialogs means the wait below sees only the dialog from this
            // round.
            ShadowAlertDialog.reset();
            Host.row(list, 5).performClick();   // ad 103: click code 10, type "I", age limit
            Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Confirming the dialog lets the CPI request run; the detail page for ad 103 must open
            // whether the answer is a success or an HTTP error.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("http://d/103", shadowOf(host).getNextStartedActivity().getStringExtra("com.brabelor.det_url"));
            answers.remove("set_cpi_done");   // then an HTTP error, with no body
        }
    }

    @Test
    public void noMetaDataAnHttpErrorOrALateFailureLeaveNoCrash() throws Exception {
        // With no meta-data there is no base_url entry, so the base URL is pointed at the mock
        // server directly; setBaseUrl drops the cached HttpManager when the URL changes.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = null;
        HttpManager.setBaseUrl(server.url("/").toString());
        answers.remove("get_ads");
        // BrabelorSession fields are static and outlive each test, so the flag is reset to -1
        // before the test waits for it to become 0.
        BrabelorSession.onAdListResponse(-1);
        AdSyncFragment fragment = show(AdSyncFragment.newInstance(Host.encryptedId("ad-1"), "P100", "U7", "3", "dev", "Offers", "cust", false));
        Host.waitFor(() -> BrabelorSession.mAdListResponse == 0);
        assertNull(((RecyclerView) fragment.getView().findViewById(R.id.as2_sdk_ad_list)).getAdapter());

        // Once the server is shut down, the reload fails with a connection error instead of an
        // HTTP status.
        server.shutdown();
        BrabelorSession.onAdListResponse(-1);
        fragment.onResume();   // reloads; the screen is left before the failure comes back
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The failure must still be recorded as 0 after the fragment is gone, with no crash.
        Host.waitFor(() -> BrabelorSession.mAdListResponse == 0);
    }
}
