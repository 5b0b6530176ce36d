/*
 * Handles broadcasts that carry a package URI by reading the package name from the intent data and
 * loading a stored list of package names from the "PackageList" preferences; if the name is in
 * that list, the context and its PackageManager are kept in fields.
 */
package com.brabelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.brabelor.lib.LogUtil;

import java.util.ArrayList;

public class IntentReceiver extends BroadcastReceiver {
	PackageManager mPm;
	Context mContext;
	String packageName;
	SharedPreferences prefs;
	ArrayList<String> packageList = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		LogUtil.d("IntentReceiver>> PACKAGE_OBSERVER_Intent action = " + intent.getAction());
		LogUtil.d("IntentReceiver>> PACKAGE_OBSERVER_Intent data = " + intent.getData());
		Uri data = intent.getData();
		if(data != null) {
			LogUtil.d("IntentReceiver>> Uri: "+data.toString());
		} else {
			// Without a data URI there is no package name, so no state is touched.
			return;
		}
		// For a URI such as "package:com.example.app", this yields "com.example.app".
		packageName = data.getSchemeSpecificPart();
		LogUtil.d("IntentReceiver>> packageName: "+packageName);
	    
		prefs = context.getSharedPreferences("PackageList", Context.MODE_PRIVATE);
		// Entries are stored as "PN_0" to "PN_(size-1)". If "PL_size" is missing, the size is 0
		// and nothing is added.
		int size = prefs.getInt("PL_size", 0);
		for (int i=0; i<size; i++) {			
			packageList.add(prefs.getString("PN_"+i,null));
		}
		LogUtil.d("IntentReceiver>> PackageList: "+packageList.toString());
		
		if(packageList.contains(packageName)) {
			mContext = context;
			mPm = mContext.getPackageManager();
		}			
	}
}
