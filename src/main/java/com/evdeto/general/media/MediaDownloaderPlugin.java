/*
 * Cordova plugin that answers three JavaScript actions: refreshing the media catalogue from a
 * given URL, and looking up a media file's path either by id or as the first file of a type. A
 * refresh runs execute, then initiateMediaUpdating, which sends a GET through NetworkManager; the
 * JSON reply's "data" object goes to saveMissedMediaFiles, and then the first video and first
 * audio file are downloaded if they have no local copy. Lookups return the local path when one is
 * set and the remote path otherwise. downloadingQueueList is shared between the main thread, which
 * starts downloads, and the download task's background thread, which ends them.
 */
package com.evdeto.general.media;

import android.text.TextUtils;

import com.evdeto.general.FileManager;
import com.evdeto.general.Logger;
import com.evdeto.general.db.DataManager;
import com.evdeto.general.db.MediaFile;
import com.evdeto.general.network.IDownloadable;
import com.evdeto.general.network.NetworkManager;
import com.evdeto.general.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaDownloaderPlugin extends CordovaPlugin {

	private static final String TAG = MediaDownloaderPlugin.class.getSimpleName();
	
	/**
	 * Remote paths with a download in flight; a path is added before its task starts and removed
	 * when the download callback fires on the task's thread, so one file is never fetched twice at once.
	 */
	private List<String> downloadingQueueList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * UPDATE_MEDIA_FILES and GET_FIRST_MEDIA_PATH report through the default success or error
	 * reply below. An unknown action leaves response false, so it gets error(-1) and returns
	 * false. The media id for GET_MEDIA_PATH_BY_ID is read from the second argument, not the
	 * first.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {
		boolean response = false;
		boolean performDefaultResponse = true;
		if (Actions.UPDATE_MEDIA_FILES.equals(action)) {
			// True only means the request was queued; the catalogue update itself finishes later
			// in updateMediaNetworkCallback.
			response = initiateMediaUpdating(args.getString(0));
		} else if (Actions.GET_MEDIA_PATH_BY_ID.equals(action)) {
			// sendMediaPathWithId replies with the path itself, so the default reply is turned off
			// to avoid answering the same call twice.
			performDefaultResponse = false;
			response = sendMediaPathWithId(args.getString(1), callbackContext);
		} else if (Actions.GET_FIRST_MEDIA_PATH.equals(action)) {
			response = sendFirstMediaPath(args.getString(0), callbackContext);
		}
		
		if (performDefaultResponse) {
			if (response) {
				callbackContext.success();
			} else {
				callbackContext.error(-1);
			}
		
		}
		
		return response;
	}
	
	/**
	 * An empty or null URL sends nothing and returns false, which execute turns into error(-1).
	 */
	private boolean initiateMediaUpdating(String sourceUrlString) {
		boolean response = false;
		if (!TextUtils.isEmpty(sourceUrlString)) {
			response = true;
			HttpGet request = new HttpGet(sourceUrlString);
			NetworkManager.Instance().sendNetworkRequest(request, updateMediaNetworkCallback);
		}
		return response;
	}

	/**
	 * Returns true in every case; an unknown id, or a fallback that finds nothing, replies with an
	 * empty string.
	 */
	private boolean sendMediaPathWithId(String mediaId, CallbackContext callback) {
		MediaFile mediaFile = DataManager.Instance().getMediaFile(mediaId);
		// Falls back to the first file of the same type when the device is offline and the file has
		// no local copy; an unknown id finds nothing.
		if (mediaFile != null && !Util.isNetworkAvailable() && TextUtils.isEmpty(mediaFile.pathLocal)) {
			mediaFile = DataManager.Instance().getFirstMediaFile(MediaFile.MediaFileItemType.fromString(mediaFile.itemType));
		}
		String resultPath = "";
		if (mediaFile != null) {
			if (TextUtils.isEmpty(mediaFile.pathLocal)) {
				resultPath = mediaFile.pathRemote;
			} else {
				resultPath = mediaFile.pathLocal;
			}
		}
		
		callback.success(resultPath);
		
		return true;
	}
	
	private boolean sendFirstMediaPath(String mediaType, CallbackContext callbackContext) {
		boolean response = false;
		if (!TextUtils.isEmpty(mediaType)) {
			response = true;
			MediaFile mediaFile = DataManager.Instance().getFirstMediaFile(MediaFile.MediaFileItemType.fromString(mediaType));
			String result = "";
			if (mediaFile != null) {
				if (TextUtils.isEmpty(mediaFile.pathLocal)) {
					result = mediaFile.pathRemote;
				} else {
					result = mediaFile.pathLocal;
				}
			}
			
			// Covers both a missing record and a record whose two paths are empty, so JavaScript
			// gets the string "undefined" instead of "".
			if (TextUtils.isEmpty(result)) {
				result = "undefined";
			}
			callbackContext.success(result);
		} 
		return response;
	}
	
	/**
	 * Runs on the main thread once the request task finishes. A null result from a failed request
	 * is ignored, and a reply without a "data" object is logged and dropped before any download
	 * starts.
	 */
	private NetworkManager.INetworkCallback updateMediaNetworkCallback = new NetworkManager.INetworkCallback() {
		
		@Override
		public void onResult(JSONObject result) {
			if (result != null) {
				try {
					saveMissedMediaFiles(result.getJSONObject("data"));
					downloadFirstMediaFileIfNotExist();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Each key of the response is a media type mapped to an array of file objects. Every entry is
	 * passed to createMediaFile. Stored records of that type whose id is not in the reply lose
	 * their local file and are deleted. Example: stored video ids 1, 2, 3 and a "Video" array with
	 * ids 1 and 2 means record 3 and its local file are removed.
	 */
	private void saveMissedMediaFiles(JSONObject response) throws JSONException {
		if (response != null) {
			Iterator<String> keys = response.keys();
			while (keys.hasNext()) {
				String type = keys.next();
				JSONArray filesArray = response.getJSONArray(type);
				// Read before the new entries are created, so this list holds only records that
				// existed before this reply.
				List<MediaFile> currentMediaFiles = DataManager.Instance().getMediaFilesWithType(MediaFile.MediaFileItemType.fromString(type));
				List<Integer> newItemsIds = new ArrayList<Integer>();
				
				for (int i = 0; i < filesArray.length(); i++) {
					JSONObject currentMediaFileJson = filesArray.getJSONObject(i);
					// The type is copied into each entry because createMediaFile receives only the
					// entry's own JSON.
					currentMediaFileJson.put("type", type);
					MediaFile mediaFile = DataManager.Instance().createMediaFile(currentMediaFileJson);
					newItemsIds.add(mediaFile.itemId);
				}
				
				for (MediaFile existMediaFile : currentMediaFiles) {
					boolean shouldDelete = true;
					// A stored record with a null itemId is deleted even if the reply contained an
					// entry with a null id.
					if (newItemsIds.contains(existMediaFile.itemId) && existMediaFile.itemId != null) {
						shouldDelete = false;
					}
					if (shouldDelete) {
						FileManager.deleteFileAtPath(existMediaFile.pathLocal);
						existMediaFile.delete();
					}
				} 
			}
		}
	}
	
	/**
	 * Starts a download only when the file has a remote path, has no local path yet, and its
	 * remote path is not already queued. Each download runs in its own single-item task.
	 */
	private void downloadMediaFileIfNotExist(MediaFile mediaFile) {
		if (mediaFile != null) {
			if (!TextUtils.isEmpty(mediaFile.pathRemote) && TextUtils.isEmpty(mediaFile.pathLocal)) {
				
				boolean isDownloading = downloadingQueueList.contains(mediaFile.pathRemote);
				if (!isDownloading) {
					// Added before the task starts, so a second refresh that arrives during the
					// download skips this file.
					downloadingQueueList.add(mediaFile.pathRemote);
					List<IDownloadable> itemsForDownloading = new ArrayList<IDownloadable>(1);
					itemsForDownloading.add(mediaFile);
					new NetworkManager.FileDownloadingTask(mediaFileDownloadingController).execute(itemsForDownloading);
				}
			}
		}
	}
	
	/**
	 * Only the first video and the first audio file are fetched here. Other files keep only their
	 * remote path until something else downloads them.
	 */
	private void downloadFirstMediaFileIfNotExist() {
		MediaFile videoFile = DataManager.Instance().getFirstMediaFile(MediaFile.MediaFileItemType.Video);
		downloadMediaFileIfNotExist(videoFile);
		
		MediaFile audioFile = DataManager.Instance().getFirstMediaFile(MediaFile.MediaFileItemType.Audio);
		downloadMediaFileIfNotExist(audioFile);
	}
	
	private NetworkManager.IFileDownloadInterface mediaFileDownloadingController = new NetworkManager.IFileDownloadInterface() {
		
		@Override
		public void onDownloadedAndSaved(IDownloadable downloadableItem,
				boolean isSuccess) {
			// The cast holds because this class only queues MediaFile items.
			MediaFile mediaFile = (MediaFile) downloadableItem;
			Logger.d(TAG, String.format("Media file with path %s is downloaded", mediaFile.pathRemote));
			// The record is saved whether or not the download succeeded. The task sets the local
			// path only on success, so a failed file stays remote-only.
			mediaFile.save();
			// Removing the path lets a later refresh try this file again after a failure.
			downloadingQueueList.remove(mediaFile.pathRemote);
		}
		
		@Override
		public void onBunchDownloadComplete() {
			Logger.d(TAG, "Media files downloaded");
		}

		@Override
		public String getSaveLocation(IDownloadable item) {
			// The location is built from the file name alone. Two remote URLs ending in the same
			// name share one local file, and the task then treats that existing file as already
			// downloaded.
			return FileManager.pathToFileWithName(FileManager.extractFilename(item.getRemotePath()));
		}
	};
	
	/**
	 * Action names that JavaScript passes to execute.
	 */
	private static class Actions {
		public static final String UPDATE_MEDIA_FILES = "updateMedia";
		public static final String GET_MEDIA_PATH_BY_ID = "getMediaPathById";
		public static final String GET_FIRST_MEDIA_PATH = "getFirstMediaPath";
	}
}
