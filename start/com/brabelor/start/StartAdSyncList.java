/*
 * Runs AdSyncList once inside Robolectric against the ad server named by the base_url system
 * property, and prints each row the list would show. Setup follows the order a host app uses:
 * encryption keys and Picasso's provider first, then manifest meta-data and the saved advertising
 * id, and only then the launch intent. The main looper is idled until the list gets an adapter,
 * the screen finishes, or 20 seconds pass. Every row is then created, bound, and flattened into
 * its visible texts.
 */
package com.brabelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.lib.AES_Util;
import com.brabelor.lib.AdSyncList;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * The start: a host app on Android (Robolectric here) opens AdSyncList against the ad server that
 * the base_url system property names, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAdSyncList {
    // The list's row view types, in AdAdapter's order.
    private static final String[] ROWS = {"header", "ad", "banner", "completed header", "completed", "footer"};

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host app hands in its keys, and Android starts Picasso's provider.
        AES_Util.key = randomKey();
        // The keys must be set before AES_Util.encrypt runs below, so the advertising id is
        // encrypted with this run's keys.
        AES_Util.key2 = randomKey();
        Robolectric.setupContentProvider(PicassoProvider.class);

        // The host app's manifest meta-data, merged with the SDK's.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        meta.putString("partner_id", "P100");
        // If the base_url property is not passed to the JVM, this stores null.
        meta.putString("base_url", System.getProperty("base_url"));
        meta.putInt("title_bar_color", 0xFF3366CC);
        meta.putInt("title_color", 0xFFFFFFFF);
        meta.putInt("title_size", 20);
        meta.putString("title_close_pos", "R");

        // The advertising id as the host app saved it when it was installed.
        String adId = URLEncoder.encode(AES_Util.encrypt("ad-id-1"), "UTF-8");
        // The same encrypted, URL-encoded id is saved in preferences and also passed as an intent
        // extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_adver_id", adId).commit();

        Intent intent = new Intent(app, AdSyncList.class)
                .putExtra("com.brabelor.advertising_id", adId)
                .putExtra("com.brabelor.partner_no", "P100")
                .putExtra("com.brabelor.uid_num", "U200")
                .putExtra("com.brabelor.pub_idx", "7")
                .putExtra("com.brabelor.device_id", "device-1")
                .putExtra("com.brabelor.title", "무료 충전소")
                .putExtra("com.brabelor.cust_id", "user-1");
        AdSyncList screen = Robolectric.buildActivity(AdSyncList.class, intent).setup().get();

        RecyclerView list = screen.findViewById(R.id.as2_sdk_ad_list);
        // Polls every 20 ms, idling the main looper each time so posted work runs, until the
        // adapter appears, the screen finishes, or 20 seconds pass.
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && !screen.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("title: " + ((TextView) screen.findViewById(R.id.as2_sdk_title)).getText());
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // With no adapter, the output says whether the screen closed or simply got no answer,
        // followed by the latest toast if there was one.
        if (adapter == null) {
            System.out.println("no list: the screen " + (screen.isFinishing() ? "closed" : "got no answer")
                    + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast()));
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound directly, without layout, so every row prints, not
            // only those that would fit on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // The view type indexes ROWS, so a type of 6 or above would throw
            // ArrayIndexOutOfBoundsException.
            StringBuilder row = new StringBuilder(ROWS[adapter.getItemViewType(i)]);
            texts(holder.itemView, row);
            System.out.println(i + ": " + row);
        }
    }

    /**
     * Walks the view tree depth-first and appends " | " plus the text of each visible TextView.
     * Visibility is checked only on TextViews, so the children of a hidden ViewGroup are still
     * read.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String randomKey() {
        // Eight random bytes are formatted as 16 lowercase hex characters.
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        // %02x pads and treats the byte as unsigned, so 0x0a gives "0a" and -1 gives "ff".
        for (byte b : bytes) key.append(String.format("%02x", b));
        return key.toString();
    }
}
