package com.brabelor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;


import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/** What the host app and Android do around the SDK in the tests. */
class Host {
    static final String KEY = "0123456789abcdef";
    static final String KEY2 = "fedcba9876543210";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands in the keys, starts Picasso's provider and sets the app's meta-data. */
    static Bundle start(String baseUrl) {
        AES_Util.key = KEY;
        AES_Util.key2 = KEY2;
        Robolectric.setupContentProvider(PicassoProvider.class);
        Bundle meta = new Bundle();
        meta.putString("base_url", baseUrl);
        meta.putString("partner_id", "P100");
        shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
                .applicationInfo.metaData = meta;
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
}
