/*
 * Shows a server-fetched list of ads in a RecyclerView and opens a detail web screen for a chosen
 * ad. onCreate reads the arguments and compares the decrypted advertising id with the one saved in
 * preferences, removing the fragment when they differ. onCreateView reads the host app's meta-data
 * for the title colour and the HTTP base URL, which must be set before any request is sent. The
 * first onResume reports which server-listed packages are installed and then loads the list; each
 * later resume just reloads it. Item taps come back through HolderInterface, are reported with
 * setCpi and may pass an age-limit dialog before the detail screen opens.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetPackages;
import com.brabelor.http.util.DialogUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * AdAdapter calls back into startDetailWeb and setCpi through HolderInterface once reload has
 * registered this fragment with setHolderListener after a successful list response.
 */
public class AdSyncFragment extends Fragment implements HolderInterface {

    /**
     * Bundle keys written by newInstance and read back in onCreate; the two sides must use the
     * same keys.
     */
    private static final String ARG_AD_ID = "ad_id";
    private static final String ARG_PARTNER_ID = "partner_id";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_PUB_IDX = "pub_idx";
    private static final String ARG_DEVICE_ID = "device_id";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CUST_ID = "cust_id";
    private static final String ARG_TEST = "test";
    private String mAdId;
    private String mPartnerId;
    private String mUid;
    private String mPubIdx;
    private String mDevId;
    private String mTitle;
    private String mCustomerId;
    private boolean mTest;
    /**
     * True until the first onResume, so the package check runs once per fragment instance; a
     * fragment recreated by the framework is a new instance and starts as true again.
     */
    private boolean mIsStart = true;

    private OnFragmentInteractionListener mListener;

    private RecyclerView mRvAdList;
    private AdAdapter mAdAdapter;
    /**
     * Six hex-digit RGB string passed to the detail screen; it stays null when the meta-data
     * colour is 0 or cannot be read.
     */
    private String mTitleColor;

    public AdSyncFragment() {
    }

    /**
     * Every value goes into the arguments Bundle rather than into fields, so it survives the
     * framework recreating the fragment through the empty constructor.
     */
    public static AdSyncFragment newInstance(String adId, String partnerId,
                                             String userId, String pubIdx, String devId,
                                             String title, String customerId,
                                             boolean test) {
        AdSyncFragment fragment = new AdSyncFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AD_ID, adId);
        args.putString(ARG_PARTNER_ID, partnerId);
        args.putString(ARG_USER_ID, userId);
        args.putString(ARG_PUB_IDX, pubIdx);
        args.putString(ARG_DEVICE_ID, devId);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CUST_ID, customerId);
        args.putBoolean(ARG_TEST, test);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the ad id is stored, so onCreate reads every other string back as null and test as
     * false.
     */
    public static AdSyncFragment newInstance(String adId) {
        AdSyncFragment fragment = new AdSyncFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AD_ID, adId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAdId = getArguments().getString(ARG_AD_ID);

            // "999" marks a cancelled advertising id
            if (mAdId.equals("999")) {
                // Returning here leaves the other fields null and skips the preference comparison
                // and the session flag; onCreateView and reload test the same value to show the
                // empty state and send no list request.
                return;
            }

            mPartnerId = getArguments().getString(ARG_PARTNER_ID);
            mUid = getArguments().getString(ARG_USER_ID);
            mPubIdx = getArguments().getString(ARG_PUB_IDX);
            mDevId = getArguments().getString(ARG_DEVICE_ID);
            mTitle = getArguments().getString(ARG_TITLE);
            mCustomerId = getArguments().getString(ARG_CUST_ID);
            mTest = getArguments().getBoolean(ARG_TEST);

            // The saved value defaults to an empty string. Both ids are URL-decoded and then
            // decrypted with AES_Util, so the comparison is made on the decrypted text. If either
            // step throws, the exception is only logged and the fragment stays.
            String savedAdId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("pref_key_adver_id", "");
            try {
                String decAdid = URLDecoder.decode(mAdId, "UTF-8");
                String decSavedAdid = URLDecoder.decode(savedAdId, "UTF-8");
                decAdid = AES_Util.decrypt(decAdid);
                decSavedAdid = AES_Util.decrypt(decSavedAdid);
                if (!decSavedAdid.equals(decAdid)) {
                    Toast.makeText(getActivity(), "속성변경으로 광고가 종료됩니다", Toast.LENGTH_LONG).show();
                    // On a mismatch a long toast is shown and the fragment removes itself through
                    // finish; the session flag below is still reset.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            BrabelorSession.setIsStartedAdList(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.as2_sdk_fragment_ad_list, container, false);
        mRvAdList = rootView.findViewById(R.id.as2_sdk_ad_list);
        mRvAdList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Stays 0 when the meta-data lookup fails, which leaves mTitleColor null.
        int title_bar_color = 0;

        try {
            ApplicationInfo app = requireActivity().getPackageManager().getApplicationInfo(requireActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            title_bar_color = bundle.getInt("title_bar_color");
            // This runs before onResume sends the first request through HttpManager, so the base
            // URL is already in place when the request goes out.
            HttpManager.setBaseUrl(bundle.getString("base_url"));

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // The host app declares no meta-data.
            e.printStackTrace();
        }
        if (title_bar_color != 0) {
            // Alpha is dropped and the value is zero-padded. Example: 0xFF3366CC & 0xFFFFFF gives
            // 0x3366CC, which becomes "3366CC". Opaque black, 0xFF000000, is non-zero, so it
            // passes the test above and becomes "000000".
            mTitleColor = String.format("%06X", title_bar_color & 0xFFFFFF);
        }

        // For a cancelled id, the list is hidden and the empty-state text is shown in its place.
        if (mAdId.equals("999")) {
            TextView tvEmpty = rootView.findViewById(R.id.as2_sdk_empty_state);
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText(R.string.adid_cancelled);
            mRvAdList.setVisibility(View.GONE);
        }

        return rootView;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume goes through checkPackages, whose success and failure paths both end in
        // reload for this target. Later resumes, such as a return from the detail screen, refresh
        // the list directly. checkPackages does not test for "999"; the reload it leads to returns
        // early.
        if (mIsStart) {
            checkPackages("61");
            mIsStart = false;
        } else {
            reload();
        }
    }

    /**
     * Fetches the ad list for the partner, user and publisher ids. The adapter is created on the
     * first successful response and reused after that.
     */
    private void reload() {

        if (mAdId.equals("999")) {
            return;
        }

        AdSyncApiService apiService = HttpManager.getInstance().getApiService();

        Call<ResAdList> call = apiService.getAdList(mPartnerId, mUid, mPubIdx);

        call.enqueue(new Callback<ResAdList>() {
            @Override
            public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                ResAdList resAdList = response.body();

                // Any unsuccessful result is reported to BrabelorSession as 0, and success as 1,
                // before the adapter is touched.
                if (resAdList == null || !resAdList.getResult()) {
                    LogUtil.e("Get AdList API Error : " + (resAdList == null ? response.code() : resAdList.getResultMesg()));
                    // The error toast needs both a body and an attached fragment; an HTTP error
                    // with no body is only logged with its status code.
                    if (resAdList != null && isAdded()) Utils.showErrorToast(getActivity(), resAdList);
                    BrabelorSession.onAdListResponse(0);
                    return;
                }

                BrabelorSession.onAdListResponse(1);
                // mRvAdList gets its adapter once. Later responses replace the adapter's data, and
                // notifyDataSetChanged redraws the rows.
                if (mAdAdapter == null) {
                    mAdAdapter = new AdAdapter(getActivity(),
                            resAdList.getAdList(),
                            resAdList.getBannerList(),
                            resAdList.getCompleteList(),
                            resAdList.getSavePoint(),
                            resAdList.getPointName());
                    mRvAdList.setAdapter(mAdAdapter);
                } else {
                    mAdAdapter.setData(resAdList.getAdList(),
                            resAdList.getBannerList(),
                            resAdList.getCompleteList(),
                            resAdList.getSavePoint(),
                            resAdList.getPointName());
                    mAdAdapter.notifyDataSetChanged();
                }

                String csUrl = resAdList.getCsUrl();
                // Runs after every successful response, so the adapter always holds the most
                // recent customer-service URL.
                mAdAdapter.setHolderListener(AdSyncFragment.this, csUrl);


            }

            @Override
            public void onFailure(Call<ResAdList> call, Throwable t) {
                // The session is notified even when the fragment is detached; only the toast needs
                // an attached activity.
                BrabelorSession.onAdListResponse(0);
                LogUtil.e("get AdList API Fail : " + t.getMessage());
                if (isAdded()) Toast.makeText(getActivity(), R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void startDetailWeb(String detUrl, int adNo) {

        Intent i = new Intent(getActivity(), FreePangPang.class);
        i.putExtra("com.brabelor.det_url", detUrl);
        i.putExtra("com.brabelor.cust_id", mCustomerId);
        i.putExtra("com.brabelor.pub_idx", mPubIdx);
        i.putExtra("com.brabelor.uid_num", mUid);
        i.putExtra("com.brabelor.title", mTitle);
        i.putExtra("com.brabelor.ad_no", adNo);
        i.putExtra("com.brabelor.title_color", mTitleColor);
        i.putExtra("com.brabelor.test", mTest);

        startActivity(i);
    }

    @Override
    public void setCpi(final AdItem adItem) {
        HttpManager httpManager = HttpManager.getInstance();
        AdSyncApiService apiService = httpManager.getApiService();
        Call<BaseResult> call = apiService.setCpi(String.valueOf(adItem.getAdNo()), mUid, mPartnerId, mDevId, mAdId);

        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // A fragment already removed has no activity to open the detail or toast with.
                if (!isAdded()) return;
                BaseResult resBody = response.body();
                // An HTTP error has no body and is taken like a network failure.
                if (resBody == null) {
                    // Routing the HTTP error through onFailure means an HTTP error still opens the
                    // detail.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                LogUtil.d("set cpi API Res = " + resBody.getResult());
                if (resBody.getResult() || resBody.getResultCode() >= 3000) {
                    checkAgeLimitAndStartDetail(adItem);
                } else {
                    LogUtil.e("Set CPI API Failed : " + resBody.getResultMesg());
                    Utils.showErrorToast(getActivity(), resBody);
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                if (!isAdded()) return;
                LogUtil.e("set cpi API Failed : " + t.getMessage());
                checkAgeLimitAndStartDetail(adItem);
            }
        });


    }

    /**
     * A positive age limit shows the ad's alert message in a confirm dialog, and the first
     * listener opens the detail. The second listener argument is passed as null. A limit of 0 or
     * less opens the detail at once.
     */
    private void checkAgeLimitAndStartDetail(final AdItem adItem) {
        if (adItem.getAgeLimit() > 0) {
            DialogUtil.getInsance(getActivity()).showMessageConfirm(adItem.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
                }
            }, null);

        } else {
            startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
        }

    }

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, and commit
     * throws it after the activity state has been saved. Both cases are caught and logged, so
     * removal is skipped instead of crashing.
     */
    private void finish() {
        try {
            requireActivity().getSupportFragmentManager().beginTransaction().remove(AdSyncFragment.this).commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A two-step exchange: it fetches the package names to check, then sends back the installed
     * flags together with the server's package number. A getPackages failure of any kind, whether
     * network, HTTP or a false result, removes the fragment. The setPackages result is not
     * inspected: both of its callbacks take the same path.
     */
    private void checkPackages(final String target) {
        AdSyncApiService apiService = HttpManager.getInstance().getApiService();
        Call<ResGetPackages> call = apiService.getPackages(mUid, mAdId, target);

        call.enqueue(new Callback<ResGetPackages>() {
            @Override
            public void onResponse(Call<ResGetPackages> call, Response<ResGetPackages> response) {
                // A fragment already removed (advertising id changed) has no activity to check with.
                if (!isAdded()) return;
                ResGetPackages resGetPackages = response.body();
                if (resGetPackages == null) {
                    // A missing body is passed on to onFailure, which removes the fragment.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }

                if (!resGetPackages.getResult()) {
                    LogUtil.e("get packages API Failed : " + resGetPackages.getResultMesg());
                    Utils.showErrorToast(getActivity(), resGetPackages);
                    finish();
                    return;
                }

                String packageInstalled = checkInstallPackage(resGetPackages.getData());

                Call<BaseResult> callSet = apiService.setPackages(resGetPackages.getPackageNum(), mUid, mAdId, packageInstalled);
                callSet.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        LogUtil.d("set packages success");
                        // The one caller, onResume, passes "61", so this path reaches reload; a
                        // null target would remove the fragment instead.
                        if (target == null) {
                            finish();
                        } else {
                            reload();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        LogUtil.e("set packages API Failed : " + t.getMessage());
                        if (target == null) {
                            finish();
                        } else {
                            reload();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResGetPackages> call, Throwable t) {
                LogUtil.e("get packages API Failed : " + t.getMessage());
                finish();
            }
        });
    }

    /**
     * Builds the installed-flag string in the same order as the server's list, so character i
     * describes packages[i]. Example: ["a", "b", "c"] with only "b" installed gives "010". A null
     * list and an empty list both give "".
     */
    private String checkInstallPackage(List<String> packages) {
        String res = "";

        if (packages == null) return res;

        PackageManager pm = requireActivity().getPackageManager();

        // one character per package: "1" installed, "0" not installed
        for (String packageName : packages) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and that exception is what marks it "0".
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                res += "1";
            } catch (PackageManager.NameNotFoundException e) {
                res += "0";
            }
        }

        return res;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
