/*
 * Carries a route request's start point, end pin and travel mode, plus the decoded polyline point
 * lists filled in for it.
 */
package com.renvovia.plugins.mapkit;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RouteInformation {
    public LatLng startPoint;
    public PinObject endPoint;
    /**
     * Starts empty; each inner list holds the points of one polyline.
     */
    List<List<LatLng>> decodedPolyLines = new ArrayList<>();
    String mode;
    public static final String MODE_DRIVING = "driving";
    public static final String MODE_WALKING = "walking";

    public RouteInformation(LatLng start, PinObject endPoint, String mode) {
        this.startPoint = start;
        this.endPoint = endPoint;
        this.mode = mode;
    }
}
