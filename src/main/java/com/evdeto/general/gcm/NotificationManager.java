/*
 * Every push or server entry goes through processNotification. A rich message that should be saved
 * is downloaded through NetworkManager and stored with its metadata; if that fails, the push's own
 * fields are stored instead. A plain message is stored directly when should_save is set. Each path
 * ends in finishProcessing, which reports new pushes as delivered and sends DataManager's unread
 * count to the page through webViewCallback. The badge reaches the page only once the host has set
 * that callback.
 */
package com.evdeto.general.gcm;

import com.evdeto.general.FileManager;
import com.evdeto.general.db.DataManager;
import com.evdeto.general.db.Message;
import com.evdeto.general.db.Metadata;
import com.evdeto.general.network.IDownloadable;
import com.evdeto.general.network.MessageDownloadResult;
import com.evdeto.general.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton keeping the inbox in step with pushes and the backend, and telling the
 * page its unread count.
 */
public class NotificationManager {

	/**
	 * Implemented by the side that hosts the page, which gets the JavaScript function name and its
	 * single argument, e.g. ("updateBadge", "3").
	 */
	public static interface OnWebViewCallback {
		public void executeOnWebView(String invocation, String parameters);
	}

	public static interface IExecutionResult {
		public void Call(boolean success);
	}

	/**
	 * The field is volatile so the double-checked locking in Instance() cannot hand another thread
	 * a partly built object.
	 */
	private static volatile NotificationManager instance = null;

	/**
	 * Null until the host sets it; until then updateBadge does nothing.
	 */
	public OnWebViewCallback webViewCallback;

	public String acid;

	/**
	 * The first check skips the lock once the instance exists, and the second check inside the
	 * lock stops two racing threads from both constructing one.
	 */
	public static NotificationManager Instance() {
		if (instance == null) {
			synchronized (NotificationManager.class) {
				if (instance == null) {
					instance = new NotificationManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Stores a notification that should be saved, rich content downloaded first, then reports it
	 * delivered when it is a new push and updates the badge.
	 */
	public void processNotification(final JSONObject notification, final boolean isNew) {
		final String messageId = notification.optString("msg_id");
		// Only a message that is both to be saved and rich needs a download; a rich one without
		// should_save only gets the delivery report and a badge update.
		if (notification.optBoolean("should_save") && notification.optBoolean("is_rich")) {
			NetworkManager.Instance().downloadRichMessageContent(messageId, new NetworkManager.IRichMessageCallback() {

				@Override
				public void onResult(MessageDownloadResult result) {
					if (!saveMessage(result)) {
						// The download failed or gave no message, so the push's own fields are
						// stored, with isSuccess false recording the failure.
						saveMessage(notification, false);
					}
					// This runs inside the download callback so the badge count includes the
					// message just saved.
					finishProcessing(messageId, isNew);
				}
			});
		} else {
			if (notification.optBoolean("should_save")) {
				saveMessage(notification, true);
			}
			finishProcessing(messageId, isNew);
		}
	}

	public void updateNotificationsFromServer() {
		NetworkManager.Instance().getNotificationsFromServer(new NetworkManager.INetworkCallback() {

			@Override
			public void onResult(JSONObject response) {
				if (response == null) {
					return;
				}
				JSONArray data = response.optJSONArray("data");
				// A missing data array makes this loop do nothing. Server entries pass isNew
				// false, so no delivered report is sent for them.
				for (int i = 0; data != null && i < data.length(); i++) {
					processNotification(data.optJSONObject(i), false);
				}
				JSONArray deleted = response.optJSONArray("deleted");
				// A missing deleted array yields a zero-length array, which is still passed to
				// confirmMessageDeleting.
				String[] deletedIds = new String[deleted == null ? 0 : deleted.length()];
				for (int i = 0; i < deletedIds.length; i++) {
					deletedIds[i] = deleted.optString(i);
					DataManager.Instance().deleteMessage(deletedIds[i]);
				}
				NetworkManager.Instance().confirmMessageDeleting(deletedIds, null);
				// Rich messages still downloading update the badge again from their own
				// finishProcessing.
				updateBadge(DataManager.Instance().getUnreadMessagesCount());
			}
		});
	}

	/**
	 * Re-downloads a rich message and reports through result whether one was stored; result may be
	 * null.
	 */
	public void updateNotification(String messageId, final IExecutionResult result) {
		NetworkManager.Instance().downloadRichMessageContent(messageId, new NetworkManager.IRichMessageCallback() {

			@Override
			public void onResult(MessageDownloadResult response) {
				boolean success = saveMessage(response);
				if (result != null) {
					result.Call(success);
				}
			}
		});
	}

	public void updateBadge(int count) {
		if (webViewCallback != null) {
			webViewCallback.executeOnWebView("updateBadge", String.valueOf(count));
		}
	}

	public void trackMessageOpened(String messageId) {
		NetworkManager.Instance().sendMessageClickEvent(messageId, null);
	}

	//////////////////////// SUPPORT METHODS /////////////////////////

	private void finishProcessing(String messageId, boolean isNew) {
		// Only fresh pushes are acknowledged as delivered.
		if (isNew) {
			NetworkManager.Instance().markMessageAsDelivered(messageId, null);
		}
		updateBadge(DataManager.Instance().getUnreadMessagesCount());
	}

	/**
	 * Upserts the downloaded message with its metadata and fetches the files not yet local; false
	 * when there is nothing to store.
	 */
	private boolean saveMessage(MessageDownloadResult result) {
		// Stays null when result is null or no message is created, which makes the method return
		// false.
		Message message = null;
		try {
			if (result != null) {
				message = DataManager.Instance().createMessageFromJson(result.convertedMessageObject());
			}
			if (message != null) {
				JSONArray metadata = result.metadataArray();
				// A JSONException stops this loop partway, but the message is already stored, so
				// the method still returns true.
				for (int i = 0; i < metadata.length(); i++) {
					DataManager.Instance().addMetadataForMessage(message, metadata.getJSONObject(i));
				}
				// Called once, after all metadata rows are added, so a single task fetches the
				// files together.
				downloadMetadataFiles();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message != null;
	}

	/**
	 * Stores the message as the push carried it; isSuccess false marks a rich one whose download
	 * failed.
	 */
	private void saveMessage(JSONObject notification, boolean isSuccess) {
		try {
			JSONObject source = new JSONObject();
			// getString throws when msg_id is missing, and then nothing is stored.
			source.put("id", notification.getString("msg_id"));
			source.put("body", notification.optString("body"));
			source.put("content", notification.optString("content"));
			source.put("inbox", notification.optInt("type"));
			source.put("isSuccess", isSuccess);
			DataManager.Instance().createMessageFromJson(source);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void downloadMetadataFiles() {
		// Copied into a list so it can be handed to the task's execute.
		List<IDownloadable> items = new ArrayList<IDownloadable>(DataManager.Instance().getMetadataFilesForDownloading());
		new NetworkManager.FileDownloadingTask(new NetworkManager.IFileDownloadInterface() {

			@Override
			public void onDownloadedAndSaved(IDownloadable downloadableItem, boolean isSuccess) {
				// save is called only for items whose download succeeded; failed ones are left
				// untouched.
				if (isSuccess) {
					((Metadata) downloadableItem).save();
				}
			}

			@Override
			public void onBunchDownloadComplete() {
			}

			@Override
			public String getSaveLocation(IDownloadable item) {
				Metadata metadata = (Metadata) item;
				// Passkit files go to a path keyed by the message's itemId, and any other file
				// goes under the name FileManager extracts from pathRemote.
				if (Metadata.MetadataItemType.Passkit.toString().equals(metadata.itemType)) {
					return FileManager.pathToPassbookFile(String.valueOf(metadata.message.itemId));
				}
				return FileManager.pathToFileWithName(FileManager.extractFilename(metadata.pathRemote));
			}
		}).execute(items);
	}
}
