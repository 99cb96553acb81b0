/*
 * Builds a version-specific key by asking the package manager for the package info of the
 * context's own package. It then joins the fixed prefix to that package's version code.
 */
package com.garlarex.location.mwmapplib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EulaKeyProvider {
	private static String TAG = "MRMPkgInfo";
	private static String EULA_KEY_PREFIX = "eula_";
	private String eulaKey;
	private Context context;

	public EulaKeyProvider(Context c){
		context = c;
	}
	

	private PackageInfo getPackageInfo2(){
		PackageInfo pi = null;
		try
		{
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Error obtaining package manager. Cause:" +e.getMessage() );
		}
		return pi;
	}
	
	public String getEulaKey(){
		PackageInfo pi = this.getPackageInfo2();
		// Example: a versionCode of 7 gives "eula_7", so the key changes whenever the version code
		// changes.
		eulaKey = EULA_KEY_PREFIX + pi.versionCode;
		return eulaKey;
	}
}
