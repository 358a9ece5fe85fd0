/*
 * Lazily created singleton facade over the ActiveAndroid tables for messages, their metadata
 * attachments and media files. Lookups by id go through QueryHelper, which matches the itemId
 * column, while other filters build Select queries here directly. Message and media JSON is stored
 * through createModelWithJson, which refills an existing row with the same id instead of adding a
 * duplicate. Metadata is added to a message only when that message has no metadata row with the
 * same id yet. The two download lists select media whose local path is the empty string and
 * metadata whose local path is null or empty.
 */
package com.evdeto.general.db;

import android.text.TextUtils;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

    private static volatile DataManager instance;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance,
     * and the local copy means the fast path reads the volatile field only once.
     */
    public static DataManager Instance() {
        DataManager localInstance = instance;
        if (localInstance == null) {
            synchronized (DataManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new DataManager();
                }
            }
        }
        return localInstance;
    }

    //region Message methods
    public int getMessagesCount() {
        return QueryHelper.getCount(Message.class);
    }

    public int getUnreadMessagesCount() {
        // isRead is stored as an integer column, so 0 matches unread rows; every unread row is
        // loaded just to take the list size.
        return new Select().from(Message.class).where("isRead = ?", 0).execute().size();
    }

    public Message getMessage(String messageId) {
        return (Message) QueryHelper.getModelWithId(Message.class, messageId);
    }

    public Message createMessageFromJson(JSONObject source) {
        return (Message) QueryHelper.createModelWithJson(Message.class, source);
    }

    public void deleteMessage(String messageId) {
        QueryHelper.deleteModel(Message.class, messageId);
    }

    public void updateMessage(String messageId, JSONObject source) {
        QueryHelper.updateModel(Message.class, messageId, source);
    }

    public void markMessageAsRead(String messageId) {
        Message message = (Message) QueryHelper.getModelWithId(Message.class, messageId);
        // An unknown id leaves the table untouched.
        if (message != null) {
            message.isRead = true;
            message.save();
        }
    }

    public List<Message> getUnreadMessages() {
        return new Select().from(Message.class).where("isRead = ?", 0).execute();
    }

    public List<Message> getAllMessages() {
        return new Select().from(Message.class).execute();
    }

    //endregion


    //region Metadata methods

    public void addMetadataForMessage(Message message, JSONObject metadata) {
        // A new row is saved only when no metadata of the message has the same id; existing rows
        // are left as they are. Any failure, such as a missing "id" key, is logged and swallowed.
        try {
            Metadata mdata = null;
            String mdataid = metadata.getString("id");
            boolean shouldCreate = true;
            for (Metadata item : message.metadataList()) {
                if (item.itemId.equals(mdataid)) {
                    shouldCreate = false;
                    if (TextUtils.isEmpty(item.pathLocal)) {
                        mdata = item;
                    }
                    break;
                }
            }
            if (mdata == null && shouldCreate) {
                // The owning message is set before save so the foreign key column is written with
                // the row.
                mdata = new Metadata(metadata);
                mdata.message = message;
                mdata.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateMetadataWithId(JSONObject source) {
        // Called for its side effect of saving the row; the returned model is not needed.
        QueryHelper.createModelWithJson(Metadata.class, source); //Gets or creates model with provided id
    }

    public void updateMetadataWithRemotePath(String remotePath, JSONObject source) {
        // executeSingle returns the first match or null, so if several rows share a remote path
        // only one is refilled.
        Metadata mdata = new Select()
                .from(Metadata.class)
                .where("pathRemote=?", remotePath)
                .executeSingle();

        if(mdata != null)
        {
            try {
                // fillFromJson can replace pathRemote with the incoming url and clear the local
                // copy when the url changed.
                mdata.fillFromJson(source);
                mdata.save();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public List<Metadata> getMetadataForMessage(String messageId, Metadata.MetadataItemType itemType) {
        // Filters through the "message" foreign key column, which holds the Id of the message with
        // this itemId; itemType is compared against the enum name as stored by fillFromJson.
        return new Select().from(Metadata.class).where("message = (SELECT Id FROM Message WHERE itemId = ?) AND itemType = ?", messageId, itemType.toString()).execute();
    }
    //endregion


    //region MediaFile methods

    public MediaFile getMediaFile(String id) {
        return (MediaFile) QueryHelper.getModelWithId(MediaFile.class, id);
    }

    public MediaFile getFirstMediaFile(MediaFile.MediaFileItemType itemType) {
        // isFirstPlay is stored as an integer, so 1 selects the first-play file; only the first
        // match is returned.
        return new Select().from(MediaFile.class).where("itemType = ? AND isFirstPlay = ?", itemType.toString(), 1).executeSingle();
    }

    public MediaFile createMediaFile(JSONObject source) {
        return (MediaFile) QueryHelper.createModelWithJson(MediaFile.class, source);
    }

    public List<MediaFile> getMediaFilesWithType(MediaFile.MediaFileItemType itemType) {
        return new Select().from(MediaFile.class).where("itemType = ?", itemType.toString()).execute();
    }

    public List<MediaFile> getMediaFilesForDownloading() {
        // Matches only the empty string; a NULL local path is not equal to "" in SQL.
        return new Select().from(MediaFile.class).where("pathLocal = ?", "").execute();
    }

    public List<Metadata> getMetadataFilesForDownloading() {
        List<Metadata> result = new ArrayList<Metadata>();
        // Filtering happens in Java so that both null and empty local paths count as not
        // downloaded.
        List<Metadata> source = new Select().from(Metadata.class).execute();
        for (Metadata item : source) {
            if (TextUtils.isEmpty(item.pathLocal)) {
                result.add(item);
            }
        }
        return result;
    }

    public void deleteMediaFile(String id) {
        QueryHelper.deleteModel(MediaFile.class, id);
    }
    //endregion
}
