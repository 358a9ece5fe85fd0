/*
 * Holds one map pin read from a JSON object and turns its position, title, snippet and optional
 * icon resource into marker options for a Google map. The other fields are only stored and exposed
 * through getters and setters.
 */
package com.renvovia.plugins.mapkit;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class PinObject {
    private double latitude;
    private double longitude;
    private String title;
    private String snippet;
    private boolean showDirections;
    private String pinColor;
    private boolean selected;
    /**
     * Resource id of a custom marker icon; Integer.MAX_VALUE is the sentinel for none, which
     * hasDrawable checks.
     */
    public int drawableId = Integer.MAX_VALUE;

    /**
     * Every key is required: a missing key or a value of the wrong type throws JSONException, so
     * no partly filled pin is returned.
     */
    public PinObject(JSONObject value) throws JSONException {
        latitude = value.getDouble("lat");
        longitude = value.getDouble("lon");
        title = value.getString("title");
        snippet = value.getString("snippet");
        showDirections = value.getBoolean("showDirections");
        pinColor = value.getString("pinColor");
        selected = value.getBoolean("selected");
    }

    /**
     * Builds fresh options on each call from the current getters, so setter changes show up in the
     * next marker made; pinColor, showDirections and selected play no part here.
     */
    public MarkerOptions createMarkerOptionsView() {
        MarkerOptions pinView = new MarkerOptions().
                position(new LatLng(getLatitude(),getLongitude())).
                title(getTitle()).
                snippet(getSnippet());
        if (hasDrawable()) {
            pinView.icon(BitmapDescriptorFactory.fromResource(drawableId));
        }
        return pinView;
    }

    public boolean hasDrawable() {
        return drawableId != Integer.MAX_VALUE;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public boolean isShowDirections() {
        return showDirections;
    }

    public void setShowDirections(boolean showDirections) {
        this.showDirections = showDirections;
    }

    public String getPinColor() {
        return pinColor;
    }

    public void setPinColor(String pinColor) {
        this.pinColor = pinColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
