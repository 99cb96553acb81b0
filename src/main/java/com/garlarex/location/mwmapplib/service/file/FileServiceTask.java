package com.garlarex.location.mwmapplib.service.file;

import android.content.Context;
import android.os.AsyncTask;

import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.cdp.CDPRequestFactory;
import com.garlarex.location.mwmapplib.cdp.CdpHttpClient;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.file.model.FileDownloadInfo;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads or deletes one attachment. The WebAppInterface callbacks are made from doInBackground,
 * so they run on the worker thread, not the UI thread.
 */
public class FileServiceTask extends AsyncTask<Void, Void, String> {

	private WebAppInterface callback;
	// The request object.
	private FileDownloadInfo request;
	// The token on which request is ongoing.
	private String token;
	// The context.
	private Context context;

	// The tag
	private static final String TAG = "FileServiceUtil";

	// The authHeader.
	private static final String HEADER_AUTH = "authenticationinfo";

	// The Json Content type.
	private static final String JSON_CONTENT_TYPE = "application/json";

	// The default file in case if image is not available.
	private static final String DEFAULT_FILE = "default_file";

	public FileServiceTask(WebAppInterface callback, FileDownloadInfo request,
			String token, Context context) {
		this.request = request;
		this.token = token;
		this.context = context;
		this.callback = callback;
	}

	// Method to download file.
	private void downloadFile() {

		boolean response;
		// Will store all the images at a central place.
		File externalFilesDir = new File(Logger.getLogDirectory()
				+ File.separator + "Images");

		if (!externalFilesDir.exists()) {
			// mkdir creates only the last directory, so the log directory must already exist. Its
			// result is not checked.
			externalFilesDir.mkdir();
		}

		// Creating the absolute path for the file.
		String filePath = new File(externalFilesDir, request.getFileName()).toString();

		response = processRequest(request, externalFilesDir, context);
		// On success the callback gets the path built from fileName. On failure it gets a null
		// path and a copy of the request renamed to DEFAULT_FILE, keeping fileId and file size.
		if (response) {
			callback.notifyImageDownloaded(filePath, request);
		} else {
			// replace the file payload to default file.
			FileDownloadInfo sendrequest = new FileDownloadInfo(DEFAULT_FILE,
					request.getFileId(), request.getFileSize(), "downloadrequest");
			callback.notifyImageDownloaded(null, sendrequest);
		}

	}

	private boolean processRequest(FileDownloadInfo request, File file,
			Context context) {
		boolean response = false;
		Logger.info("{} Inside callForDownloadFile ", TAG);
		// Download and delete use the same endpoint; only the HTTP method differs.
		String url = AppPreferences.getInstance().getErtUrl() + "/attachment";
		String requestToServer = null;

		try {
			requestToServer = CDPRequestFactory.buildFileDownloadRequest(
					context, request);
		} catch (EncryptionException e) {
			Logger.error("{} Security token is not valid. Cause: {} ", TAG,
					e.getMessage());
		}

		// If the request cannot be built the result is false, and a delete gets a failed status
		// callback.
		if (requestToServer != null) {
			if (request.getRequestType().equals("downloadrequest")) {
				response = downloadToFile(url, request.getFileName(), file,
						requestToServer, context);
			} else if (request.getRequestType().equals("deleterequest")) {
				response = deleteRemoteFile(url, request.getFileId(), requestToServer,
						context);
				// The status callback fires whether the delete succeeded or failed. The token is
				// only carried back here.
				callback.notifyImageStatus(response, token, request.getFileName());
			}
		} else if (request.getRequestType().equals("deleterequest")) {
			callback.notifyImageStatus(false, token, request.getFileName());
		}
		return response;
	}

	// Method to check for filedelete response.
	private boolean parseDeleteResponse(InputStream stream) {

		// Reads the whole body as one JSON object and succeeds only when errorcode is 0. A missing
		// errorcode, malformed JSON or a read error all yield false.
		boolean bResult = false;
		BufferedReader br = null;
		StringBuilder sb;

		try {
			br = new BufferedReader(new InputStreamReader(stream));
			sb = new StringBuilder();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			final String lResponse = sb.toString();
			JSONObject jo = new JSONObject(lResponse);
			final int lErrorCode = jo.getInt("errorcode");

			if (lErrorCode == 0) {
				bResult = true;
				Logger.info("{} Deleted the file on the server.", TAG);
			} else {
				Logger.error("{} Unable to delete the file on the server. Cause: {} ",
						TAG, jo.getString("errormessage"));
			}

		} catch (JSONException e) {
			Logger.error("{} Error parsing file delete response from server. Cause: {}",
					TAG, e.getMessage());
		} catch (IOException e) {
			Logger.error("{} Error in reading file response from server. Cause: {}",
					TAG, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Logger.error("{} Error in closing bufferedreader. Cause: {}", TAG,
							e.getMessage());
				}
			}
		}
		return bResult;
	}

	// Method to delete the file on remote server.
	private boolean deleteRemoteFile(String url, long deleteFileId,
			String accessToken, Context context) {
		boolean bResult = false;
		HttpResponse response = null;
		HttpDelete deleteRequest;
		Logger.info("{} Sending delete file request", TAG);

		CdpHttpClient client = new CdpHttpClient(context);
		// When offline, nothing is sent and the result is false.
		if (AppHelper.checkInternetConnection(context)) {
			try {

				deleteRequest = new HttpDelete(url);
				// The request string built by CDPRequestFactory is sent as the authenticationinfo
				// header value.
				deleteRequest.addHeader(HEADER_AUTH, accessToken);
				response = client.execute(deleteRequest);
				HttpEntity resEntity = response.getEntity();

				// if the response code is not HTTP_OK, we won't parse it.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					bResult = parseDeleteResponse(resEntity.getContent());
				}

			} catch (IOException e) {
				Logger.error("{} Error occured while deleting file. Cause: {} ", TAG,
						e.getMessage());
			}
		} else {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
		}

		return bResult;
	}

	// Method to download the file to device.
	private boolean downloadToFile(String url, String fileName,
			File externalFilesDir, String authHeader, Context context) {
		boolean bResult = false;
		InputStream input = null;
		FileOutputStream fileOutput = null;
		HttpResponse response = null;

		Logger.info("{} Sending get FileDownload request", TAG);
		CdpHttpClient client = new CdpHttpClient(context);

		if (AppHelper.checkInternetConnection(context)) {

			try {
				// Here we are creating a file on device and downloaded content
				// from server will save in this file.
				File file = new File(externalFilesDir, fileName);
				// This is checked before any network call. A file name such as "../x" therefore
				// causes neither a request nor a write outside Images.
				if (!isInsideDirectory(externalFilesDir, file)) {
					throw new IOException("File name resolves outside the images directory: "
							+ fileName);
				}
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader(HEADER_AUTH, authHeader);
				response = client.execute(httpGet);
				HttpEntity resEntity = response.getEntity();

				// if the response code is not HTTP_OK, we won't parse it.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// A JSON body is read as a status message instead of file content; a body
					// without a content type is the file.
					if (resEntity.getContentType() == null || !resEntity.getContentType().toString()
							.contains(JSON_CONTENT_TYPE)) {
						input = resEntity.getContent();

						// FileOutputStream truncates an existing file of the same name, so a
						// repeated download replaces it.
						fileOutput = new FileOutputStream(file);
						byte data[] = new byte[1024];
						int count = 0;
						while ((count = input.read(data)) != -1) {
							// writing data to file
							fileOutput.write(data, 0, count);
						}

						bResult = true;
					} else {
						// A JSON reply goes through the delete-response parser for its log only: no
						// file was written, so the download failed.
						parseDeleteResponse(resEntity.getContent());
					}
				}

			} catch (IOException e) {
				Logger.error("{} Error occured while downloading file. Cause: {} ",
						TAG, e.getMessage());
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						Logger.error("{} Error occured while closing outputstream. Cause: {} ",
								TAG, e.getMessage());
					}
				}
				if (fileOutput != null) {
					try {
						fileOutput.flush();
						fileOutput.close();
					} catch (IOException e) {
						Logger.error("{} Error occured while closing outputstream. Cause: {} ",
								TAG, e.getMessage());
					}
				}
			}
			if (bResult) {
				Logger.info("{} File {} downloaded successfully.", TAG, fileName);
			}

		} else {
			Logger.error("Error unable to send request to server. getConnectionInfo : Data network not available.");
		}

		return bResult;
	}

	// Checks that the file resolves to a location inside the given directory.
	private static boolean isInsideDirectory(File directory, File file)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links before the comparison.
		String basePath = directory.getCanonicalPath();
		// The trailing separator stops a sibling with the same prefix from passing. With base
		// /d/Images/, the path /d/Images2/a is rejected.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Unknown request types are only logged. The return value is always null, and onResult does
	 * not use it.
	 */
	protected String runRequest(Void... params) {
		Logger.info("{} Inside doInBackground method", TAG);
		if (request.getRequestType().equals("downloadrequest")) {
			downloadFile();
		} else if (request.getRequestType().equals("deleterequest")) {
			// A delete needs no local directory, so null is passed in its place.
			processRequest(request, null, context);
		} else {
			Logger.error("{} Invalid server request type.", TAG);
		}

		return null;
	}

	protected void onResult(String result) {
		Logger.info("{} Inside onPostExecute method", TAG);
	}

	@Override
	protected String doInBackground(Void... params) {
		return runRequest(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

	@Override
	protected void onPreExecute() {
		Logger.info("{} Inside onPreExecute method", TAG);
		super.onPreExecute();
	}

}
