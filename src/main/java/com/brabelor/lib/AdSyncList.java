/*
 * Shows the ad list screen. onCreate builds the toolbar from the host app's manifest meta-data and
 * reads identifiers from the launching intent. It closes the screen when the decrypted advertising
 * id differs from the one saved in preferences. The first onResume runs checkPackages with a
 * target, and its get/set package round trip ends in reload. Later resumes call reload directly.
 * reload fills or refreshes the adapter, whose rows call back through HolderInterface into setCpi
 * and startDetailWeb. Back and both close buttons run checkPackages with null, so the same round
 * trip ends in finish instead.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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
 * The activity is also the HolderInterface passed to the adapter, so row clicks land in setCpi and
 * startDetailWeb below.
 */
public class AdSyncList extends Activity implements HolderInterface {
    /**
     * Manifest meta-data key whose string initLayout hands to HttpManager.setBaseUrl; this happens
     * in onCreate, before any request in this class is enqueued.
     */
    private static final String BASE_URL = "base_url";
    private RecyclerView mRvAdList;
    private RelativeLayout mRootView;
    private boolean mIsVideoView = false;

    private AdAdapter mAdAdapter;

    /**
     * onResume reads this and clears it, so the package check with a target runs once per
     * instance.
     */
    private boolean mIsStart = true;  // 첫번째 시작인지 아닌지 구분
    /**
     * Customer-service URL from the latest list response; it goes to the adapter with the listener
     * so the footer row can open it.
     */
    private String mCsUrl;
    /**
     * URL-encoded, encrypted advertising id from the intent, sent unchanged in the package and CPI
     * requests.
     */
    private String mAdId;
    private String mUid;
    private String mPartnerId;
    private String mPubIdx;
    /**
     * Toolbar color as six uppercase hex digits without alpha, or null when no color is
     * configured; forwarded to the detail screen.
     */
    private String mTitleColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules the close, so a restored instance still runs the setup below.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.as2_sdk_ad_list);

        mRootView = findViewById(R.id.root_layout);

        // initLayout has to follow setContentView because it looks up views; it also sets the HTTP
        // base URL that later requests use.
        initLayout();

        mAdId = getIntent().getStringExtra("com.brabelor.advertising_id");

        // 앱설치 후 기기 속성(광고 ID)이 바뀐 경우
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String savedAdverId = pref.getString("pref_key_adver_id", "");
        try {
            // Both ids are URL-decoded and then decrypted, so only the plaintext ids are compared.
            String dec1 = URLDecoder.decode(mAdId, "UTF-8");
            String dec2 = URLDecoder.decode(savedAdverId, "UTF-8");
            dec1 = AES_Util.decrypt(dec1);
            dec2 = AES_Util.decrypt(dec2);
            // A mismatch means the advertising id changed after it was saved, so the toast is
            // shown and the screen closes.
            if (!dec2.equals(dec1)) {
                Toast.makeText(this, "속성변경으로 광고가 종료됩니다", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            // A decode or decrypt failure is only logged, and the activity then stays open.
            e.printStackTrace();
        }
        mPartnerId = getIntent().getStringExtra("com.brabelor.partner_no");
        mUid = getIntent().getStringExtra("com.brabelor.uid_num");
        mPubIdx = getIntent().getStringExtra("com.brabelor.pub_idx");

        BrabelorSession.setIsStartedAdList(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 첫실행 시에만 체크
         if(mIsStart) {
            // A non-null target makes the package round trip end in reload rather than finish, so
            // the list loads only after the package report.
            checkPackages("61");
            mIsStart = false;
        } else {
            // Later resumes, such as returning from the detail screen, refresh the list without
            // repeating the package check.
            reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        mRvAdList = null;

        BrabelorSession.destroy();

        super.onDestroy();
    }

    /**
     * Only an active Wi-Fi or mobile network counts; any other type, or no active network, returns
     * false.
     */
    private boolean isConnectedNetwork() {   // 인터넷 연결 여부 체크하는 메소드
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        }

        return false;
    }


    /**
     * 광고 리스트 출력 (서버에서)
     */
    private void reload() {

        // Without a connection the whole screen closes instead of waiting on a request.
        if(!isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AdSyncApiService apiService = HttpManager.getInstance().getApiService();

        // Hidden in both callbacks, so it is visible only while the request is pending.
        final ProgressBar spinner = findViewById(R.id.progressBar);
        Call<ResAdList> call = apiService.getAdList(mPartnerId, mUid, mPubIdx);
        call.enqueue(new Callback<ResAdList>() {
            @Override
            public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {

                spinner.setVisibility(View.INVISIBLE);

                ResAdList resAdList = response.body();
                // Reports 1 first; a missing or false-result body is then followed by 0, the same
                // value onFailure reports.
                BrabelorSession.onAdListResponse(1);

                if(resAdList == null || !resAdList.getResult()) {  // 실패하면 바로 종료
                    BrabelorSession.onAdListResponse(0);

                    // A null body means an HTTP error, so the status code is logged in place of a
                    // server message.
                    LogUtil.e("Get AdList API Error : " + (resAdList == null ? response.code() : resAdList.getResultMesg()));
                    if(resAdList != null) Utils.showErrorToast(AdSyncList.this, resAdList);
                    return;
                }

                // Looked up again because onDestroy nulls the field.
                if(mRvAdList == null) {
                    mRvAdList = findViewById(R.id.as2_sdk_ad_list);
                }

                // The first successful response creates the adapter; later ones replace its data
                // and redraw the whole list.
                if(mAdAdapter == null) {
                    mAdAdapter = new AdAdapter(AdSyncList.this, resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(),
                            resAdList.getSavePoint(), resAdList.getPointName());
                    mRvAdList.setAdapter(mAdAdapter);
                } else {
                    mAdAdapter.setData(resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(),
                            resAdList.getSavePoint(), resAdList.getPointName());
                    mAdAdapter.notifyDataSetChanged();
                }

                mCsUrl = resAdList.getCsUrl();
                // Set again on every response so the footer always gets the latest
                // customer-service URL.
                mAdAdapter.setHolderListener(AdSyncList.this, mCsUrl);
            }

            @Override
            public void onFailure(Call<ResAdList> call, Throwable t) {

                spinner.setVisibility(View.INVISIBLE);
                BrabelorSession.onAdListResponse(0);

                LogUtil.e("get AdList API Fail : " + t.getMessage());
                Toast.makeText(AdSyncList.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * 레이아웃 초기화
     */
    private void initLayout() {
        Toolbar toolbar = findViewById(R.id.a2_sdk_toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.as2_sdk_title);
        tvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tvTitle.setText(getIntent().getStringExtra("com.brabelor.title"));

        mRvAdList = findViewById(R.id.as2_sdk_ad_list);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(this);
        mRvAdList.setLayoutManager(lm);

        ImageView ibClose = findViewById(R.id.as2_sdk_close);
        ImageView ibCloseL = findViewById(R.id.as2_sdk_close_l);

        // Both close buttons, like back, report packages with a null target, so the activity
        // finishes once that report is done.
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });
        ibCloseL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });

        // Defaults kept when meta-data is absent. Bundle.getInt returns 0 for a missing key, and 0
        // means keep the layout's own value; "R" keeps the right-hand close button.
        int title_bar_color = 0x000000;
        int title_color = 0x000000;
        int title_size = 0;
        String close_btn_pos = "R";

        int title_close_margin = 0;
        int title_close_btn_w = 0;   // 닫기 버튼 너비 조정
        int title_close_btn_h = 0;   // 닫기 버튼 높이 조정
        int title_height = 0;       // 타이틀바 높이 조정
        float ratio = 1f;           // 닫기 버튼 원본 이미지 너비/높이 비율

        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            // Read title bar settings from manifest meta-data
            title_bar_color = metaData.getInt("title_bar_color");
            title_color = metaData.getInt("title_color");
            title_size = metaData.getInt("title_size");
            close_btn_pos = metaData.getString("title_close_pos");
            title_close_margin = metaData.getInt("title_close_margin");
            title_close_btn_w = metaData.getInt("title_close_width");  // 닫기 버튼 너비 조정
            title_close_btn_h = metaData.getInt("title_close_height");  // 닫기 버튼 높이 조정
            title_height = metaData.getInt("title_height");  // 타이틀바 높이 조정
            HttpManager.setBaseUrl(metaData.getString(BASE_URL));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // The host app declares no meta-data.
            e.printStackTrace();
        }

        if(title_bar_color != 0) {
            toolbar.setBackgroundColor(title_bar_color);
            // Alpha is masked off before formatting, e.g. 0xFF1A2B3C becomes "1A2B3C".
            mTitleColor = String.format("%06X", (0xFFFFFF & title_bar_color));
        }
        if(title_color != 0)
            tvTitle.setTextColor(title_color);
        if(title_size != 0)
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title_size);

        ImageView closeBtn = ibClose;
        // Only an exact "L" moves the close button to the left; null or any other value keeps the
        // right one.
        if(close_btn_pos != null && close_btn_pos.equals("L")) {
            ibClose.setVisibility(View.INVISIBLE);
            ibCloseL.setVisibility(View.VISIBLE);

            closeBtn = ibCloseL;
        }

        // A custom close image replaces the default, and its width/height ratio drives the size
        // step below, e.g. 120x60 pixels gives 2.0.
        if(BrabelorSession.mCloseBtnId > 0) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(BrabelorSession.mCloseBtnId);
            int width = bd.getBitmap().getWidth();
            int height = bd.getBitmap().getHeight();
            ratio = (float) width / height;

            closeBtn.setImageResource(BrabelorSession.mCloseBtnId);
        }

        Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) closeBtn.getLayoutParams();
        // The same dp margin is applied on both sides of the close button.
        if(title_close_margin != 0) {
            int marginPx = Utils.dpToPx(title_close_margin);
            layoutParams.setMargins(marginPx, 0, marginPx, 0);
            closeBtn.setLayoutParams(layoutParams);
        }

        // Zero keeps the layout's toolbar height; any other value is taken as dp.
        if(title_height != 0) {
            toolbar.getLayoutParams().height = Utils.dpToPx(title_height);
            toolbar.requestLayout();
        }

        // 닫기 버튼 비율 조정
        if(title_close_btn_w != 0 || title_close_btn_h != 0) {

            // The larger configured side wins and the other side follows the image ratio. Width 40
            // with ratio 2.0 gives height 20. On a tie, or when width is 0, height drives: height
            // 30 with ratio 2.0 gives width 60.
            if(title_close_btn_w > title_close_btn_h) {
                title_close_btn_h = (int)(title_close_btn_w / ratio);   // 기준이 너비
            } else {
                title_close_btn_w = (int)(title_close_btn_h * ratio);
            }

            // Both sides are converted from dp only after the ratio step.
            closeBtn.getLayoutParams().width = Utils.dpToPx(title_close_btn_w);
            closeBtn.getLayoutParams().height = Utils.dpToPx(title_close_btn_h);
        }
    }

    @Override
    public void onBackPressed() {

        // Back does not close directly; it waits for the package report, which then finishes.
        checkPackages(null);
    }

    /**
     * 패키지 체크 (설치된 패키지 여부)
     */
    private void checkPackages(final String target) {
        final AdSyncApiService apiService = HttpManager.getInstance().getApiService();

        Call<ResGetPackages> call = apiService.getPackages(mUid, mAdId, target);
        call.enqueue(new Callback<ResGetPackages>() {
            @Override
            public void onResponse(Call<ResGetPackages> call, Response<ResGetPackages> response) {

                ResGetPackages resGetPackages = response.body();
                if(resGetPackages == null) {
                    // An HTTP error has no body and is routed to onFailure, which finishes even
                    // when target is non-null.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                // A server-side failure also finishes, whatever the target.
                if(!resGetPackages.getResult()) {   // 실패하면 바로 종료
                    LogUtil.e("get packages API Failed : " + resGetPackages.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, resGetPackages);
                    finish();
                    return;
                }

                // One character per listed package, in list order.
                final String packageInstalled = checkInstallPackage(resGetPackages.getData());

                Call<BaseResult> callSet = apiService.setPackages(resGetPackages.getPackageNum(), mUid, mAdId, packageInstalled);
                callSet.enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {

                        LogUtil.d("set packages success");

                        if(target == null) {
                            finish();
                        } else {
                            reload();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {

                        LogUtil.e("set packages API Failed : " + t.getMessage());

                        if(target == null) {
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
     * Marks each package "1" if PackageManager knows it and "0" if not, e.g. [a, b, c] with only b
     * installed gives "010"; a null list returns without any lookup.
     */
    private String checkInstallPackage(List<String> packageList) {

        String res = "";
        if(packageList == null) return res;

        PackageManager pm = getPackageManager();
        for (String packageName : packageList)
        {
            try
            {
                // Called only to test existence; the returned info is discarded.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                res += "1";
            }
            catch (PackageManager.NameNotFoundException e)
            {
                res += "0";
            }
        }

        return res;
    }

    /**
     * 리스트의 필터 동작
     * @param view
     */
    public void onRadioButtonClicked(View view) {
        int id = view.getId();
        if(id == R.id.select_all) {
            mAdAdapter.filterListData(AdAdapter.ListType.ALL);
        } else if(id == R.id.select_cpa) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPA);
        }
        else if(id == R.id.select_cpi) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPI);
        }
        else if(id == R.id.select_cps) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPS);
        }
    }

    /**
     * 나이제한이면 확인창 출력후 상세보기 웹 실행
     * @param adItem
     */
    private void checkAgeLimitAndStartDetail(final AdItem adItem) {
        // Age-limited ads open only from the confirm button of the dialog.
        if(adItem.getAgeLimit() > 0) { // 나이제한 광고
            DialogUtil.getInsance(this).showMessageConfirm(adItem.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
                }
            }, null);
        }else {  // 나이제한 광고가 아닌 경우 바로 상세보기
            startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
        }
    }

    /**
     * Clicked item
     *
     * @param adItem
     */
    @Override
    public void setCpi(final AdItem adItem) {
        HttpManager httpManager = HttpManager.getInstance();
        AdSyncApiService apiService = httpManager.getApiService();

        Call<BaseResult> call = apiService.setCpi(String.valueOf(adItem.getAdNo()), mUid,
                mPartnerId, getIntent().getStringExtra("com.brabelor.device_id"), mAdId);

        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                BaseResult resBody = response.body();
                // An HTTP error has no body and is taken like a network failure.
                if (resBody == null) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                LogUtil.d("set cpi API Res = " + resBody.getResult());
                // Result codes of 3000 and up count as success: a false result with code 3005
                // still opens the page, while one with code 2001 shows the error toast.
                if (!resBody.getResult() && resBody.getResultCode() < 3000) {
                    LogUtil.e("Set CPI API Failed : " + resBody.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, resBody);
                } else {    // 성공하면 해당 광고 상세보기 실행
                    checkAgeLimitAndStartDetail(adItem);
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                LogUtil.e("set cpi API Failed : " + t.getMessage());
                // A network or HTTP failure still opens the page, so only an explicit refusal from
                // the server blocks it.
                checkAgeLimitAndStartDetail(adItem);
            }
        });
    }

    /**
     * 광고 상세보기 웹뷰 출력
     * @param detUrl
     * @param adNo
     */
    @Override
    public void startDetailWeb(String detUrl, int adNo) {

        // Without a connection the whole list screen closes, not just this detail request.
        if(!isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Passes the detail URL, ad number and title color, with several launching-intent extras
        // copied through unchanged.
        Intent i = new Intent(this, FreePangPang.class);
        i.putExtra("com.brabelor.det_url", detUrl);
        i.putExtra("com.brabelor.cust_id", getIntent().getStringExtra("com.brabelor.cust_id"));
        i.putExtra("com.brabelor.pub_idx", mPubIdx);
        i.putExtra("com.brabelor.uid_num", mUid);
        i.putExtra("com.brabelor.title", getIntent().getStringExtra("com.brabelor.title"));
        i.putExtra("com.brabelor.ad_no", adNo);
        i.putExtra("com.brabelor.title_color", mTitleColor);
        i.putExtra("com.brabelor.test", getIntent().getBooleanExtra("com.brabelor.test", false));
        startActivity(i);
    }
}
