/*
 * Drives the ad list screen under Robolectric against a MockWebServer that answers each endpoint
 * from the answers map and records every request into sent as "endpoint query body". setUp fills
 * the four endpoints the screen uses, so each test overrides only the answer it varies before
 * calling open or openList. open starts the activity with a fixed set of extras, and openList then
 * pumps the main looper until the first get_ads result has built the adapter. The row helpers lay
 * the list out before reading a position. Assertions on sent rely on index order, because requests
 * are recorded in the order the server receives them.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AdSyncListTest {
    /**
     * Keyed by endpoint name; removing a key makes the server answer 404 with no body, which
     * several tests use to simulate an HTTP error.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * CopyOnWriteArrayList because the server thread appends while the test thread reads and waits
     * on its size.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    private Bundle meta;
    private ActivityController<AdSyncList> controller;
    private AdSyncList screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = Host.server(answers, sent);
        // The returned bundle is the app's live meta-data, so a test can change it before open and
        // the screen reads the new values.
        meta = Host.start(server.url("/").toString());
        String pkg = Host.context().getPackageName();
        // The app's own package sits in the middle of the three names, so set_packages' result
        // string can show that one position differs; packageNum 61 is echoed back as target and
        // packages_num.
        answers.put("get_packages", Host.ok(",\"data\":[\"com.none.a\",\"" + pkg + "\",\"com.none.b\"],\"packageNum\":61"));
        answers.put("set_packages", Host.ok(""));
        answers.put("get_ads", Host.LIST);
        answers.put("set_cpi_done", Host.ok(""));
    }

    @After
    public void tearDown() throws Exception {
        // mCloseBtnId is static session state; resetting it keeps the close drawable set by
        // titleBarFollowsTheAppMetaData from leaking into later tests.
        BrabelorSession.mCloseBtnId = 0;
        server.shutdown();
    }

    private void open() throws Exception {
        // The advertising id travels encrypted and URL-encoded, and the screen compares it with
        // any stored preference value (see changedAdvertisingIdOrNoNetworkClosesWithAToast).
        Intent intent = new Intent(Host.context(), AdSyncList.class)
                .putExtra("com.brabelor.advertising_id", Host.encryptedId("ad-1"))
                .putExtra("com.brabelor.partner_no", "P100").putExtra("com.brabelor.uid_num", "U7")
                .putExtra("com.brabelor.pub_idx", "3").putExtra("com.brabelor.device_id", "dev")
                .putExtra("com.brabelor.title", "Offers").putExtra("com.brabelor.cust_id", "cust")
                .putExtra("com.brabelor.test", true);
        controller = Robolectric.buildActivity(AdSyncList.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.as2_sdk_ad_list);
    }

    private void openList() throws Exception {
        open();
        // setup() returns before the network answers arrive, so waitFor idles the main looper
        // until get_ads has produced the adapter.
        Host.waitFor(() -> list.getAdapter() != null);
    }

    private Intent nextStarted() {
        // Idling first lets click handlers posted to the main looper start their activity before
        // the shadow is asked; a null result means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    private void assertDetail(String url, int adNo) {
        Intent detail = nextStarted();
        assertEquals(FreePangPang.class.getName(), detail.getComponent().getClassName());
        assertEquals(url, detail.getStringExtra("com.brabelor.det_url"));
        assertEquals(adNo, detail.getIntExtra("com.brabelor.ad_no", -1));
    }

    private String header() {
        return ((TextView) Host.row(list, 0).findViewById(R.id.total_point)).getText().toString();
    }

    @Test
    public void firstResumeReportsInstalledPackagesThenShowsListAndLaterResumesReload() throws Exception {
        openList();
        // Startup order is fixed: get_packages with target, then set_packages whose result 010
        // lines up with the three returned names, the own package being the middle one, then
        // get_ads with the partner id from the meta-data.
        assertTrue(sent.get(0), sent.get(0).startsWith("get_packages") && sent.get(0).contains("target=61"));
        assertTrue(sent.get(1), sent.get(1).startsWith("set_packages") && sent.get(1).contains("packages_num=61")
                && sent.get(1).contains("result=010") && sent.get(1).contains("uid_num=U7"));
        assertTrue(sent.get(2), sent.get(2).startsWith("get_ads") && sent.get(2).contains("partner_id=P100"));
        // Positions are 0 header, 1 ad 101, 2 banner seq 2, 3 ad 102, 4 banner seq 4, 5 ad 103, 6
        // ad 104, 7 common row, 8 completed ad 90, 9 footer; the click test below relies on these
        // indexes.
        assertEquals("AdHeader Ad Banner Ad Banner Ad Ad Common Complete Footer", Host.rowTypes(list));
        // 2,600 is both savePoint and 1,000 + 500 + 800 + 300, the four ads' frontPoint values,
        // shown with a grouping comma and the pointName.
        assertEquals("최대 2,600 P", header());
        assertEquals("ad102", ((TextView) Host.row(list, 3).findViewById(R.id.ad_title)).getText().toString());
        // The static flag becomes 1 on a successful list; failedListReportsZeroAndShowsTheError
        // expects 0 for failures.
        assertEquals(1, BrabelorSession.mAdListResponse);

        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // A later resume sends get_ads alone, with no second package report, and refills the
        // existing adapter instead of replacing it.
        controller.pause().resume();
        Host.waitFor(() -> sent.size() == 4);
        assertTrue(sent.get(3).startsWith("get_ads"));
        assertSame(adapter, list.getAdapter());
    }

    @Test
    public void filterShowsOnlyThatTypeAndTotalsItsPoints() throws Exception {
        openList();
        // The CPA filter keeps only ad 102 and the first banner, and the header switches to the
        // filtered ads' frontPoint total: 500 here, and 300 from ad 104 for CPS.
        screen.findViewById(R.id.select_cpa).performClick();
        assertEquals("AdHeader Ad Banner Common Complete Footer", Host.rowTypes(list));
        assertEquals("최대 500 P", header());
        assertEquals("ad102", ((TextView) Host.row(list, 1).findViewById(R.id.ad_title)).getText().toString());
        screen.findViewById(R.id.select_cps).performClick();
        assertEquals("최대 300 P", header());
        // Returning to all restores both the full row order and the 2,600 total.
        screen.findViewById(R.id.select_all).performClick();
        assertEquals("최대 2,600 P", header());
        assertEquals("AdHeader Ad Banner Ad Banner Ad Ad Common Complete Footer", Host.rowTypes(list));
    }

    @Test
    public void adClicksOpenTheDetailThroughCpiAndAgeChecks() throws Exception {
        openList();
        // Row 1 is ad 101 (CPI, no click code, no age limit), so it opens FreePangPang at once,
        // and the detail intent carries the list's own extras forward.
        Host.row(list, 1).performClick();
        Intent detail = nextStarted();
        assertEquals("http://d/101", detail.getStringExtra("com.brabelor.det_url"));
        assertEquals(101, detail.getIntExtra("com.brabelor.ad_no", -1));
        assertEquals("cust", detail.getStringExtra("com.brabelor.cust_id"));
        assertEquals("3", detail.getStringExtra("com.brabelor.pub_idx"));
        assertEquals("U7", detail.getStringExtra("com.brabelor.uid_num"));
        assertEquals("Offers", detail.getStringExtra("com.brabelor.title"));
        assertTrue(detail.getBooleanExtra("com.brabelor.test", false));

        // Click code 10 with type "I": set_cpi_done, then the age question; cancel opens nothing.
        Host.row(list, 5).performClick();
        // set_cpi_done is asynchronous, so the age dialog appears only after its answer comes back
        // on the main looper.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(sent.get(3), sent.get(3).startsWith("set_cpi_done") && sent.get(3).contains("ad_no=103"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("adults 103", shadowOf(ask).getMessage().toString());
        // Cancelling the age question starts nothing; the second click below sends set_cpi_done
        // again and confirms, which opens the detail.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(nextStarted());
        // reset clears the latest dialog so the next waitFor cannot see the dismissed one.
        ShadowAlertDialog.reset();
        Host.row(list, 5).performClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDetail("http://d/103", 103);

        ShadowAlertDialog.reset();
        Host.row(list, 3).performClick();   // an age limit without click code 10: asked right away
        // The count stays at 5 (three startup calls plus two set_cpi_done), so ad 102's click made
        // no network call.
        assertTrue(sent.toString(), sent.size() == 5);
        assertEquals("adults 102", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDetail("http://d/102", 102);

        // Header row 0 and footer row 9 both open csUrl with ad_no 0, while completed row 8 opens
        // its detUrl with adNo 90.
        Host.row(list, 0).performClick();
        assertDetail("http://cs", 0);
        Host.row(list, 9).performClick();
        assertDetail("http://cs", 0);
        Host.row(list, 8).performClick();
        assertDetail("http://d/90", 90);
    }

    @Test
    public void setCpiErrorResultShowsTheErrorAndFailureStillOpensDetail() throws Exception {
        answers.put("get_ads", Host.ok(",\"adList\":[" + Host.ad(5, "I", 10, "10", 0) + "],\"bannerList\":[],"
                + "\"completeList\":[],\"savePoint\":10,\"pointName\":\"P\",\"csUrl\":\"http://cs\""));
        // result false with resultOpen 1 makes the screen toast "[code] message" and stop without
        // opening the detail.
        answers.put("set_cpi_done", "{\"result\":false,\"resultCode\":1200,\"resultMesg\":\"already\",\"resultOpen\":1}");
        openList();
        Host.row(list, 1).performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("[1200] already", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        answers.put("set_cpi_done", "{\"result\":true,\"resultCode\":1200}");
        Host.row(list, 1).performClick();
        // The detail starts only after set_cpi_done answers, so the test waits on peek before
        // assertDetail consumes the intent.
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertDetail("http://d/5", 5);

        answers.remove("set_cpi_done");   // an HTTP error has no body: taken as a lost call
        Host.row(list, 1).performClick();
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertDetail("http://d/5", 5);

        // With the server gone the call fails outright, and the screen still opens the detail.
        server.shutdown();
        Host.row(list, 1).performClick();
        Host.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertDetail("http://d/5", 5);
    }

    @Test
    public void bannerClickShowsOnImageAndOpensItsUrlUnlessVungle() throws Exception {
        openList();
        View banner = Host.row(list, 2);
        // A banner click shows its on-image; the adType 1 banner opens adUrl in an ACTION_VIEW
        // intent, while the adType 38 row at position 4 starts nothing.
        banner.performClick();
        assertEquals(View.VISIBLE, banner.findViewById(R.id.img_banner_on).getVisibility());
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://b/1", view.getDataString());
        View vungle = Host.row(list, 4);
        vungle.performClick();
        assertEquals(View.VISIBLE, vungle.findViewById(R.id.img_banner_on).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void closeButtonAndBackReportPackagesThenClose() throws Exception {
        openList();
        // The close button sends get_packages without target, then set_packages, and the screen
        // finishes after that; indexes 3 and 4 follow the three startup calls.
        screen.findViewById(R.id.as2_sdk_close).performClick();
        Host.waitFor(() -> screen.isFinishing());
        assertTrue(sent.get(3), sent.get(3).startsWith("get_packages") && !sent.get(3).contains("target"));
        assertTrue(sent.get(4).startsWith("set_packages"));

        // A second activity is opened, and clearing sent lets the back press be checked from index
        // 0.
        openList();
        sent.clear();
        screen.onBackPressed();
        Host.waitFor(() -> screen.isFinishing());
        assertTrue(sent.get(0).startsWith("get_packages") && sent.get(1).startsWith("set_packages"));
    }

    @Test
    public void titleBarFollowsTheAppMetaData() throws Exception {
        // Meta-data is set before open because the toolbar reads it while the activity is created.
        meta.putInt("title_bar_color", 0xFF3366CC);
        meta.putInt("title_color", 0xFFFFFF00);
        meta.putInt("title_size", 22);
        meta.putString("title_close_pos", "L");
        meta.putInt("title_close_margin", 8);
        meta.putInt("title_close_width", 40);
        meta.putInt("title_height", 64);
        BrabelorSession.mCloseBtnId = R.drawable.as2_sdk_btn_close;  // 96 x 48
        openList();
        Toolbar bar = screen.findViewById(R.id.a2_sdk_toolbar);
        assertEquals(0xFF3366CC, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(Utils.dpToPx(64), bar.getLayoutParams().height);
        TextView title = screen.findViewById(R.id.as2_sdk_title);
        assertEquals(0xFFFFFF00, title.getCurrentTextColor());
        assertEquals(22 * screen.getResources().getDisplayMetrics().density, title.getTextSize(), 0.01);
        ImageView left = screen.findViewById(R.id.as2_sdk_close_l);
        assertEquals(View.VISIBLE, left.getVisibility());
        // Close position "L" shows the left close image and leaves the default right one
        // INVISIBLE, so it still takes space.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.as2_sdk_close).getVisibility());
        Toolbar.LayoutParams lp = (Toolbar.LayoutParams) left.getLayoutParams();
        assertEquals(Utils.dpToPx(8), lp.leftMargin);
        assertEquals(Utils.dpToPx(40), lp.width);
        // 20dp is the 40dp width scaled by the drawable's 48/96 height-to-width ratio, so the
        // image keeps its shape.
        assertEquals(Utils.dpToPx(20), lp.height);
        assertEquals(R.drawable.as2_sdk_btn_close, shadowOf(left.getDrawable()).getCreatedFromResId());

        Host.row(list, 0).performClick();
        // The bar color reaches the detail screen as six hex digits, with the 0xFF alpha byte
        // dropped.
        assertEquals("3366CC", nextStarted().getStringExtra("com.brabelor.title_color"));
    }

    @Test
    public void changedAdvertisingIdOrNoNetworkClosesWithAToast() throws Exception {
        // A stored advertising id that differs from the intent's makes the screen toast and finish
        // within setup.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString("pref_key_adver_id", Host.encryptedId("another")).commit();
        open();
        assertEquals("속성변경으로 광고가 종료됩니다", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Clearing the preferences removes that mismatch, so only the missing network can close
        // the second screen.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().clear().commit();
        shadowOf((ConnectivityManager) Host.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open();
        Host.waitFor(() -> screen.isFinishing());
        assertEquals(Host.context().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());
    }

    @Test
    public void failedListReportsZeroAndShowsTheError() throws Exception {
        // A false result sets the static flag to 0, shows "[code] message" and builds no adapter.
        answers.put("get_ads", "{\"result\":false,\"resultCode\":1001,\"resultMesg\":\"bad partner\",\"resultOpen\":1}");
        open();
        Host.waitFor(() -> BrabelorSession.mAdListResponse == 0);
        assertEquals("[1001] bad partner", ShadowToast.getTextOfLatestToast());
        assertNull(list.getAdapter());

        answers.remove("get_ads");   // an HTTP error has no body
        // The flag is first set to -1 so the wait below can only pass once the resume's 404 answer
        // resets it to 0.
        BrabelorSession.onAdListResponse(-1);
        controller.pause().resume();
        Host.waitFor(() -> BrabelorSession.mAdListResponse == 0);
        assertNull(list.getAdapter());
    }
}
