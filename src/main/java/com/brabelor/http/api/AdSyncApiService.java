/*
 * Declares the Retrofit endpoints this SDK calls on its server: checks, ad and banner lists,
 * points, packages, keys and integrity tokens, plus reports of installs, app starts and completed
 * actions. Each method returns a Call that does nothing until the caller executes or enqueues it.
 * All but the last two send form-encoded POST bodies. Paths are relative to the base URL the
 * Retrofit instance was built with.
 */
package com.brabelor.http.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AdSyncApiService {
	
	String PARTNER_ID_ENC = "pn";
	String CUSTOMER_ID = "ci";
	String ADVER_ID = "adid";
	String DEVICE_KEY = "d_key";
	String OS_TYPE = "os_type";
	String OS_VER = "os_ver";
	String KERNEL_VER = "kernel";
	String SDK_VER = "sdk_ver";
	String AUTH_KEY = "key";
	String CARRIER = "carrier";
	String DEVICE_MODEL = "device_name";
	String STORE_ID = "appstore_id";
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/get_checking.php")
	Call<ResGetCheck> getCheck(@Field(PARTNER_ID_ENC) String partnerIdEnc, @Field(AUTH_KEY) String authKeyEnc,
							   @Field(CUSTOMER_ID) String customerId, @Field(SDK_VER) String sdkVer,
							   @Field("age") int age, @Field("gender") String gender);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/get_ads.php")
	Call<ResAdList> getAdList(@Field("partner_id") String partnerId, @Field("uid_num") String uidNum, @Field("pub_idx") String pubIdx);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/set_cpi_done.php")
	Call<BaseResult> setCpi(@Field("ad_no") String adNo, @Field("uid_num") String uidNum,
							@Field("partner_id") String partnerIdEnc, @Field("device_id") String authTokenEnc,
							@Field("advertising_id") String adid);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/get_packages.php")
	Call<ResGetPackages> getPackages(@Field("uid_num") String uidNum, @Field("adid") String adid, @Field("target") String target);
	
	/**
	 * The whole package list travels as one string in the result field, tagged with the int the
	 * caller passes as totalPackagesSeq.
	 */
	@FormUrlEncoded
	@POST("api_sdk/ver2/set_packages.php")
	Call<BaseResult> setPackages(@Field("packages_num") int totalPackagesSeq, @Field("uid_num") String uidNum,
								 @Field("adid") String adid, @Field("result") String packages);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/get_ad_vungle.php")
	Call<ResGetVungle> getVungle(@Field("partner_id") String partnerIdEnc, @Field("uid_num") String uidNum,
								 @Field("d_key") String deviceKeyEnc, @Field("adid") String adidEnc);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/set_ad_vungle.php")
	Call<BaseResult> setVungle(@Field("partner_id") String partnerIdEnc, @Field("uid_num") String uidNum,
							   @Field("ad_no") int adNo, @Field("point_no") int pointNo);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/get_point.php")
	Call<ResGetPoint> getPoint(@Field("partner_id") String partnerIdEnc, @Field("uid_num") String uidNum, @Field("cust_id") String customerId);
	
	@FormUrlEncoded
	@POST("api_sdk/ver2/set_point.php")
	Call<ResSetPoint> setPoint(@Field("partner_id") String partnerIdEnc, @Field("uid_num") String uidNum,
							   @Field("cust_id") String customerId, @Field("description") String adid);
	
	/**
	 * appStarted and actionCompleted sit under api_adv rather than api_sdk. Both send the
	 * advertising id under the ADVER_ID key, next to the ad and group numbers.
	 */
	@FormUrlEncoded
	@POST("api_adv/ver2/app_started.php")
	Call<ResAppStarted> appStarted(@Field("ad_no") int adNo, @Field(ADVER_ID) String adid, @Field("device_id") String authTokenEnc, @Field("g_no") int groupNo);
	
	@FormUrlEncoded
	@POST("api_adv/ver2/app_action_completed.php")
	Call<ResActionCompleted> actionCompleted(@Field("ad_no") int adNo, @Field(ADVER_ID) String adid,
									@Field("device_id") String authTokenEnc, @Field("g_no") int groupNo,
									@Field("title") String title);
	
	@GET("api_sdk/ver2/get_key.php")
	Call<ResKeys> getKeys(@Query("partner_id") String partnerIdEnc);
	
	@GET("api_sdk/ver2/get_integrity_token.php")
	Call<ResGetIntegrityToken> getIntegrityToken(@Query("package_name") String packageName,
												 @Query("jwe") String jwe,
												 @Query("uid") String uid);
}
