/*
 * Contract for models that copy their fields from a JSON object, used by QueryHelper's generic
 * create and update.
 */
package com.evdeto.general.db;

import org.json.JSONException;
import org.json.JSONObject;

public interface IFillableModel {
    public void fillFromJson(JSONObject source) throws JSONException;
}
