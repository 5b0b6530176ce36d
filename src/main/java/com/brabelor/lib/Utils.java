/*
 * Bridges a WebView page and the native app: the page sends strings starting with "app_cmd>",
 * isAppCommand parses their key=value pairs into mParams, and doAlert then runs the action named
 * by the "action" key. Results go back to the page as javascript: URLs loaded into the shared
 * WebView, calling functions such as confirm_coupon, setIntegrity, setAdvertisingID and
 * setDeviceID. The context and WebView are static fields set by the constructor and cleared by
 * destroy, so the static integrity methods use whichever instance was built last, and isAppCommand
 * must run before doAlert for each command. The integrity check requests a Play Integrity token,
 * sends it with the stored uid to the server, and reports the server's device verdict to the page.
 * Smaller helpers cover base64 decoding, MAC-address lookup, debug-only error toasts and
 * dp-to-pixel conversion.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.Toast;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResGetIntegrityToken;
import com.brabelor.http.util.DialogUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Utils {
	/**
	 * Static so the static integrity methods can reach it; constructing another Utils replaces it
	 * for every instance, and destroy sets it to null.
	 */
	private static Context context;
	private static WebView mWebView;
	private PackageManager pm;
	public static final String CMD_PREFIX = "app_cmd>";
	/**
	 * Keys only get added or overwritten, so a key from an earlier command stays visible to later
	 * doAlert calls until a later command sets it again.
	 */
	public Hashtable<String, String> mParams = new Hashtable<String, String>();
	/**
	 * Set by the "set_ad" action or setAdNo and read back through getAdNo.
	 */
	private String mAdNo; // 현재 로딩중인 광고 번호
	private static String mGoogleApiKey;

	public Utils(Context context, PackageManager pm, WebView webView) {
		Utils.context = context;
		this.pm = pm;
		Utils.mWebView = webView;
	}

	public static void setGoogleApiKey(String value) {
		mGoogleApiKey = value;
	}

	/**
	 * Returns false without touching mParams when the prefix is missing; a null command throws
	 * NullPointerException here.
	 */
	public boolean isAppCommand(String command) {
		if (!command.startsWith(CMD_PREFIX))
			return false;
		// 접두어를 제거한다.
		command = command.substring(CMD_PREFIX.length());
		// Example: "app_cmd>action=toast&text=hi" yields the pairs action=toast and text=hi.
		String[] params = command.split("\\&");
		for (int i = 0; i < params.length; i++) {
			String[] param = params[i].split("\\=");
			// A piece like "key=" or "key" splits into one element, because split drops trailing
			// empty strings, so it is skipped.
			if (param.length >= 2) {
				// A key repeated in one command keeps its last value.
				mParams.put(param[0], param[1]);
			}
		}
		return true;
	}

	public Hashtable<String, String> getParam() {
		return this.mParams;
	}

	/**
	 * 설치 패키지명 체크한다.
	 *
	 * @param package_name
	 */
	public void InstalledAppCheck(String package_name) {
		// The page's confirm_coupon function receives the literal true or false.
		boolean is_installed = isInstalledPackage(package_name);
		LogUtil.d("javascript:confirm_coupon(" + is_installed + ");");
		mWebView.loadUrl("javascript:confirm_coupon(" + is_installed + ");");

	}

	/**
	 * 디바이스에 설치되었는지 체크
	 *
	 * @param package_name
	 * @return true / false
	 */
	private boolean isInstalledPackage(String package_name){

		boolean Is_Installed = false;
		LogUtil.d("isInstalledPackage");
		// The flag also lists packages removed but with data kept; the loop then does a linear
		// scan for an exact name match.
		List<PackageInfo> appinfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		LogUtil.i("appinfo: " + appinfo);
		for(int i=0; i<appinfo.size(); i++){
			PackageInfo pi = appinfo.get(i);
			if(pi.packageName.equals(package_name)) {
				Is_Installed = true;
				break;
			}
		}

		return Is_Installed;
	}

	/**
	 * 파라미터를 base64 디코딩한다.
	 */
	public String base64toString(String base64) {
		// Null or empty input returns "" instead of decoding, so callers always get a non-null
		// string.
		if(base64 == null || base64.length() < 1) {
			return "";
		}
		
		byte[] data = Base64.decode(base64.getBytes(), Base64.DEFAULT);
		// Decoded bytes become text in the platform default charset.
		return new String(data);
	}

	private static void sendIntegrityResult(boolean isSucceed) {
		// After destroy the WebView is null and the verdict is dropped.
		if (Utils.mWebView != null) {
			Utils.mWebView.loadUrl("javascript:setIntegrity(" + isSucceed + ")");
			LogUtil.d("load url " + isSucceed);
		}
	}

	/**
	 * Basic Integrity 확인하기
	 * @param ctx
	 */
	public static void getBasicIntegrity(Context ctx) {
		// A token is requested only when Play services report SUCCESS; any other status shows the
		// guide dialog instead.
		int isSupported = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
		if (isSupported == ConnectionResult.SUCCESS) {
			LogUtil.d("google play service is available");
			// The nonce must be web-safe Base64 without wrapping.
			String nonceData = Base64.encodeToString(("adsync2:" + System.currentTimeMillis() + "vendor.example").getBytes(),
					Base64.URL_SAFE | Base64.NO_WRAP);
			IntegrityManager integrityManager = IntegrityManagerFactory.create(ctx);
			Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
					IntegrityTokenRequest.builder()
							.setCloudProjectNumber(0L)
							.setNonce(nonceData)
							.build());

			// Both listeners are bound to the activity's lifecycle, so ctx must be an Activity or
			// this cast throws ClassCastException.
			integrityTokenResponse.addOnSuccessListener((Activity)ctx, result -> {
				String jweResult = result.token();
				LogUtil.d("get jwe ok, calling server to check integrity");

				HttpManager httpManager = HttpManager.getInstance();
				AdSyncApiService apiService = httpManager.getApiService();
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
				// The uid is "" when none has been stored.
				String uid = pref.getString("pref_key_uid", "");
				// The device never reads the token itself; only the server's decoded verdict
				// decides the result.
				Call<ResGetIntegrityToken> call = apiService.getIntegrityToken(ctx.getPackageName(), jweResult, uid);
				call.enqueue(new Callback<ResGetIntegrityToken>() {
					@Override
					public void onResponse(Call<ResGetIntegrityToken> call, Response<ResGetIntegrityToken> response) {
						try {
							// A null body makes the next line throw, and the catch below then
							// reports false.
							ResGetIntegrityToken getIntegrityToken = response.body();
							LogUtil.d("[play] getDeviceIntegrity = " + getIntegrityToken.getDeviceIntegrity());
							if (getIntegrityToken.getDeviceIntegrity() != null && getIntegrityToken.getDeviceIntegrity().length > 0) {
								// Only the first verdict label is checked, and only an exact
								// MEETS_DEVICE_INTEGRITY counts as success.
								sendIntegrityResult("MEETS_DEVICE_INTEGRITY".equals(getIntegrityToken.getDeviceIntegrity()[0]));
							} else {
								LogUtil.e("device integrity verdict is null");
								sendIntegrityResult(false);
							}
						}
						catch (Exception e) {
							LogUtil.e("Failed to get getIntegrityToken : " + e.getMessage());
							sendIntegrityResult(false);
						}
					}

					@Override
					public void onFailure(Call<ResGetIntegrityToken> call, Throwable t) {
						LogUtil.e("Failed to getIntegrityToken : " + t.getMessage());
						sendIntegrityResult(false);
					}
				});
			}).addOnFailureListener((Activity)ctx, e -> {
				// Both branches report false to the page; the ApiException branch also logs the
				// status code.
				if (e instanceof ApiException) {
					ApiException apiException = (ApiException)e;
					LogUtil.d("[play] Error: " + apiException.getStatusCode());
					LogUtil.d("[play] Error: " + apiException.getMessage());
					mWebView.loadUrl("javascript:setIntegrity(false);");
				} else {
					LogUtil.d("Error: " + e.getMessage());
					mWebView.loadUrl("javascript:setIntegrity(false);");
				}
			});
		} else {
			LogUtil.d("need to update google play services");
			// The empty listener only lets the dialog be dismissed.
			DialogUtil.getInsance(ctx).showMessageOK(R.string.safetynet_guide, (dialog, id) -> {

			});
		}
	}

	/**
	 * 웹에서 전달된 action 파라미터에 따라 명령을 처리한다.
	 */
	public void doAlert() {
		// May be an action left over from an earlier command, since mParams keeps old keys.
		String action = mParams.get("action");
		LogUtil.e("action=["+action+"]");
		if (action == null) {
			return;
		}
		
		// An unrecognised action falls through every case and does nothing.
		switch (action) {
		case "close": // 웹뷰 종료
			((Activity) context).finish();
			break;

		case "popopen": // 팝업열기
			String pop_no = mParams.get("pno");
			LogUtil.d("doAlert>> popopen.pno: " + pop_no);
			// The "PopupData" file keeps only the latest popup number: clear drops every key, then
			// commit writes the new value synchronously.
			SharedPreferences prefs = context.getSharedPreferences("PopupData", Context.MODE_PRIVATE);
			String PopupNo = prefs.getString("PopupNo", null);
			LogUtil.d("doAlert>> PopupData.PopupNo: " + PopupNo);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.remove("PopupNo");
			editor.putString("PopupNo", pop_no);
			editor.commit();
			break;

		case "browse": // 외부 브라우저 열기 / 스토어 열기
			// The url parameter arrives base64-encoded; when no app can open it, only tstore: URLs
			// get an alert and every other failure is ignored.
			String toUrl = base64toString(mParams.get("url"));
			Uri uriUrl = Uri.parse(toUrl);
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
			try {
				context.startActivity(launchBrowser);
			} catch (Exception e) {
				// 해당 어플이 설치되지 않을 경우
				if (toUrl.startsWith("tstore:")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("알림")
						.setMessage("티스토어가 설치되어 있지 않습니다.\n티스토어 설치 후 다시 하십시오")
						.setPositiveButton(android.R.string.ok,	null)
						.setCancelable(false);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			break;

		case "installed": // 설치된 App 여부 확인
			String package_name = mParams.get("package_name");
			InstalledAppCheck(package_name);
			break;

		case "market": // 마켓 주소로 실행
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			String marketUrl = base64toString(mParams.get("url"));
			LogUtil.d("WebCommand " + String.format("market=> %s", marketUrl));
			if (marketUrl.startsWith("market://")) {
				marketLaunch.setData(Uri.parse(marketUrl));
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(marketLaunch);
				} catch (ActivityNotFoundException e) {
					// 마켓 앱이 없는 경우
				}
			}
			break;

		case "packadd":
			// 설치 패키지 리스트 저장 (params =>  package_name)
			String package_name2 = mParams.get("package_name");
			// 저장된 리스트 불러오기
			SharedPreferences prefs2 = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
			ArrayList<String> packageList = new ArrayList<String>();
			// The list is stored as PL_size plus keys PN_0 to PN_(size-1); with size 2 and a new
			// package, it is rewritten as size 3 with PN_0 to PN_2.
			int size = prefs2.getInt("PL_size", 0);
			for(int i=0; i<size; i++){
				packageList.add(prefs2.getString("PN_"+i, null));
			}
			LogUtil.d("doAlert>> PackageList: " + packageList.toString());
			// 리스트에 파라미터 추가
			packageList.add(package_name2);
			LogUtil.d("doAlert>> PackageList + package_name: " + packageList.toString());
			// 갱신된 리스트 저장
			SharedPreferences.Editor editor2 = prefs2.edit();
			// The whole file is cleared and rewritten on each add, so its keys always match the
			// new size.
			editor2.clear();
			editor2.putInt("PL_size", packageList.size());
			for(int i=0; i< packageList.size(); i++){
				editor2.remove("PN_"+i);
				editor2.putString("PN_"+i, packageList.get(i));
			}
			editor2.commit();
			break;

		case "advertising_id": //광고아이디를 웹에 알려준다.
			Context adctx = context.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(adctx);
			// The pref holds "" when no ID was stored, and then the page gets no callback.
			String adid = pref.getString("pref_key_adver_id", "");
			LogUtil.d("case adid = " + adid);

			if(adid.length() > 0) {
				mWebView.loadUrl("javascript:setAdvertisingID('" + adid + "');");
			}
			break;

		case "device_id": // 맥어드레스주소를 웹에 알려준다.
			Context ctx = context.getApplicationContext();
			// The MAC-derived ID is encrypted, then URL-encoded so it fits inside the quoted
			// JavaScript argument; if either step throws, the page gets nothing.
			String device_id = getDeviceId(ctx);
			LogUtil.d("device_id: " + String.format("origin => %s",device_id));
			try {
				// 유니크아이디를 암호화한다.
				device_id = AES_Util.encrypt(device_id);
				// 암호화 데이터를 url 인코딩한다.
				device_id = URLEncoder.encode(device_id, "UTF-8");
				LogUtil.e("device_id=["+device_id+"]");
				mWebView.loadUrl("javascript:setDeviceID('" + device_id + "');");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case "toast": // 토스트메세지 출력
			try {
				// The text parameter is URL-decoded as UTF-8 before display.
				String toastMesg = URLDecoder.decode(mParams.get("text"), "utf8");
				showToast(toastMesg);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		case "clipboard": // 클립보드에 텍스트를 복사한다.
			// Clipboard copy runs only from API level 11 and confirms with a toast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					String clipText = URLDecoder.decode(mParams.get("text"), "utf8");
					ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData myClip;
					myClip = ClipData.newPlainText("text", clipText);
					myClipboard.setPrimaryClip(myClip);
					showToast("클립보드에 복사되었습니다.");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			break;

		case "set_ad":
			mAdNo = mParams.get("ad_no");
			break;

		case "intent":
			//설치된 디바이스가 아니면 마켓을 통해 설치되게 한다.
			String packageName = mParams.get("package_name");
			// Installed apps are launched; others go to their store page through goMarket.
			if (isPackageInstalled(packageName)) {
				//설치된 디바이스이면 실행한다.
				Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
				// 실행 화면이 없는 앱이면 null
				if (intent != null) {
					context.startActivity(intent);
				}
			}else {
				goMarket(packageName);
			}
			break;

		case "onestore": // 원스토어로 연결하는 기능
			String url = base64toString(mParams.get("url"));
			Intent oneStore = new Intent(Intent.ACTION_VIEW);
			if (url.startsWith("onestore://")) {
				oneStore.setData(Uri.parse(url));
				try {
					context.startActivity(oneStore);
				} catch (Exception e) {
					// 해당 어플이 설치되지 않을 경우 - 원스토어 설치 알림
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("알림")
							.setMessage("ONE 스토어 앱이 설치되어 있지 않습니다.\nONE 스토어 설치 후 다시 시도해 주세요.")
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent oneStoreWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.onestore.co.kr"));
											context.startActivity(oneStoreWeb);
										}
									})
							.setCancelable(false);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			break;

		case "integrity":
			// Passes the Activity context, which getBasicIntegrity casts to Activity.
			Utils.getBasicIntegrity(context);
			break;

		// Accepted as a command but has no effect.
		case "popclose":
			break;
		}
	}

	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			// Queries one package directly; NameNotFoundException means it is not installed.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void goMarket(String packageName) {
		String marketUrl = "market://details?id=" + packageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// 마켓 앱이 없는 경우
		}
	}

	public String getAdNo() {
		return mAdNo;
	}

	public void setAdNo(String adNo) {
		mAdNo = adNo;
	}

	/**
	 * 토스트 메세지를 출력한다.
	 * @param mesg
	 */
	public void showToast(String mesg){
		// Uses the application context so the toast does not hold the activity.
		Context ctx = context.getApplicationContext();
		Toast.makeText(ctx,mesg, Toast.LENGTH_SHORT).show();
	}

	public static String getDeviceId(Context ctx) {
		String deviceId = "";

		// From Android M the ID comes from network interfaces, wlan0 then eth0; older versions ask
		// WifiManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			deviceId = getMACAddress("wlan0");

			if (deviceId.isEmpty()) {
				deviceId = getMACAddress("eth0");
			}
		} else {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			deviceId = wm.getConnectionInfo().getMacAddress();
		}
		return deviceId;
	}

	public static String getMACAddress(String interfaceName) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null) {
					// A null interfaceName matches whichever interface is enumerated first.
					if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
				}
				byte[] mac = intf.getHardwareAddress();
				// The first matching interface decides the result, so one without a hardware
				// address ends the search with "".
				if (mac == null) return "";
				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++)
					buf.append(String.format("%02X:", mac[idx]));
				if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		}
		catch (Exception ex) { } // 예외는 무시한다
		return "";
	}

	public static void showErrorToast(Context ctx, BaseResult res) {
		// Toasts appear only in debug mode; otherwise nothing is shown.
		if (LogUtil.isDebug()) {
			String msg = "";
			// A positive resultOpen shows the server's message; otherwise only the code with a
			// fixed contact message.
			if (res.getResultOpen() > 0) {
				msg = "[" + res.getResultCode() + "] " + res.getResultMesg();
			}
			else {
				msg = "[" + res.getResultCode() + "] 궁금한 사항이 있으면 dev@vendor.example로 문의바랍니다.";
			}
			Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * dp to pixels 변환
	 * @param dp
	 */
	public static int dpToPx(float dp) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// densityDpi/160 is pixels per dp, so at 480 dpi 10 dp gives 30 px; system resources are
		// used so no context is needed.
		float px = dp * (metrics.densityDpi / 160f);
		return Math.round(px);
	}

	public void destroy() {
		// Clearing the static fields lets the activity and WebView be released; a late integrity
		// reply then finds a null WebView and is dropped.
		Utils.context = null;
		Utils.mWebView = null;
	}

}
