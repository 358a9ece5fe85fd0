/*
 * Process-wide singleton that builds requests to the push backend and runs them off the main
 * thread. Each public method first checks what it needs, such as a saved acid or a non-empty id.
 * If a check fails, it calls the callback at once, on the caller's thread, with null. Otherwise it
 * builds a GET or POST and hands it to NetworkRequestTask, which parses the reply body as JSON in
 * the background and passes the result, or null on any failure, to the callback on the main
 * thread. FileDownloadingTask streams files to disk separately and reports each item from its
 * background thread. The acid comes from shared preferences and is cached in the instance.
 */
package com.evdeto.general.network;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evdeto.general.AcApplication;
import com.evdeto.general.FileManager;
import com.evdeto.general.Logger;
import com.evdeto.general.preferences.SharedPreferencesHelper;
import com.evdeto.general.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
	
	public static final String TAG = NetworkManager.class.getSimpleName();
	
	/**
	 * Key in the saved features JSON; a value of 1 allows location tracking.
	 */
	private static final String LOCATION_SERVICE_KEY = "+Locations";
	
	private String acidCached = null;
	
	/**
	 * Re-reads preferences for as long as the cached value is empty, so an acid saved later is
	 * still picked up. Once a non-empty value is found, it is kept for the life of the instance.
	 */
	private String getAcid() {
		if (TextUtils.isEmpty(acidCached)) {
			acidCached = SharedPreferencesHelper.getSavedAcid(AcApplication.GetApplicationContext());
		}
		
		return acidCached;
	}
	
	/**
	 * Defaults to allowed when no features are saved, when the key is absent, or when its value
	 * can't be read as an int. Only a present key with a value other than 1 disables tracking; for
	 * example, {"+Locations":0} gives false.
	 */
	private boolean isLocationUpdateAllowed() {
		boolean response = true;
		JSONObject featuresJson = SharedPreferencesHelper.getSavedFeaturesList(AcApplication.GetApplicationContext());
		if (featuresJson != null && featuresJson.has(LOCATION_SERVICE_KEY)) {
			try {
				response = featuresJson.getInt(LOCATION_SERVICE_KEY) == 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return response;
	}
	
	public static interface INetworkCallback {
		public void onResult(JSONObject response);
	}
	
	public static interface IRichMessageCallback {
		public void onResult(MessageDownloadResult result);
	}
	
	private static class NetworkConstants {
		/**
		 * The base can be replaced through the push.backend.url system property. The endpoint
		 * paths below are appended to it directly, so it must not end with a slash.
		 */
		public static final String BASE_URL = System.getProperty("push.backend.url", "https://push-backend.example/ajax");
		public static final String UPDATE_MESSAGES = "/GetMissedMsgByAcId";
		public static final String GET_RICH_NOTIFICATION = "/GetRichMsgByAcId";
		public static final String DELIVERED = "/Delivered";
		public static final String CONFIRM_DELETING = "/confirmDeleting";
		public static final String TRACK_EVENT_CLICK = "/Clicked";
		public static final String TRACK_LOCATION_UPDATED = "/addLocation/";
		public static final String LOCATION_DISABLED = "/LocationDisabled";
	}
	/**
	 * Volatile so that the double-checked locking in Instance never hands another thread a partly
	 * built object.
	 */
	private static volatile NetworkManager instance = null;
    
    public static NetworkManager Instance() {
        if (instance == null) {
            synchronized (NetworkManager.class) {
                if (instance == null) {
                    instance = new NetworkManager();
                }
            }
        }
     
        return instance;
    }
      
	/**
	 * With no acid, the callback runs synchronously with null before any request is made.
	 */
	public void getNotificationsFromServer(final INetworkCallback callback) {
		if (TextUtils.isEmpty(getAcid())){
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			String requestUrl = String.format("%s%s?acid=%s", NetworkConstants.BASE_URL, NetworkConstants.UPDATE_MESSAGES, getAcid());
			HttpGet request = new HttpGet(requestUrl);
			
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(request);
		}
	}
	
	/**
	 * The reply is turned into a MessageDownloadResult. A missing id or acid, a failed request or
	 * a parse error all give the callback null.
	 */
	public void downloadRichMessageContent(String messageId, final IRichMessageCallback callback) {
		if (!TextUtils.isEmpty(messageId) && !TextUtils.isEmpty(getAcid())) {
			String urlString = String.format("%s%s?acid=%s&msg_id=%s", NetworkConstants.BASE_URL, NetworkConstants.GET_RICH_NOTIFICATION, getAcid(), messageId);
			HttpGet request = new HttpGet(urlString);
			NetworkRequestTask task = new NetworkRequestTask(new INetworkCallback() {
				
				@Override
				public void onResult(JSONObject result) {
					MessageDownloadResult response = null;
					try {
						// a failed request delivers a null result
						if (result != null) {
							response = new MessageDownloadResult(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onResult(response);
					}
				}
			});
			task.execute(request);
		} else if (callback != null){
			callback.onResult(null);
		}
	}
	
	public void markMessageAsDelivered(String messageId, INetworkCallback callback) {
		if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(getAcid())) {
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			// Unix time in seconds, not milliseconds.
			long timeStamp = (System.currentTimeMillis() / 1000);
			// The offset is URL-encoded because a raw "+0200" in a query string would have its "+"
			// decoded as a space.
			String requestUrl = String.format("%s%s?acid=%s&msg_id=%s&time=%d&timezone=%s", NetworkConstants.BASE_URL, NetworkConstants.DELIVERED, getAcid(), messageId, timeStamp, Uri.encode(getTimezoneOffset()));
			HttpGet httpGet = new HttpGet(requestUrl);
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(httpGet);
		}
	}
	
	/**
	 * The ids are sent as repeated deletedId[] form fields in a POST body, and the acid is checked
	 * but not sent. For example, ids 4 and 7 give the body deletedId%5B%5D=4&deletedId%5B%5D=7.
	 */
	public void confirmMessageDeleting(String[] deleteIdsArray, INetworkCallback callback) {
		if (deleteIdsArray.length == 0 || TextUtils.isEmpty(getAcid())) {
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			String requestUrl = String.format("%s%s", NetworkConstants.BASE_URL, NetworkConstants.CONFIRM_DELETING);
			HttpPost httpRequest = new HttpPost(requestUrl);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (int i=0; i<deleteIdsArray.length; i++) {
				nameValuePairs.add(new BasicNameValuePair("deletedId[]", deleteIdsArray[i]));
			}
			
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(httpRequest);
		}
	}
	
	public void sendMessageClickEvent(String messageId, INetworkCallback callback) {
		if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(getAcid())) {
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			String requestUrl = String.format("%s%s?acid=%s&msg_id=%s", NetworkConstants.BASE_URL, NetworkConstants.TRACK_EVENT_CLICK, getAcid(), messageId);
			HttpGet httpGet = new HttpGet(requestUrl);
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(httpGet);
		}
	}
	
	public void trackLocationUpdate(Location location, INetworkCallback callback) {
		// Requires both a saved acid and the location feature flag, even though the request itself
		// carries the device id.
		if (TextUtils.isEmpty(getAcid()) || !isLocationUpdateAllowed()) {
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			// Locale.US keeps the decimal point on every device; the request is keyed by device id
			// rather than acid.
			String requestUrl = String.format(Locale.US, "%s%s?device_id=%s&longitude=%f&latitude=%f&timestamp=%d&timezone=%s&platform=%s", 
					NetworkConstants.BASE_URL, NetworkConstants.TRACK_LOCATION_UPDATED,
					Util.getDeviceId(), location.getLongitude(), location.getLatitude(), System.currentTimeMillis()/1000, Uri.encode(getTimezoneOffset()), "Android");
			HttpGet httpGet = new HttpGet(requestUrl);
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(httpGet);
		}
	}
	
	public void trackLocationDisabled(INetworkCallback callback) {
		if (TextUtils.isEmpty(getAcid())) {
			if (callback != null) {
				callback.onResult(null);
			}
		} else {
			String urlLocationDisabled = String.format("%s%s?acid=%s", NetworkConstants.BASE_URL, NetworkConstants.LOCATION_DISABLED, getAcid());
			HttpGet httpLocationGet = new HttpGet(urlLocationDisabled);
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(httpLocationGet);
		}
	}
	
	/**
	 * Generic entry point used by the media plugin. For a null request nothing runs and the
	 * callback is not called at all.
	 */
	public void sendNetworkRequest(HttpRequestBase requestBase, INetworkCallback callback) {
		if (requestBase != null) {
			NetworkRequestTask task = new NetworkRequestTask(callback);
			task.execute(requestBase);
		}
	}
	
	
	/**
	 * Each task runs exactly one request: doInBackground runs on a worker thread, and
	 * onPostExecute delivers the result on the main thread.
	 */
	private static class NetworkRequestTask extends AsyncTask<HttpRequestBase, Void, JSONObject> {
		
		public INetworkCallback callback;
		
		public NetworkRequestTask(INetworkCallback callback) {
			this.callback = callback;
		}
		
		@Override
		protected JSONObject doInBackground(HttpRequestBase... params) {
			// A new client is created for every request, so no connections or cookies carry over
			// between calls.
			HttpClient httpClient = new DefaultHttpClient();
		    HttpRequestBase request = params[0];
		    JSONObject result = null;
		    Logger.d(TAG, request.toString());
		    try {
		            HttpResponse response = httpClient.execute(request);
		            // The body must be a JSON object. A JSON array or a non-JSON body throws
		            // JSONException and ends as a null result, as does any HTTP status whose body
		            // happens to parse.
		            result = new JSONObject(EntityUtils.toString(response.getEntity()));
		            Logger.d(TAG, response.toString());
		    } catch (ClientProtocolException e) {
		            e.printStackTrace();
		    } catch (IOException e) {
		            e.printStackTrace();
		    } catch (JSONException e) {
		            e.printStackTrace();
		    }
		    // Null for protocol, IO and parse failures alike, so callers can't tell which kind of
		    // failure happened.
		    return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
	    	if (callback != null) {
	    		callback.onResult(result);
	    	}
	    }
			
	}
	
	/**
	 * All three methods are called on the download task's background thread, not the main thread.
	 */
	public static interface IFileDownloadInterface {
		public void onDownloadedAndSaved(IDownloadable downloadableItem, boolean isSuccess);
		public void onBunchDownloadComplete();
		public String getSaveLocation(IDownloadable item);
	}
	
	/**
	 * Items are downloaded one after another in a single background thread. onDownloadedAndSaved
	 * runs after each item, and onBunchDownloadComplete runs once after the last.
	 */
	public static class FileDownloadingTask extends AsyncTask<List<IDownloadable>, Void, Void> {

		private IFileDownloadInterface listener;
		
		public FileDownloadingTask(IFileDownloadInterface listener) {
			this.listener = listener;
		}
		
		@Override
		protected Void doInBackground(List<IDownloadable>... params) {
			List<IDownloadable> filesToDownload = params[0];
			
			for (IDownloadable item : filesToDownload) {
				boolean result = false;
				String destinationPath = listener.getSaveLocation(item);
				// An existing file counts as success; a failed download deletes its partial file.
				if (FileManager.isFileExist(destinationPath)) {
					result = true;
				} else {
					result = downloadFileAndSave(item.getRemotePath(), destinationPath);
				}
				
				if (result) {
					// The local path is set before the listener is told, so the listener sees the
					// new path on success.
					item.setLocalPath(destinationPath);
				}
				listener.onDownloadedAndSaved(item, result);
			}
			listener.onBunchDownloadComplete();
			return null;
		}

		/**
		 * Returns true unless an exception is thrown, in which case the partly written file is
		 * deleted. The body is read through url.openStream, which opens its own connection
		 * alongside the one from openConnection.
		 */
		private boolean downloadFileAndSave(String sourceUrl,
				String destinationPath) {
			boolean result = true;
			try {
				URL url = new URL(sourceUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				
				File file = FileManager.getFileForPath(destinationPath);
				FileOutputStream fos = new FileOutputStream(file);
				// Reads through an 8192-byte buffer and writes in 1024-byte chunks until read
				// returns -1.
				InputStream is = new BufferedInputStream(url.openStream(), 8192);
				
				byte [] buffer = new byte[1024];
				int count;
				while((count = is.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
				}
				
				fos.flush();
				fos.close();
				is.close();
				connection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				FileManager.deleteFileAtPath(destinationPath);
				result = false;
			}
			
			return result;
		}
	}
	
	//////////////////////// SUPPORT METHODS /////////////////////////
	
	private String getTimezoneOffset() {
		// The GMT zone on the Calendar has no effect, because getTime yields an instant.
		// SimpleDateFormat uses the device's default zone, so "Z" gives the current local offset,
		// for example "+0200", including daylight saving.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
		Date currentLocalTime = c.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("Z");
		return formatter.format(currentLocalTime);
	}
}
