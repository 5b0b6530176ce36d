package com.brabelor.http;

import android.os.Handler;
import android.os.Looper;

import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.lib.FreePangPang;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client (Gson) for the ad server. The base URL is the service's own host unless the
 * app's "base_url" meta-data names another one.
 */
public class HttpManager {
    private static HttpManager sInstance;
    private static String sBaseUrl = FreePangPang.HOME_HOST + FreePangPang.DOMAIN + "/";

    private final AdSyncApiService mApiService;

    private HttpManager() {
        mApiService = new Retrofit.Builder()
                .baseUrl(sBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(AdSyncApiService.class);
    }

    public static synchronized HttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpManager();
        }
        return sInstance;
    }

    /**
     * A null URL keeps the current one.
     */
    public static synchronized void setBaseUrl(String baseUrl) {
        if (baseUrl == null) return;
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        if (!baseUrl.equals(sBaseUrl)) {
            sBaseUrl = baseUrl;
            sInstance = null;
        }
    }

    public AdSyncApiService getApiService() {
        return mApiService;
    }
}
