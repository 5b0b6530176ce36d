package com.brabelor.lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSyncListTest {

    @Test
    public void startsWithTitleBarAndList() throws Exception {
        Host.start("http://127.0.0.1:1/");
        Intent intent = new Intent(Host.context(), AdSyncList.class)
                .putExtra("com.brabelor.title", "Offers");
        AdSyncList screen = Robolectric.buildActivity(AdSyncList.class, intent).create().get();
        Toolbar bar = screen.findViewById(R.id.a2_sdk_toolbar);
        assertEquals("Offers", ((TextView) bar.findViewById(R.id.as2_sdk_title)).getText().toString());
        assertNotNull((RecyclerView) screen.findViewById(R.id.as2_sdk_ad_list));
    }
}
