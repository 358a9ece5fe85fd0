/*
 * ActiveAndroid row for an inbox message, filled from server JSON; metadata rows refer back to it
 * through their message column. Refills keep local state where the JSON is silent: an empty body
 * or content keeps the old text, a missing read flag keeps isRead, and the creation date is set
 * only once.
 */
package com.evdeto.general.db;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Message")
public class Message extends Model implements IFillableModel {

    @Column(name = "itemId")
    public Integer itemId;

    @Column(name = "dateCreated")
    public Date dateCreated;

    @Column(name = "dateExpiration")
    public Date dateExpiration;

    @Column(name = "actionLabel")
    public String actionLabel;

    @Column(name = "subject")
    public String subject;

    @Column(name = "content")
    public String content;

    @Column(name = "isRead")
    public boolean isRead;

    @Column(name = "inbox")
    public Integer inbox;

    @Column(name = "isDownloaded")
    public boolean isDownloaded;

    /**
     * Returns the Metadata rows whose message column holds this row's id.
     */
    public List<Metadata> metadataList() {
        return getMany(Metadata.class, "message");
    }

    public Message() {
    }

    public Message(JSONObject source) throws JSONException {
        fillFromJson(source);
        dateCreated = new Date(); //Create creation date for newly created messages
    }

    @Override
    public void fillFromJson(JSONObject source) throws JSONException {
        // Zero counts as unset as well as null, so the server id is taken in either case.
        if(itemId == null || itemId == 0) {
            itemId = source.getInt("id");
        }
        // getString throws if the key is absent; only an empty value keeps the previous subject.
        String subj = source.getString("body");
        if (!TextUtils.isEmpty(subj)) {
            subject = subj;
        }
        String content = source.getString("content");
        if (!TextUtils.isEmpty(content)) {
            this.content = content;
        }
        inbox = source.getInt("inbox");
        // The read flag is optional so that a refill does not undo a local markMessageAsRead.
        if (source.has("read")) {
            isRead = source.getBoolean("read");
        }
        isDownloaded = source.getBoolean("isSuccess");

        // Keeps the first creation date across later refills.
        if(dateCreated ==null)
            dateCreated = new Date();
    }
}
