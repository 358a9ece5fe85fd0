/*
 * ActiveAndroid row for a downloadable video or audio file, filled from server JSON and given a
 * local path through IDownloadable once a downloader stores it. The id is taken only on the first
 * fill. When a refill brings a different link, the old local file is deleted and the local path
 * reset to empty so the download query picks the row up again.
 */
package com.evdeto.general.db;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.evdeto.general.FileManager;
import com.evdeto.general.network.IDownloadable;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MediaFile")
public class MediaFile extends Model implements IFillableModel, IDownloadable {

    public enum MediaFileItemType {
        Video,
        Audio;

        /**
         * Returns corresponding MediaFileItemType for provided string
         *
         * @return MediaFileItemType for provided string
         */
        public static MediaFileItemType fromString(String string) {
            // Matching ignores case; "video" gives Video and any other string falls back to Audio.
            MediaFileItemType result = Audio;
            String value = string.toUpperCase();
            if ("VIDEO".equals(value)) {
                result = Video;
            } else if ("AUDIO".equals(value)) {
                result = Audio;
            }
            return result;
        }

    }

    @Column(name = "itemId")
    public Integer itemId;

    @Column(name = "itemType")
    public String itemType;

    @Column(name = "pathLocal")
    public String pathLocal;

    @Column(name = "pathRemote")
    public String pathRemote;

    @Column(name = "isFirstPlay")
    public boolean isFirstPlay;

    public MediaFile() {
    }

    public MediaFile(JSONObject source) throws JSONException {
        fillFromJson(source);
    }

    @Override
    public void fillFromJson(JSONObject source) throws JSONException {
        if(itemId == null) {
            itemId = source.getInt("id");
        }
        // Example: stored link "a.mp4" and incoming "b.mp4" delete the local file and reset
        // pathLocal to "".
        if( pathRemote != null && !pathRemote.equals(source.getString("link")) )
        {
            FileManager.deleteFileAtPath(pathLocal);
            pathLocal = "";
        }

        // The remote path is replaced only when there is no local copy, so a refill with the same
        // link keeps a downloaded file.
        if(TextUtils.isEmpty(pathLocal)) {
            pathRemote = source.getString("link");
        }
        isFirstPlay = source.getBoolean("is_first_play");
        // Stores the enum name, e.g. "VIDEO" becomes "Video", which is what queries compare with
        // itemType.toString().
        itemType = MediaFileItemType.fromString(source.getString("type")).toString();
    }

    @Override
    public String getRemotePath() {
        return pathRemote;
    }

    @Override
    public void setLocalPath(String path) {
        pathLocal = path;
    }
}
