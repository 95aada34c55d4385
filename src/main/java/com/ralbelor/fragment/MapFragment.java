/*
 * Wraps the Google map fragment with location display and helpers for camera moves and markers.
 * The map arrives asynchronously: onViewCreated requests it, and onMapReady stores it in googleMap
 * and turns on the my-location layer when both location permissions are held. Permissions are
 * requested in onAttach, and the grant callback turns on the same layer if the map is already
 * ready. The first location fix centers the camera once, and the public helpers that use googleMap
 * without a null check need onMapReady to have run first.
 */
package com.ralbelor.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.ralbelor.R;
import com.ralbelor.helper.LocationHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private GoogleMap googleMap;
    /**
     * Set on the first location fix so that later fixes update currentLocation without moving the
     * camera again.
     */
    private boolean isShowedLocation;
    private Location currentLocation;

    /**
     * Zoom level used by moveToPosition.
     */
    private static final float ZOOM_VALUES = 17f;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);

        // When device location is off, a dialog offers to open the location settings. If no
        // activity handles that intent, the error is swallowed and the dialog simply closes.
        if (!LocationHelper.isLocationEnable(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.location_not_available, getString(R.string.app_name)))
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PermissionListener permissionlistener = new PermissionListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onPermissionGranted() {
                // If the map is not ready yet, onMapReady's own permission check enables the layer
                // later.
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .check();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        // Both fine and coarse location must be granted; with only one, the my-location layer
        // stays off.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        // The my-location button is enabled whatever the permissions are.
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                // Only the first fix moves the camera, so the user can pan freely afterward.
                if (!isShowedLocation) {
                    isShowedLocation = true;
                    moveToPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                }
                currentLocation = location;
            }
        });
    }

    public void moveToPosition(LatLng position) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM_VALUES));
    }

    /**
     * Places one marker per position with the custom marker icon and returns them in the same
     * order, so the caller can later pass the list to clearMarker.
     */
    public List<Marker> addMarkers(List<LatLng> positions) {
        List<Marker> markers = new ArrayList<>();
        for (LatLng position : positions) {
            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_marker);
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(position.latitude, position.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(marker));
            markers.add(googleMap.addMarker(markerOptions));
        }
        return markers;
    }

    /**
     * Removes all markers and other drawn content, and does nothing before the map is ready.
     */
    public void clear() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    public void clearMarker(List<Marker> markers) {
        for (Marker marker : markers) {
            marker.remove();
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (googleMap != null) {
            googleMap.setPadding(left, top, right, bottom);
        }
    }

    /**
     * An empty collection leaves the camera as it is. Otherwise the bounds cover every point, with
     * padding in pixels around them, and the camera jumps there without animation.
     */
    public void moveToBoundsAnimate(Collection<LatLng> objects, int padding) {
        if (objects.size() > 0) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng object : objects) {
                builder.include(object);
            }
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
        }
    }

    public void addMarker(LatLng position, String title) {
        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(position.latitude, position.longitude)).title(title);
        // Clearing first removes every earlier marker, so only this titled marker remains.
        googleMap.clear();
        googleMap.addMarker(markerOptions);
        // Uses zoom 14, wider than the 17 that moveToPosition uses.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(14).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
