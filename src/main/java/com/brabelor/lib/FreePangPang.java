/*
 * Shows a partner offer page in a WebView and connects it to the host app. onCreate reads intent
 * extras and manifest meta-data, sets cookies for the chosen host, builds or accepts the page URL,
 * configures the WebView and loads the page. The anonymous chrome client answers geolocation
 * prompts and JavaScript alert and confirm calls, sending app-command alerts to utils, and it
 * drives the progress bar. WebViewExtend keeps web navigation inside the view, opens other schemes
 * in external apps and records current_url, which onBackPressed uses. onResume passes a pending ad
 * number from utils to the page's setAdDone, and onDestroy dismisses dialogs and releases the
 * WebView and utils.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;

public class FreePangPang extends Activity {
	//constant data set by partner
	public static final String ARG_CUST_ID = "com.brabelor.cust_id"; 
	public static final String ARG_TITLE = "com.brabelor.title"; 
	public static final String ARG_PUB_IDX = "com.brabelor.pub_idx"; 
	public static final String ARG_UID_NUM = "com.brabelor.uid_num";
	public static final String ARG_MARKET = "com.brabelor.market";
	public static final String ARG_TEST = "com.brabelor.test";
	public static final String ARG_BLIND = "com.brabelor.blind";
	/**
	 * TextUtils.isEmpty treats an empty string the same as a missing extra. This extra is read
	 * only when blind is false.
	 */
	public static final String ARG_DETAIL_URL = "com.brabelor.det_url"; // 이 값이 없는 경우, 기존 api 연동 방식에 따라 url 조합
	/**
	 * setCookies reads this as an int extra and uses -1 when it is absent.
	 */
	public static final String ARG_AD_NO = "com.brabelor.ad_no"; // 탭투오픈 페이지 이동 전에 넘어 오는 값
	public static final String ARG_PARTNER_ID = "com.brabelor.partner_no";
	public static final String ARG_DEVICE_ID = "com.brabelor.device_id";
	public static final String ARG_ADVER_ID = "com.brabelor.advertising_id";
	public static final String ARG_TITLE_COLOR = "com.brabelor.title_color";	// 타이틀 바 색상

	/**
	 * Holds a growing list in which each ad number ends with "|". For example, "" becomes "5|" and
	 * then "5|7|" across two launches.
	 */
	public static final String PREF_KEY_AD_NO = "key_ad_no";

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private ProgressDialog progress = null;

	/**
	 * Each alert, confirm or geolocation dialog overwrites this field. onDestroy dismisses only
	 * the dialog it holds at that moment.
	 */
	private Dialog dialog = null;
  /**
   * Stays null until the first onPageStarted call. onBackPressed reads it.
   */
  private String current_url = null;
	private Utils utils;

	/**
	 * setCookies and the built URL both join one of these prefixes with the matching DOMAIN
	 * constant, chosen by ARG_TEST.
	 */
	public static final String HOME_HOST = "https://partner.";
	public static final String HOME_HOST_DEV = "https://dev.";

	public static final String DOMAIN = "service.example";
	public static final String DOMAIN_DEV = "partner.staging.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);

		// Plays the slide-in animation for the activity's entry.
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        // requestFeature has to run before setContentView. Calling it after the content is set
        // throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);  //progress 
      
        setContentView(R.layout.as2_sdk_ad_detail);
        mProgressBar = findViewById(R.id.as2_sdk_progress); 

		mWebView = findViewById(R.id.as2_sdk_webview);
		// utils keeps this WebView. onJsAlert and onResume call it later.
		utils = new Utils(this, getPackageManager(), mWebView);

		String fpp_url = "";

        String partner_id = "";
        String title_bar_color="";


        String cust_id = getIntent().getStringExtra(ARG_CUST_ID);
        String title = getIntent().getStringExtra(ARG_TITLE);
        String market = getIntent().getStringExtra(ARG_MARKET);
        
        // When test is true, both the cookie domain and the built URL use the dev host.
        boolean test = getIntent().getBooleanExtra(ARG_TEST, false);
        boolean blind = getIntent().getBooleanExtra(ARG_BLIND, false);

       
        
        LogUtil.d("cust_id = " + cust_id);
        try {
            // The manifest meta-data supplies partner_id, title_bar_color and the HttpManager base
            // URL. If the app has no meta-data, bundle is null, the NullPointerException is
            // caught, and both strings stay "".
            ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;

            partner_id = bundle.getString("partner_id");
            title_bar_color = bundle.getString("title_bar_color");
            HttpManager.setBaseUrl(bundle.getString("base_url"));
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtil.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        }

		// The cookies are set before loadUrl so that the first request to the host already carries
		// them.
		setCookies(partner_id, test ? HOME_HOST_DEV + DOMAIN_DEV : HOME_HOST + DOMAIN);

		try {
			String partner_id_enc = AES_Util.encrypt(partner_id);
			String cust_id_enc    = AES_Util.encrypt(cust_id);
			// The auth key comes from partner_id through the two-argument form of encrypt.
			String auth_key       = AES_Util.encrypt(partner_id, true);

			// 블라인드 광고 모드
			if (blind) {
				// Blind mode uses this fixed page. It ignores ARG_DETAIL_URL and all the query
				// values built below.
				fpp_url = "https://partner.service.example/2015/html/user.html";
			} else {
				String argDetUrl = getIntent().getStringExtra(ARG_DETAIL_URL);
				LogUtil.d("argDetUrl = " + argDetUrl);
				if (TextUtils.isEmpty(argDetUrl)) {
					// 전달 받은 URL이 없으면, 생성
					fpp_url  = test? HOME_HOST_DEV + DOMAIN_DEV : HOME_HOST + DOMAIN;
					fpp_url += "/partner/index.php?pn=";
					fpp_url += Uri.encode(partner_id_enc);
					fpp_url += "&key="  + Uri.encode(auth_key);
					fpp_url += "&ci="    + Uri.encode(cust_id_enc);
					fpp_url += "&ti="   + Uri.encode(title);
					fpp_url += "&sdk_ver="   + "null";
					fpp_url += "&title_bar_color="   + Uri.encode(title_bar_color);
					fpp_url += "&market="   + Uri.encode(market);

				} else {
					// 전달 받은 URL 사용
					fpp_url = argDetUrl;
				}
			}
			LogUtil.e("cust_id_enc=["+cust_id_enc+"]");
      LogUtil.d("onCreate fpp_url: " + fpp_url);

		} catch (Exception e) {
			e.printStackTrace();
		} 
	
		
		

        WebSettings mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);                           // JavaScript Enabled.
        // These two settings let page script open new windows without a user gesture.
        mWebSettings.setSupportMultipleWindows(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setGeolocationEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network, so the page always reflects the
        // current server state.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Screen Size Matching.
        mWebSettings.setUseWideViewPort(true);         // 이미지들이 brower 에 다 나오게 함.
        mWebSettings.setLoadWithOverviewMode(true);    // resize action.
        mWebSettings.setLoadsImagesAutomatically(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
				}

        // scroll bar.
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // scroll bar.
        mWebView.setHorizontalScrollBarEnabled(false);
          
        // Scale 1, together with the wide viewport and overview mode, makes the page open zoomed
        // out to fit the screen width.
        mWebView.setInitialScale(1);

        //set geolocation database path
        String appCachePath = getApplicationContext().getDir("geolocation", MODE_PRIVATE).getPath();
        // The geolocation database is stored in the app-private "geolocation" directory.
        mWebSettings.setGeolocationDatabasePath(appCachePath);
                
        mWebView.setWebChromeClient(new WebChromeClient() {

            // The callback's retain flag is false, so the user is asked again on every request,
            // even from the same origin.
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
              // 위치 정보는 사용자가 허용한 경우에만 페이지에 준다 (기억하지 않음).
              dialog = new AlertDialog.Builder(FreePangPang.this).setTitle("알림")
                  .setMessage(origin + "\n위치 정보를 사용하려고 합니다. 허용하시겠습니까?")
                  .setPositiveButton(android.R.string.ok, (d, which) -> callback.invoke(origin, true, false))
                  .setNegativeButton(android.R.string.cancel, (d, which) -> callback.invoke(origin, false, false))
                  .setCancelable(false).show();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

            	// An app-command message never shows a dialog. utils handles it, and confirm()
            	// unblocks the page's script at once.
            	if (utils.isAppCommand(message)) {
            		LogUtil.e("AppCommand: " + message);
            		LogUtil.e("AppCommand=["+message+"]");
            		utils.doAlert();
            		result.confirm();

            		return true;
            	}

            	// The dialog is not cancelable, so the OK button is the only way to resolve the
            	// JsResult that the page's alert() is waiting on.
            	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setCancelable(false);

                dialog = builder.create();
                
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            	LogUtil.d("message = " + message);

            	// OK calls confirm(), which returns true to the page's confirm(). Cancel calls
            	// cancel(), which returns false. Back and outside taps are disabled, so one of the
            	// two buttons is always chosen.
            	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("알림")
                       .setMessage(message)
                       .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               result.confirm();
                           }
                       })
                       .setNegativeButton(android.R.string.cancel,
                           new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               result.cancel();
                           }
                       }).setCancelable(false);
        
                dialog = builder.create();
                dialog.show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100 and is copied straight into the bar.
                mProgressBar.setProgress(newProgress);
            }

        });
        
        // Must be set before loadUrl so that the first navigation already passes through
        // WebViewExtend.
        mWebView.setWebViewClient(new WebViewExtend());
        mWebView.requestFocus(View.FOCUS_DOWN); 
        mWebView.loadUrl(fpp_url);
        
        Toast.makeText(mWebView.getContext(), "페이지 로딩 중입니다", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes every value as name=value on the same domain. A missing string extra becomes the text
	 * null through string concatenation.
	 */
	private void setCookies(String partnerId, String domain) {

    CookieManager cookieManager = CookieManager.getInstance();
		Intent intent = getIntent();

		cookieManager.setCookie(domain, "FPP_Partner=" + partnerId);

		try {
			// If encryption fails, only this cookie is skipped. The rest are still written.
			String cust_id_enc = AES_Util.encrypt(intent.getStringExtra(ARG_CUST_ID));
			cookieManager.setCookie(domain, "FPP_CustID=" + cust_id_enc);//member id
		} catch (Exception e) {
			e.printStackTrace();
		}

		cookieManager.setCookie(domain, "FPP_PubIdx=" + intent.getStringExtra(ARG_PUB_IDX));

		cookieManager.setCookie(domain, "FPP_Title=" + intent.getStringExtra(ARG_TITLE));//title

		cookieManager.setCookie(domain, "FPP_SdkVer=" + "null");//SDK Version

		cookieManager.setCookie(domain, "FPP_UidNum=" + intent.getStringExtra(ARG_UID_NUM));

		cookieManager.setCookie(domain, "FPP_Title_Color=" + intent.getStringExtra(ARG_TITLE_COLOR));
		LogUtil.d("bundle.getStringExtra(ARG_TITLE_COLOR) = " + intent.getStringExtra(ARG_TITLE_COLOR));

		// 광고 번호 쿠키 설정 및 목록 저장
		int adNo = intent.getIntExtra(ARG_AD_NO, -1);
		// With no ARG_AD_NO this writes FreePP_AD_-1=1. The number is also appended to the stored
		// list on every launch, so repeats pile up; for example, "12|" plus ad 30 gives "12|30|".
		// apply() saves the list asynchronously.
		cookieManager.setCookie(domain, "FreePP_AD_" + adNo + "=1");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String listAdNo = pref.getString(PREF_KEY_AD_NO, "");
		listAdNo += adNo + "|";
		pref.edit().putString(PREF_KEY_AD_NO, listAdNo).apply();

	}

	/**
	 * The view's WebViewClient. It tracks the current URL and hides the progress UI when a load
	 * ends or fails.
	 */
	private class WebViewExtend extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.d("shouldOverrideUrlLoading fpp_url: " + url);
        // 스토어, 전화 등 웹이 아닌 주소는 해당 앱으로 연다.
        if (!URLUtil.isValidUrl(url)) {
            try {
                // If no app can handle the URL, the exception is swallowed. Returning true still
                // stops the WebView from trying to load it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // 해당 앱이 없는 경우
            }
            return true;
        }
        // Accepted URLs load in this same view, and returning true keeps the WebView's default
        // handling out of the way.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	if (view == null) {
    		return;
    	}
        LogUtil.d("onPageStarted fpp_url: " + url);
        // Recorded as each page starts, so the back button sees the page being shown.
        current_url = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtil.d("onLoadResource url: " + url);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        LogUtil.d("onScaleChanged newScale: " + newScale);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtil.d("onReceivedError description: " + description);

        // A failed load still dismisses the progress dialog, so it does not stay on screen.
        if (progress != null && progress.isShowing()) {
        	progress.dismiss();
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    	LogUtil.d("onPageFinished url:" + url);
      super.onPageFinished(view, url);

      if (progress != null && progress.isShowing()) {
        progress.dismiss();
      }

			// Once any page finishes, the bar is set to GONE, and nothing in this class makes it
			// visible again.
			mProgressBar.setVisibility(View.GONE);
    }
  }

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed before the window goes away, and their fields are cleared.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (mWebView != null) {
        // Child views are removed before destroy(), and the WebView is released before
        // super.onDestroy().
        mWebView.removeAllViews();
        mWebView.destroy();
		}

		if (utils != null) {
			utils.destroy();
		}

		super.onDestroy();
	}

	@Override 
	public void onBackPressed() {
		// A URL containing "cpn_main.php" always closes the activity. Otherwise back steps through
		// the WebView history and closes the activity only when there is no history left, or when
		// no page has started yet.
		LogUtil.d("onBackPressed current_url:" + current_url);

    	if (current_url != null) {
    		if (current_url.indexOf("cpn_main.php") >= 0) {
    		     super.onBackPressed();
            } else if (mWebView.canGoBack()) {
               mWebView.goBack();
            } else {
               super.onBackPressed();
            }
        } else {
           super.onBackPressed();
        }

	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onPause() {
		// Sets the slide-out animation for leaving this screen.
		overridePendingTransition(0, R.anim.slide_out_bottom);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When utils holds an ad number, it is placed unquoted in a JavaScript call; for example,
		// "42" becomes javascript:setAdDone(42);. It is then cleared, so each number is sent only
		// once.
		String adNo = utils.getAdNo();
		if (!TextUtils.isEmpty(adNo)) {
			mWebView.loadUrl("javascript:setAdDone(" + adNo + ");");
			utils.setAdNo("");
		}
	}
}
