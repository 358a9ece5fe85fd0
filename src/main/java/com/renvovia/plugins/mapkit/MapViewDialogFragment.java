package com.renvovia.plugins.mapkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.general.Logger;
import com.evdeto.general.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Represents fragment which shows map dialog.
 */
public class MapViewDialogFragment extends DialogFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Tag which is used to show the dialog.
     */
    public static final String DIALOG_TAG = "dialog_map_view";
    /**
     * Shared by every instance but never read here; onConnected builds its own request instead.
     * The interval is 20 minutes (20 * 60 * 1000 ms) and the fastest interval is 16 ms.
     */
    private static final LocationRequest REQUEST = LocationRequest.create().
            setInterval(20 * 60 * 1000).
            setFastestInterval(16).
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private GoogleApiClient googleApiClient;
    private List<PinObject> mapPins;
    private MapViewWindowAdapter mapViewWindowAdapter;
    private MapView mapView;
    public IOnPinSelectedDelegate pinSelectedDelegate;
    /**
     * Maps a marker id to the index of its pin in mapPins. addPinsToMap rebuilds it each time, so
     * stale ids from cleared markers are removed.
     */
    private HashMap<String, Integer> markerToPinIndex = new HashMap<>();
    private boolean isMapZoomed = false;
    private MapKit.MapViewVisualConfiguration visualConfiguration;
    private MapDirectionAsyncTask routeAsyncTask;
    private Location recentUsersLocation = null;
    private RouteInformation recentRouteInformation;
    private boolean shouldDrawRouteOnLocationUpdate = false;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private LocationRequest mLocationRequest;
    private GoogleMap.OnInfoWindowClickListener onPinClickedListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // A null result means the marker was not added from the pin list, for example the
            // route end point.
            final Integer index = markerToPinIndex.get(marker.getId());
            // Markers not created from pins (e.g. the route end point) have no index.
            if (index == null) {
                return;
            }
            if (pinSelectedDelegate != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The delegate receives a one-based index, so the first pin is reported as
                        // 1. Zero and negative values are therefore free to mean "nothing
                        // selected".
                        pinSelectedDelegate.onSelectedPinWithIndex(index + 1);
                    }
                });
            }
        }
    };

    /**
     * Shows dialog. Any dialog already shown with the same tag is removed first.
     *
     * @param context           Activity which is going to show dialog.
     * @param visualConfigurator Configuration object.
     * @return instance of fragment.
     */
    public static MapViewDialogFragment Show(Activity context, MapKit.MapViewVisualConfiguration visualConfigurator) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = context.getFragmentManager().beginTransaction();
        // A dialog left under the same tag is removed in the same transaction that shows the new
        // one, so only one map dialog is attached at a time.
        Fragment prev = context.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        MapViewDialogFragment result = new MapViewDialogFragment();
        // This is set before show() so that onResume can already zoom to the user's coordinates.
        result.visualConfiguration = visualConfigurator;
        result.setStyle(STYLE_NORMAL, Util.getResourcesId("Fullscreen.Dialog", "style"));
        result.show(ft, DIALOG_TAG);
        return result;
    }

    /**
     * Changes visual configuration object.
     * @param visualConfigurator new visual configuration object.
     */
    public void updateVisualConfiguration(MapKit.MapViewVisualConfiguration visualConfigurator) {
        visualConfiguration = visualConfigurator;
        // Callers must pass a non-null configuration, because it is dereferenced here.
        zoomMapWithCenter(visualConfiguration.usersCoordinates);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapViewWindowAdapter = new MapViewWindowAdapter(getActivity());
        // Initializes Maps before any MapView is inflated in onCreateView, so camera and marker
        // factories can be used.
        MapsInitializer.initialize(getActivity());

        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(Util.getResourcesId("mapview_frame_layout", "layout"), null);
        mapView = (MapView) result.findViewById(Util.getResourcesId("mapview", "id"));
        // The MapView has to be forwarded the lifecycle calls by hand; onResume and onPause below
        // forward theirs.
        mapView.onCreate(savedInstanceState);
        result.findViewById(Util.getResourcesId("map_view_button_back", "id")).setOnClickListener(onBackButtonClickListener);
        setupMapView();
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Make it full screen.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Pins passed in before the view existed were only stored, so they are drawn now.
        if (mapPins != null) {
            // Something set pins before onStart() function being called which means we need to add them now.
            addPinsToMap(mapPins);
        }
    }

    @Override
    public void onStop() {
        if (routeAsyncTask != null) {
            // Cancels a route lookup that is still running, so its result is not drawn on a
            // stopped dialog.
            routeAsyncTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Connect to location services.
        if (!googleApiClient.isConnected())
            googleApiClient.connect();
        // Zoom map with user's coordinates.
        if (!isMapZoomed && visualConfiguration != null) {
            zoomMapWithCenter(visualConfiguration.usersCoordinates);
        }
        // The flag is reset so that the next location fix after resuming re-centres the map on the
        // live position.
        isMapZoomed = false;
    }

    @Override
    public void onPause() {
        // Disconnecting stops location updates while the dialog is paused. onResume reconnects.
        googleApiClient.disconnect();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Tell about the close.
        if (pinSelectedDelegate != null) {
            pinSelectedDelegate.onClosed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Adds pins (markers) to the map.
     *
     * @param pins corresponding objects.
     */
    public void addPinsToMap(List<PinObject> pins) {
        // The list is stored even when the view does not exist yet, so onStart can draw it later.
        mapPins = pins;
        if (mapView != null) {
            final List<MarkerOptions> pinViews = generatePinViews(mapPins);
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            // clear() also removes any route polylines and the end marker.
                            googleMap.clear();
                            markerToPinIndex.clear();
                            for (int i = 0; i < pinViews.size(); ++i) {
                                MarkerOptions view = pinViews.get(i);
                                Marker marker = googleMap.addMarker(view);
                                // Saving markers id with pin`s index.
                                markerToPinIndex.put(marker.getId(), i);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Draws the route right away or immediately it acquires user's location.
     *
     * @param endPoint end of the route.
     */
    public void showDirection(PinObject endPoint) {
        // Only one route lookup runs at a time, and a newer request replaces the older one.
        if (routeAsyncTask != null) {
            routeAsyncTask.cancel(true);
            routeAsyncTask = null;
        }
        // Requires visualConfiguration to be set. Each call starts a new route to the given end
        // point, from the configured coordinates or else the latest location fix.
        recentRouteInformation = new RouteInformation(visualConfiguration.usersCoordinates, endPoint, RouteInformation.MODE_DRIVING);
        // With no start point and no location fix, the request is deferred. onLocationChanged
        // calls this method again once a fix arrives.
        if (recentUsersLocation == null && recentRouteInformation.startPoint == null) {
            // If there is no location lets set routine to draw immediately it acquires users coordinates.
            shouldDrawRouteOnLocationUpdate = true;
            return;
        }
        if (recentRouteInformation.startPoint == null) {
            recentRouteInformation.startPoint = new LatLng(recentUsersLocation.getLatitude(), recentUsersLocation.getLongitude());
        }
        routeAsyncTask = new MapDirectionAsyncTask(onRouteBuilt);
        routeAsyncTask.execute(recentRouteInformation);
    }

    /**
     * Setups map view with corresponding parameters.
     */
    private void setupMapView() {
        // Posting the work and using getMapAsync lets these calls work from any thread and before
        // the map is ready.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setInfoWindowAdapter(mapViewWindowAdapter);
                        googleMap.setOnInfoWindowClickListener(onPinClickedListener);
                        googleMap.getUiSettings().setZoomControlsEnabled(true);

                        // Add user's view
                        googleMap.setMyLocationEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Removes all pins which were added to the map.
     */
    public void removeAllPins() {
        // mapPins is still null when no pins were ever added.
        if (mapPins != null) {
            mapPins.clear();
        }
        if (mapView != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.clear();
                        }
                    });
                }
            });
        }
    }

    /**
     * Generates marker options for the given pins.
     * @param pins array of pins which need visualisation.
     * @return List of generated visuals of pins.
     */
    private List<MarkerOptions> generatePinViews(List<PinObject> pins) {
        List<MarkerOptions> result = new ArrayList<>(pins.size());
        for (PinObject pin : pins) {
            result.add(pin.createMarkerOptionsView());
        }
        return result;
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The request is created once and reused on reconnects. It asks for high-accuracy updates
        // every second.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(1000 * 1);
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.d(DIALOG_TAG, "Location suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.e(DIALOG_TAG, connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix after a reset moves the camera. A negative visibleDiameter turns off
        // zooming to the user, and it also skips storing that first location.
        if (!isMapZoomed) {
            isMapZoomed = true;
            if (visualConfiguration.visibleDiameter < 0) {
                return;
            }
            LatLng userLocation = new LatLng(
                    location.getLatitude(),
                    location.getLongitude());
            zoomMapWithCenter(userLocation);
        }
        recentUsersLocation = location;

        if (shouldDrawRouteOnLocationUpdate && recentRouteInformation != null) {
            showDirection(recentRouteInformation.endPoint);
            shouldDrawRouteOnLocationUpdate = false;
        }
    }

    /**
     * Centers the camera on the given point using the configured zoom level.
     *
     * @param center where user wants to have camera.
     */
    private void zoomMapWithCenter(final LatLng center) {
        if (center == null || mapView == null) {
            return;
        }
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // The configuration turns its visible diameter into a zoom level for this
                        // map.
                        float zoomLevel = visualConfiguration.convertDiameterToZoomLevel(googleMap);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
                        // moveCamera jumps to the position, then zooms in a 500 ms animation to
                        // the same level.
                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 500, null);
                    }
                });
            }
        });
    }

    private MapDirectionAsyncTask.IOnRouteRetrievedDelegate onRouteBuilt = new MapDirectionAsyncTask.IOnRouteRetrievedDelegate() {
        @Override
        public void onRouteBuilt(final RouteInformation routeInformation) {
            recentRouteInformation = routeInformation;
            // An empty result means no route was found.
            if (routeInformation.decodedPolyLines.size() == 0) {
                // Make sure the routine has been really built.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Routine Error")
                        .setMessage("Routine not found")
                        .setNegativeButton("Close", null)
                        .show();
            } else {
                // Creates polyline request.
                final List<PolylineOptions> polylines = new ArrayList<>(routeInformation.decodedPolyLines.size());
                int mainColor = Color.BLUE;
                // This subtracts 0x66 from the alpha byte: 0xFF0000FF becomes 0x990000FF, which is
                // the same blue at about 60% opacity.
                int minorColor = Color.BLUE - 0x66000000;
                int lineColor = mainColor;
                for (int i = 0; i < routeInformation.decodedPolyLines.size(); ++i) {
                    PolylineOptions rectLine = new PolylineOptions();
                    rectLine.addAll(routeInformation.decodedPolyLines.get(i));
                    rectLine.color(lineColor);
                    // Only the first polyline is blue others a faded.
                    lineColor = minorColor;
                    polylines.add(rectLine);
                }
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // Add route polylines.
                                for (PolylineOptions polyLine: polylines) {
                                    googleMap.addPolyline(polyLine);
                                }
                                // Set finish marker.
                                googleMap.addMarker(routeInformation.endPoint.createMarkerOptionsView());
                            }
                        });
                    }
                });
            }
        }
    };

    /**
     * Handles the back button; reports -1 as the selected index.
     */
    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        // Clicking the back button reports -1, not a pin index. It does not close the dialog
        // itself.
        @Override
        public void onClick(View v) {
            if (pinSelectedDelegate != null) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pinSelectedDelegate.onSelectedPinWithIndex(-1);
                    }
                });
            }
        }
    };

    public interface IOnPinSelectedDelegate {
        /**
         * Callback, called when pin is selected.
         *
         * @param index which represent the pin position. Negative index means that nothing was selected.
         */
        void onSelectedPinWithIndex(int index);

        /**
         * Called when dialog is going to be closed.
         */
        void onClosed();
    }
}
