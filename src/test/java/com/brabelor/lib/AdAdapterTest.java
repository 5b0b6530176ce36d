/*
 * Robolectric tests that build AdAdapter from Gson-parsed ResAdList answers, either Host.LIST or
 * inline JSON, and compare its row layout as a string of view-type digits. They cover the layout
 * after filters and reloads, which rebuild banner positions and the completed header index from
 * AdAdapter's snapshots.
 */
package com.brabelor.lib;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.api.ResAdList;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The row rules the list rests on. View types: 0 header, 1 ad, 2 banner, 3 completed header, 4 completed, 5 footer. */
@RunWith(RobolectricTestRunner.class)
public class AdAdapterTest {
    private ResAdList res;

    @Before
    public void setUp() {
        Host.start("http://127.0.0.1:1/");
        res = new Gson().fromJson(Host.LIST, ResAdList.class);
    }

    private AdAdapter adapter() {
        return new AdAdapter(Host.context(), res.getAdList(), res.getBannerList(), res.getCompleteList(), res.getSavePoint(), res.getPointName());
    }

    /**
     * Joins the view type of every row, so "02115" reads header, banner, ad, ad, footer.
     */
    private static String types(AdAdapter adapter) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) types.append(adapter.getItemViewType(i));
        return types.toString();
    }

    @Test
    public void bannersPastTheListAreDroppedAndNoCompletedMeansNoCompletedHeader() {
        res = new Gson().fromJson(Host.ok(",\"adList\":[" + Host.ad(1, "CPA", 0, "1", 0) + "," + Host.ad(2, "CPA", 0, "1", 0)
                + "],\"bannerList\":[{\"seq\":1},{\"seq\":9}],\"completeList\":[],\"savePoint\":2,\"pointName\":\"P\""), ResAdList.class);
        AdAdapter adapter = adapter();
        // Trace: with 2 ads, seq 1 is within 2 + 1 and is kept, which raises the limit to 4; seq 9
        // exceeds it and is removed. The rows are 2 ads + 1 banner + header and footer = 5.
        assertEquals("02115", types(adapter));
        // The removal happens on the list the test passed in, so the parsed answer itself shrinks
        // to one banner.
        assertEquals(1, res.getBannerList().size());
    }

    @Test
    public void bannersCountOnlyTheBannersKeptAndAFilterWithNoAdShowsNoAdRow() {
        res = new Gson().fromJson(Host.ok(",\"adList\":[" + Host.ad(1, "CPA", 0, "1", 0) + "," + Host.ad(2, "CPA", 0, "1", 0)
                + "],\"bannerList\":[{\"seq\":2},{\"seq\":5},{\"seq\":99}],\"completeList\":[{\"adNo\":9,\"frontPoint\":1}],"
                + "\"savePoint\":2,\"pointName\":\"P\""), ResAdList.class);
        AdAdapter adapter = adapter();
        RecyclerView list = new RecyclerView(Host.context());
        list.setLayoutManager(new LinearLayoutManager(Host.context()));
        list.setAdapter(adapter);
        // Seq 2 fits under 2 + 1, but seq 5 then exceeds 3 + 1, so only one banner stays; the
        // completed header lands at 2 + 1 + 1 = 4.
        assertEquals("0121345", types(adapter));
        adapter.filterListData(AdAdapter.ListType.CPS);
        // With no CPS ads the ad list is empty, so seq 2 exceeds 0 + 1 and the banner drops too.
        // That leaves the header, completed header, completed row and footer.
        assertEquals("0345", types(adapter));
        Host.row(list, 0);   // binds every row
        adapter.filterListData(AdAdapter.ListType.ALL);
        // ALL restores the two ads and the banner snapshot, which still holds seq 2.
        assertEquals("0121345", types(adapter));
        Host.row(list, 0);
    }

    @Test
    public void reloadWhileFilteredKeepsTheFilter() {
        AdAdapter adapter = adapter();
        adapter.filterListData(AdAdapter.ListType.CPI);
        assertEquals("012345", types(adapter));
        ResAdList again = new Gson().fromJson(Host.LIST.replace("CPS", "CPI"), ResAdList.class);   // ad 104 is now CPI
        adapter.setData(again.getAdList(), again.getBannerList(), again.getCompleteList(), again.getSavePoint(), again.getPointName());
        // The reload runs the CPI filter again on the new list, which now has two CPI ads, and
        // both banners fit around them.
        assertEquals("01212345", types(adapter));
        adapter.filterListData(AdAdapter.ListType.ALL);
        assertEquals("0121211345", types(adapter));
        adapter.filterListData(AdAdapter.ListType.CPS);
        assertEquals("0345", types(adapter));
    }

    @Test
    public void adRowsShowNewBadgeUntilOpenedAndNotAppliedForCode10() {
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putString("key_ad_no", "101|").commit();
        res = new Gson().fromJson(Host.LIST.replace("\"#112233\"", "null"), ResAdList.class);   // ads without a colour
        AdAdapter adapter = adapter();
        RecyclerView parent = new RecyclerView(Host.context());
        parent.setLayoutManager(new LinearLayoutManager(Host.context()));
        View[] rows = new View[6];
        // Positions 1, 3 and 5 sit around the banners at 2 and 4, so getAdIndex maps them to ad
        // indexes 0, 1 and 2.
        for (int position : new int[]{1, 3, 5}) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 1);
            adapter.bindViewHolder(holder, position);
            rows[position] = holder.itemView;
        }
        assertEquals(View.GONE, rows[1].findViewById(R.id.ic_new).getVisibility());      // ad 101, opened
        assertEquals(View.VISIBLE, rows[3].findViewById(R.id.ic_new).getVisibility());   // ad 102
        assertEquals(View.GONE, rows[5].findViewById(R.id.ic_new).getVisibility());      // ad 103, code 10
        assertEquals(View.VISIBLE, rows[5].findViewById(R.id.ic_not_applied).getVisibility());
        assertEquals(Color.BLACK, ((TextView) rows[1].findViewById(R.id.ad_point)).getCurrentTextColor());
    }
}
