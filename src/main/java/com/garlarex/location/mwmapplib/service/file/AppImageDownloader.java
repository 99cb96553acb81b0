/*
 * Asks the server for an app image identified by owner, app name and version. start() builds a key
 * in the form owner-app-version and passes it to CdpMessenger. Send failures are only logged.
 */
package com.garlarex.location.mwmapplib.service.file;

import android.content.Context;

import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.task.AppException;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.util.Logger;

public class AppImageDownloader {
	
	private static final String TAG = "DownloadAppImageTask";
	final String ownerId, version,appName;
	private Context context;
	
	public AppImageDownloader(Context context,String owner,String version,String appName){
		this.context=context;
		this.version=version;
		this.ownerId=owner;
		this.appName=appName;
	}
	
	private boolean callForDownloadFile(Context context) { 
		Logger.info("{} Inside callForDownloadFile ", TAG);
		return downloadImage(buildKey(),context);
	}

	private boolean downloadImage(String key, Context context) {
		try {
			CdpMessenger.sendDownloadAppImageRequest(context, key);
		} catch (EncryptionException e) {
			Logger.error(
					"Invalid security token while downloading app images. "
							+ e.getMessage());
		} catch (AppException e) {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");

		}
		// Returns true even when sending failed, because both exceptions are caught and only
		// logged.
		return true;
	}

	/**
	 * Returns null if any of the three parts is null. For example, owner "o1", app "maps" and
	 * version "2" give "o1-maps-2".
	 */
	private String buildKey() {
		String key = null;
		if (ownerId != null && appName != null && version != null) {
			key = ownerId +"-"+appName+"-"+ version;
		}
		return key;
	}
	
	public void start(){
		callForDownloadFile(context);
	}

}
