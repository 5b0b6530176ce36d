package com.brabelor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** What the host app, Android and the ad server do around the SDK in the tests. */
class Host {
    static final String KEY = "0123456789abcdef";
    static final String KEY2 = "fedcba9876543210";
    /** Ads: 101 CPI, 102 CPA with an age limit, 103 "I" with click code 10 and an age limit, 104 CPS; banners at 2 and 4. */
    static final String LIST = ok(",\"adList\":[" + ad(101, "CPI", 0, "1,000", 0) + "," + ad(102, "CPA", 0, "500", 15) + ","
            + ad(103, "I", 10, "800", 19) + "," + ad(104, "CPS", 0, "300", 0) + "],"
            + "\"bannerList\":[{\"seq\":2,\"adUrl\":\"http://b/1\",\"adType\":1},{\"seq\":4,\"adUrl\":\"http://b/2\",\"adType\":38}],"
            + "\"completeList\":[{\"adNo\":90,\"adSubject\":\"done\",\"frontPoint\":1200,\"detUrl\":\"http://d/90\"}],"
            + "\"savePoint\":2600,\"pointName\":\"P\",\"csUrl\":\"http://cs\"");

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String ok(String fields) {
        return "{\"result\":true,\"resultCode\":3000,\"resultMesg\":\"ok\",\"resultOpen\":1" + fields + "}";
    }

    static String ad(int no, String type, int click, String point, int age) {
        return String.format("{\"adNo\":%d,\"adSubject\":\"ad%d\",\"adAction\":\"go\",\"adActionType\":\"%s\",\"clickCode\":%d,"
                + "\"color\":\"#112233\",\"frontPoint\":\"%s\",\"ageLimit\":%d,\"alertMsg\":\"adults %d\",\"detailUrl\":\"http://d/%d\"}",
                no, no, type, click, point, age, no, no);
    }

    /** An ad server that answers each endpoint from answers and records "endpoint query body". */
    static MockWebServer server(Map<String, String> answers, List<String> sent) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String endpoint = request.getRequestUrl().encodedPath().replaceAll(".*/(\\w+)\\.php", "$1");
                sent.add(endpoint + " " + request.getRequestUrl().query() + " " + request.getBody().readUtf8());
                String body = answers.get(endpoint);
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        return server;
    }

    /** Hands in the keys, starts Picasso's provider and sets the app's meta-data. */
    static Bundle start(String baseUrl) {
        AES_Util.key = KEY;
        AES_Util.key2 = KEY2;
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The app's merged manifest meta-data (the gms version comes from the SDK's manifest).
        Bundle meta = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.metaData;
        meta.putString("base_url", baseUrl);
        meta.putString("partner_id", "P100");
        return meta;
    }

    static String encryptedId(String id) throws Exception {
        return URLEncoder.encode(AES_Util.encrypt(id), "UTF-8");
    }

    /** Runs the main looper until the condition holds (network answers come back on it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the list out tall enough for every row and returns the row at position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTypes(RecyclerView list) {
        row(list, 0);
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.append(list.findViewHolderForAdapterPosition(i).getClass().getSimpleName().replace("Holder", "")).append(' ');
        }
        return types.toString().trim();
    }
}
