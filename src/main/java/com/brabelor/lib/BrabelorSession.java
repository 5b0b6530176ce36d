package com.brabelor.lib;

/**
 * State of the SDK's list session that the host app and the list screens share.
 */
public class BrabelorSession {
    // Drawable id of the host's own close button image; 0 keeps the SDK's image.
    public static int mCloseBtnId = 0;
    static boolean mIsStartedAdList = false;
    // Result of the last ad list request: 1 loaded, 0 failed, -1 none yet.
    static int mAdListResponse = -1;

    public static void setIsStartedAdList(boolean started) {
        mIsStartedAdList = started;
    }

    public static void onAdListResponse(int result) {
        mAdListResponse = result;
    }

    public static void destroy() {
        mIsStartedAdList = false;
        mAdListResponse = -1;
    }
}
