/*
 * Uploads a local file to the server's attachment endpoint on a background thread as a multipart
 * POST carrying a security token and the file, then reports the outcome to the WebAppInterface
 * callback. doInBackground delegates to performUpload, which picks the URL, sends the request,
 * maps the HTTP status and the parsed JSON reply onto the errorCode, fileId and fileName fields,
 * and passes them to notifyFileResult. Those fields and the uploaded flag are instance state
 * filled in during the upload and read when the result is reported. A crash stacktrace file is
 * deleted only after a reply whose error code is zero.
 */
package com.garlarex.location.mwmapplib.service.file;

import android.content.Context;
import android.os.AsyncTask;

import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.cdp.CDPRequestFactory;
import com.garlarex.location.mwmapplib.cdp.CdpHttpClient;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Class to handle upload files to the App server. It extends AsyncTask as it is invoked in a worker/background thread. Gets the file path and
 * the callback object that is notified of the upload result.
 * 
 */

public class AttachmentUploadTask extends AsyncTask<Void, Integer, String> {

	private String filePath;
	private String attachmentKey;
	private WebAppInterface callback;
	/**
	 * Reported to the callback as the error code when a failure is treated as retryable, which is
	 * an HTTP 503 or an IOException with no network connection.
	 */
	private final static Long RETRY_DELAY_MS = 10000L;
	private Context context;
	/**
	 * Starts at 404 and is reported unchanged when no parsable reply arrives and the failure is
	 * not retryable; a parsed reply overwrites it with the server's own code.
	 */
	private Long errorCode = 404L;
	/**
	 * Zero means no server file id yet; on a retryable failure zero is replaced by the current
	 * time.
	 */
	private Long fileId = 0L;
	private String fileName = null;
	private static final String LOG_TAG = "UploadFileToServer ";
	/**
	 * Set true only when the server replies with error code 0, and it gates deletion of the crash
	 * stacktrace file.
	 */
	private boolean uploaded = false;

	public AttachmentUploadTask(String filePath,String attachmentKey,WebAppInterface callback,Context context) {
		this.filePath = filePath;
		this.attachmentKey = attachmentKey;
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... args) {
		String serverResponse = null;
		try {
			serverResponse = performUpload();
		} catch (JSONException e) {
			Logger.error("{} Error generating json query string for CDP Attachment request. Cause {} ",LOG_TAG,e.getMessage());
			// Failures that escape performUpload are reported with a null file path and whatever
			// errorCode, fileId and fileName hold at that point.
			callback.notifyFileResult(null,errorCode,fileId,attachmentKey,fileName);
		}catch (EncryptionException enxEx) {
			Logger.error("App is not able to get valid security token for CDP Attachment request.");
			callback.notifyFileResult(null,errorCode,fileId,attachmentKey,fileName);
			// The exception's simple class name is returned so that onPostExecute logs it as the
			// response.
			serverResponse =EncryptionException.class.getSimpleName();
		}
		
		return serverResponse;
	}

	@SuppressWarnings("deprecation")
	private String performUpload() throws JSONException, EncryptionException {
		String serverResponse = null;
		HttpResponse response;
		HttpEntity responseEntity;
		
		CdpHttpClient httpClient = new CdpHttpClient(context); 
		String url = AppPreferences.getInstance().getErtUrl();
		HttpPost httppost = null;
		// A non-null attachment key selects the attachment endpoint; a null key selects the app
		// log upload endpoint.
		if(attachmentKey != null){
			httppost = new HttpPost(url+"/attachment");
		}else // without an attachment key the app log upload url is used
		{
			httppost = new HttpPost(url+"/attachment/applogupload");
		}
		boolean shouldRetry = false;
		try {
			
			// The listener ignores the progress it receives.
			ProgressMultipartEntity multipartEntitylity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
				@Override
				public void onProgress(long progress) {
				}
			});
			
			// With a null path nothing is sent, and the callback still gets errorCode 404 and a
			// null path at the end.
			if(filePath !=null){
				// The token is fetched before any part is added; an EncryptionException here is
				// caught by the Throwable handler below, not by doInBackground.
				String token = CDPRequestFactory.getSecurityToken(context);
				File attachedFile = new File(filePath);
				multipartEntitylity.addPart("authenticationinfo",new StringBody(token));
				multipartEntitylity.addPart("data", new FileBody(attachedFile));  

				Logger.debug("{} Sending CDP Attachment request to URL: {}",LOG_TAG,url);

				// Set the multipartEntity content to http request final
				httppost.setEntity(multipartEntitylity);
				
				// Make server call
				response = httpClient.execute(httppost);
				responseEntity = response.getEntity();
				final int httpStatusCode = response.getStatusLine().getStatusCode();
				
				if (httpStatusCode == HttpStatus.SC_OK) {
					// Server response
					serverResponse = EntityUtils.toString(responseEntity);
					Logger.debug("{} CDP Attachment reponse: {} ",LOG_TAG,serverResponse);
					// Example: a body {"errorcode":0,"data":[{"fileid":42,"filename":"log.txt"}]}
					// gives errorCode 0, fileId 42, fileName "log.txt" and uploaded true.
					Map<String,String> responseMap = parseResponse(serverResponse);
					if(responseMap !=null){
						errorCode= Long.valueOf(responseMap.get("errorcode"));
						fileId= Long.valueOf(responseMap.get("fileid"));
						fileName = responseMap.get("filename");
						uploaded = errorCode == 0;
					}else {
						// reached here as invalid response is received from CDP
						// so considering it as 404 error
						serverResponse="Error occurred! Http Status Code: "+httpStatusCode;
					}
				}else if(httpStatusCode == HttpStatus.SC_SERVICE_UNAVAILABLE){//503
					// 503 is the only status treated as retryable, and errorCode then carries the
					// 10000 ms delay value instead of a server code.
					shouldRetry =true;
					errorCode = RETRY_DELAY_MS;
					serverResponse="Error occurred! CDP is not reachable. Http Status Code: 503";
				}else {
					serverResponse="Error occurred! Http Status Code: "+httpStatusCode;
				}
			}else{
				serverResponse="Invalid file path";
			}
		} catch (ClientProtocolException e) {
			serverResponse=e.getMessage();
			Logger.error("{}  ClientProtocolException occured while uploading file on the server. Cause: {} ",LOG_TAG,serverResponse);
		} catch (IOException e) {
			serverResponse=e.getMessage();
			Logger.error("{}  IOException occured while uploading file on the server. Cause: {} ",LOG_TAG,serverResponse);
			// An IO failure counts as retryable only when there is no network connection; with a
			// connection errorCode keeps its earlier value.
			if (!AppHelper.checkInternetConnection(context)) { 
				// set only if internet is not available
				shouldRetry =true;
				errorCode = RETRY_DELAY_MS; 
			} 
		} catch (Throwable e) {
			serverResponse=e.getMessage();
			Logger.error("{} Exception occured while uploading file on the server. Cause: {} ",LOG_TAG,serverResponse);
		}
		
		// On a retryable failure, make sure a file name and file id are reported
		if(shouldRetry){
			if(fileName==null){
				// The file name is taken from the local path when the server gave none.
				fileName = AppHelper.getFileNameOf(filePath);
			}
			if(fileId==0){
				// The current time in milliseconds becomes the file id so the callback receives a
				// non-zero id.
				fileId = System.currentTimeMillis();
			}
		}
		
		Logger.debug("Attachment reponse from sever :{}", serverResponse);
		// Runs on the background thread with the values gathered above; after it, the crash
		// stacktrace file is removed if the upload succeeded.
		callback.notifyFileResult(filePath,errorCode,fileId,attachmentKey,fileName);
		
		//Only delete when file successfully upload on the server
		if(filePath!=null && filePath.contains("MWMUnCaughtException.stacktrace") && uploaded)
		 new File(filePath).delete();
		
		return serverResponse;
	}
	
	/**
	 * This function is used for parsing response returned by CDP
	 * for a file upload request
	 */
	private Map<String, String> parseResponse(final String result) throws JSONException {
		Map<String,String> responseMap = null ;
		if(result!=null){
			JSONObject response = new JSONObject(result);
			responseMap = new HashMap<String,String>();
			responseMap.put("errorcode", String.valueOf(response.getLong("errorcode")));
			long fileId = 0;
			String fileName =null;
			// getJSONArray throws if "data" is absent; the loop keeps only the last entry's id and
			// name, and an empty array leaves fileId 0 and fileName null.
			JSONArray data = response.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject c = data.getJSONObject(i);
				fileId = c.getLong("fileid");
				fileName = c.getString("filename");
			}
			responseMap.put("fileid", String.valueOf(fileId));
			responseMap.put("filename",fileName);
		}else{
			Logger.debug(LOG_TAG,"Received null response");
		}
		return responseMap;
	}

	@Override
	protected void onProgressUpdate(Integer... args) {
	}

	/**
	 * update result
	 */
	@Override
	protected void onPostExecute(final String response) {
		Logger.debug(LOG_TAG, "Response from server: " + response);

		super.onPostExecute(response);
	}
}
