/*
 * The plugin drives one map dialog for the page. showMap parses the configuration and pins, opens
 * the dialog on the UI thread and keeps its callback open for events. Every other action queues
 * its work on the UI thread, where the work runs only if a dialog reference exists and then
 * answers success; without one, it answers with an error. mapFragment is the state shared between
 * calls, and it is read and written only inside UI-thread runnables; hideMap clears it.
 */
package com.renvovia.plugins.mapkit;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Cordova plugin which shows the map dialog. The showMap callback stays open and hears the pin
 * selections (one-based, -1 for the back control) and the close of the dialog.
 */
public class MapKit extends CordovaPlugin {
    /**
     * Set by showMap's UI work and cleared by hideMap.
     */
    private MapViewDialogFragment mapFragment;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final Activity activity = cordova.getActivity();
        if ("showMap".equals(action)) {
            // Arguments are parsed before anything is queued, so malformed JSON throws back to the
            // bridge instead of failing later on the UI thread.
            final MapViewVisualConfiguration configuration = new MapViewVisualConfiguration(args.getJSONObject(0));
            final List<PinObject> pins = readPins(args.getJSONArray(1));
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A repeated showMap replaces any earlier reference, and only the newest
                    // dialog's events reach the newest callback.
                    mapFragment = MapViewDialogFragment.Show(activity, configuration);
                    mapFragment.pinSelectedDelegate = new MapViewDialogFragment.IOnPinSelectedDelegate() {
                        @Override
                        public void onSelectedPinWithIndex(int index) {
                            // keepCallback true leaves the callback open for further selections.
                            sendEvent(callbackContext, "pinSelected", index, true);
                        }

                        @Override
                        public void onClosed() {
                            // keepCallback false finishes the callback, so this is the last event
                            // it delivers.
                            sendEvent(callbackContext, "closed", null, false);
                        }
                    };
                    mapFragment.addPinsToMap(pins);
                    // Only the first pin marked to show directions gets a route.
                    for (PinObject pin : pins) {
                        if (pin.isShowDirections()) {
                            mapFragment.showDirection(pin);
                            break;
                        }
                    }
                }
            });
            // NO_RESULT with keepCallback tells the bridge there is no answer yet but keeps the
            // callback for the events above.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            return true;
        }
        // Each remaining action builds its UI work here, and all of them share the check below.
        final Runnable job;
        if ("addPins".equals(action)) {
            final List<PinObject> pins = readPins(args.getJSONArray(0));
            job = new Runnable() {
                @Override
                public void run() {
                    mapFragment.addPinsToMap(pins);
                }
            };
        } else if ("removeAllPins".equals(action)) {
            job = new Runnable() {
                @Override
                public void run() {
                    mapFragment.removeAllPins();
                }
            };
        } else if ("updateConfiguration".equals(action)) {
            final MapViewVisualConfiguration configuration = new MapViewVisualConfiguration(args.getJSONObject(0));
            job = new Runnable() {
                @Override
                public void run() {
                    mapFragment.updateVisualConfiguration(configuration);
                }
            };
        } else if ("hideMap".equals(action)) {
            job = new Runnable() {
                @Override
                public void run() {
                    mapFragment.dismiss();
                    mapFragment = null;
                }
            };
        } else {
            // An unknown action returns false, which Cordova reports to the page as an invalid
            // action.
            return false;
        }
        // Runs after the showMap work queued before it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A hideMap run earlier leaves null here, so a later call errors instead of
                // touching a dismissed dialog.
                if (mapFragment == null) {
                    callbackContext.error("The map is not shown");
                } else {
                    job.run();
                    callbackContext.success();
                }
            }
        });
        return true;
    }

    private static List<PinObject> readPins(JSONArray values) throws JSONException {
        List<PinObject> result = new ArrayList<>(values.length());
        for (int i = 0; i < values.length(); ++i) {
            result.add(new PinObject(values.getJSONObject(i)));
        }
        return result;
    }

    private static void sendEvent(CallbackContext callbackContext, String event, Integer index, boolean keepCallback) {
        try {
            // putOpt skips a null index, so a close sends {"event":"closed"} while a pin sends
            // e.g. {"event":"pinSelected","index":2}.
            PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject().put("event", event).putOpt("index", index));
            result.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            // Plain keys and values; cannot happen.
        }
    }

    /**
     * What the map shows: the user's coordinates (null when unknown) and the diameter in metres
     * visible across the map. A negative diameter means: don't zoom to the user's first location fix.
     */
    public static class MapViewVisualConfiguration {
        /**
         * The Earth's equatorial circumference in metres, which spans the whole world at zoom 0.
         */
        private static final double EARTH_CIRCUMFERENCE = 40075016.686;
        public LatLng usersCoordinates;
        public double visibleDiameter;

        public MapViewVisualConfiguration(JSONObject value) throws JSONException {
            // Without lat the coordinates stay null; with lat, lon must also be present, or
            // getDouble throws.
            if (value.has("lat")) {
                usersCoordinates = new LatLng(value.getDouble("lat"), value.getDouble("lon"));
            }
            // The diameter is required; getDouble throws when it is missing.
            visibleDiameter = value.getDouble("diameter");
        }

        /**
         * @return the zoom at which the diameter spans the map, log2(circumference / diameter),
         * kept within the map's zoom range. The sign of the diameter is ignored.
         */
        public float convertDiameterToZoomLevel(GoogleMap map) {
            // Example: a 1000 m diameter gives log2(40075016.686 / 1000) ≈ 15.29. A zero diameter
            // makes the ratio infinite, so the clamp returns the maximum zoom.
            double zoom = Math.log(EARTH_CIRCUMFERENCE / Math.abs(visibleDiameter)) / Math.log(2);
            return (float) Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
        }
    }
}
