package com.evdeto.general.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.evdeto.general.FileManager;
import com.evdeto.general.network.IDownloadable;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Metadata")
public class Metadata extends Model implements IFillableModel, IDownloadable {

    /**
     * Optional JSON key carrying an already known local file path.
     */
    public static final String KEY_LOCAL_PATH = "localPath";

    public enum MetadataItemType {
        Unknown,
        Thumbnail,
        Image,
        Passkit;

        /**
         * Returns corresponding MetadataItemType for provided string
         *
         * @return MetadataItemType for provided string
         */
        public static MetadataItemType fromString(String string) {
            // Unrecognised strings map to Unknown; plural and alias names are accepted as shown.
            MetadataItemType result = Unknown;
            String value = string.toUpperCase();
            if ("IMAGE".equals(value) || "IMAGES".equals(value)) {
                result = Image;
            } else if ("THUMBNAIL".equals(value)) {
                result = Thumbnail;
            } else if ("PASSKIT".equals(value) || "PASSBOOK".equals(value)) {
                result = Passkit;
            }
            return result;
        }

    }

    /**
     * Deleting or rekeying the parent message cascades to its metadata rows.
     */
    @Column(name = "message", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Message message;

    @Column(name = "itemId")
    public String itemId;

    @Column(name = "itemType")
    public String itemType;

    @Column(name = "pathLocal")
    public String pathLocal;

    @Column(name = "pathRemote")
    public String pathRemote;

    public Metadata() {
    }

    public Metadata(JSONObject source) throws JSONException {
        fillFromJson(source);
    }

    @Override
    public void fillFromJson(JSONObject source) throws JSONException {
        // Unlike the other models, every fill overwrites the id and remote path. When the url
        // changes, the old local copy is deleted and cleared so the file is downloaded again.
        itemId = source.getString("id");
        if (pathRemote != null && !pathRemote.equals(source.getString("url"))) {
            FileManager.deleteFileAtPath(pathLocal);
            pathLocal = null;
        }
        pathRemote = source.getString("url");
        itemType = MetadataItemType.fromString(source.getString("type")).toString();

        // Without the key, pathLocal keeps its value, so a refill of the same url does not lose a
        // downloaded file.
        if( source.has( KEY_LOCAL_PATH ) ) {
            pathLocal = source.getString( KEY_LOCAL_PATH );
        }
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
