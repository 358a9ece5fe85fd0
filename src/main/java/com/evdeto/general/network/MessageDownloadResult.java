package com.evdeto.general.network;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed reply of the rich message request; only the first element of "data" is read.
 */
public class MessageDownloadResult {
	public boolean isSuccess;
	public String richContent;
	public String thumbnailRemotePath;
	public int messageId;
	public String body;
	public boolean isRead;
	public int type;
	public Map<String, Object> metadata;
	
	public MessageDownloadResult(JSONObject response) throws JSONException {
		// "result" is required; a missing key throws JSONException out of the constructor.
		isSuccess = JsonHelper.convertStringToBoolean(response.getString("result"));
		JSONObject rawData = response.getJSONArray("data").getJSONObject(0);
		richContent = rawData.getString("rich");
		thumbnailRemotePath = rawData.getString("thumbnails");
		body = rawData.getString("body");
		type = rawData.getInt("type");
		messageId = rawData.getInt("mid");
		// "read" and "metadata" are optional; optString yields an empty string when they are
		// absent.
		isRead = JsonHelper.convertStringToBoolean(rawData.optString("read"));
		String responseMetadata = rawData.optString("metadata");
		// The server can send the text "null"; both it and an empty value give an empty, immutable
		// map.
		if (!TextUtils.isEmpty(responseMetadata) && !responseMetadata.equals("null")) {
			parseMetadataString(responseMetadata);
		} else {
			metadata = Collections.emptyMap();
		}
	}
	
	private void parseMetadataString(String responseMetadata) throws JSONException {
		metadata = JsonHelper.jsonToMap(new JSONObject(responseMetadata));
	}
	
	/**
	 * Field names here are the ones the JavaScript side reads, e.g. type is exposed as "inbox".
	 */
	public JSONObject convertedMessageObject() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("id", messageId);
		result.put("body", body);
		result.put("content", richContent);
		result.put("inbox", type);
		result.put("isSuccess", isSuccess);
		result.put("read", isRead);
		return result;
	}
	
	/**
	 * Method generates the dynamic json array for metadata.
	 * Different metadata entities can be presented well as json object,
	 * json arrays, array of string and just string entities.
	 * This method makes the standard array entity the be convertible to jsonarray in
	 * javascript.
	 * <p>Warning!</p> If metadata will have a child entity it won't be 
	 * desirable to iterate this entity from javascript.
	 * @return valid json object that can be used in javascript.
	 * @throws JSONException
	 */
	public JSONArray metadataArray() throws JSONException {
		JSONArray result = new JSONArray();
		for (Map.Entry<String, Object> entry : metadata.entrySet()) {
			Object value = entry.getValue();
			//filtering json object elements to the json array
			if (value instanceof JSONObject) {
				final JSONObject jsonObject = (JSONObject) value;
				// Modifies the stored metadata object itself, so repeated calls keep overwriting
				// its "type" key.
				jsonObject.put("type", entry.getKey());
				result.put(jsonObject);
			} 
			//filtering json arrays of the string
			else if (value instanceof JSONArray) {
				final JSONArray jsonArray = (JSONArray) value;
				for (int i = 0; i < jsonArray.length(); i++) {
					// Every array element is read as a string and used as both id and url.
					final String urlString = jsonArray.getString(i);
					final JSONObject item = new JSONObject();
					item.put("id", urlString);
					item.put("type", entry.getKey());
					item.put("url", urlString);
					result.put(item);
				}
			}
			//filtering list of the strings
			else if (value instanceof List) {
				final List<String> arrayList = (List<String>) value;
				for (String urlString : arrayList) {
					final JSONObject item = new JSONObject();
					item.put("id", urlString);
					item.put("type", entry.getKey());
					item.put("url", urlString);
					result.put(item);
				}
			}
			//filtering just a string 
			else if (value instanceof String) {
				final String stringValue = (String) value;
				final JSONObject item = new JSONObject();
				// Single string entries all get id "0", so the id cannot tell them apart.
				item.put("id", "0");
				item.put("type", entry.getKey());
				item.put("url", stringValue);
				result.put(item);
			}
		}
		//putting the thumbnail as a separate element
		if (!TextUtils.isEmpty(thumbnailRemotePath)) {
			JSONObject thumbnail = new JSONObject();
			// Thumbnail id is the message id as text, e.g. message 42 gives "42".
			thumbnail.put("id", String.valueOf(messageId));
			thumbnail.put("type", "thumbnail");
			thumbnail.put("url", thumbnailRemotePath);
			result.put(thumbnail);
		}
		return result;
	}
	
}
