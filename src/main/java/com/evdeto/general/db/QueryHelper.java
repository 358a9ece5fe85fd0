/*
 * Generic helpers shared by DataManager that address rows of any ActiveAndroid model by its itemId
 * column. Create and update cast the model to IFillableModel and let it copy its own fields from
 * JSON before saving.
 */
package com.evdeto.general.db;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import org.json.JSONObject;

public class QueryHelper {

    //generics
    public static int getCount(Class<? extends Model> targetClass)
    {
        // Loads every row of the table just to count them.
        return new Select()
                .from(targetClass)
                .execute()
                .size();
    }

    public static Model getModelWithId(Class<? extends Model> targetClass, String id) {
        // executeSingle returns the first matching row, or null when none matches.
        return new Select()
                .from(targetClass)
                .where("itemId = ?", id)
                .executeSingle();
    }

    /**
     * Example: for {"id":"7",...} an existing row with itemId 7 is refilled and saved; otherwise a
     * new instance is built through the public no-arg constructor. The class must implement
     * IFillableModel, or the cast fails and null is returned.
     */
    public static Model createModelWithJson(Class<? extends Model> targetClass, JSONObject source) {
        Model result = null;
        try {
            String objectId = source.getString("id");
            result = getModelWithId(targetClass, objectId); // Get existing or create new model.
            if (result == null) {
                result = targetClass.newInstance();
            }
            ((IFillableModel) result).fillFromJson(source);
            result.save();
        } catch (Exception e) {
            // Any failure returns null, even when a row was found, and the partly filled model is
            // not saved.
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    public static void deleteModel(Class<? extends Model> targetClass, String id) {
        Model saved = getModelWithId(targetClass, id);
        if (saved != null) {
            saved.delete();
        }
    }

    /**
     * An unknown id is ignored; errors while filling or saving are logged and swallowed.
     */
    public static void updateModel(Class<? extends Model> targetClass, String id, JSONObject source) {
        try {
            Model saved = getModelWithId(targetClass, id);
            if (saved != null) {
                ((IFillableModel) saved).fillFromJson(source);
                saved.save();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
