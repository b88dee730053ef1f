/*
 * Connects Android location services to a Unity game. The game calls the public methods to ask for
 * permission, set a priority, start or stop updates, and read the latest fix. Once
 * StartLocationUpdates registers this activity with LocationManager on the provider that
 * findHighAccuracyProvider picks, each fix arrives in onLocationChanged. There it is stored in
 * lastLocation and sent to the Unity object SpeedLogReceiver as formatted strings through
 * UnitySendMessage. UpdateGPS fills lastLocation once from the fused provider without sending
 * anything to Unity. The shared state is lastLocation, locationManager and bestProvider, and the
 * getters need a non-null lastLocation, so callers check HasLocation first.
 */
package com.drariro.unitylocactivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public class UnityLocationActivity extends UnityPlayerActivity implements LocationListener {
    public static final String RECEIVE_MESSAGE_FUNCTION = "ReceiveDeviceMessage";
    /**
     * Used as the minimum time in milliseconds between LocationManager updates, and reported to
     * Unity as both interval and fastestInterval.
     */
    public static final int DEFAULT_INTERVAL = 500;
    public static final int DEFAULT_FASTEST_INTERVAL = 1000;
    public static final String SPEED_SAMPLE_LOGGER_FUNCTION = "LogDeviceSpeedSample";
    public static final String SPEED_ACCURACY_FUNCTION = "ReceiveLastAccuracy";
    public static final String SPEED_SETTINGS_LOGGER_FUNCTION = "LogDeviceSettingsUpdate";
    public static final String SPEED_LOGGER_NAME = "SpeedLogReceiver";
    public static final String LOCATION_PERMISSION_DENIED_MESSAGE = "LocationPermissionDenied";
    public static final String TAG_ACTIVITY = "UnityLocationActivity";
    public static final String TAG_ACTIVITY_WARNING = "UnityLocationActivity Warning:";
    /**
     * This request code links the prompts in RequestLocationPermission and UpdateGPS to the
     * matching case in onRequestPermissionsResult, so the values must stay equal.
     */
    private static final int PERMISSIONS_FINE_LOCATION = 117;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationCallback locationCallback;
    /**
     * Both onLocationChanged and the UpdateGPS success listener write this field, and the newest
     * write wins; it is null until the first fix arrives.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    /**
     * Holds the name of the chosen provider. It is recomputed whenever any provider is enabled or
     * disabled, and is null when no enabled provider matches.
     */
    private String bestProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG_ACTIVITY, "On create called");
        // The priority setters change this object and test it for null, because they can be called
        // before it exists.
        locationRequest = LocationRequest.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this listener after destruction so LocationManager stops calling into this
        // activity.
        StopLocationUpdates();
    }

    // handle permission prompt results here
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 117 is handled here. A grant sends nothing to Unity; only a denial is
        // reported, as LocationPermissionDenied through ReceiveDeviceMessage.
        switch (requestCode) {
            case PERMISSIONS_FINE_LOCATION:
                // An empty result means the request was cancelled, so the permission was not granted.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ShowToast("This app requires Fine Location Permissions to work correctly.");
                    sendUnityMessage(LOCATION_PERMISSION_DENIED_MESSAGE);
                }
        }
    }

    // get location updates from the Android LocationManager, the main way this is used.
    @Override
    public void onLocationChanged(@NonNull Location location) {
        // The field must be set before logging, because sendUnityLocationLog reads every value
        // back through the getters.
        lastLocation = location;
        sendUnityLocationLog();
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        LocationListener.super.onProviderEnabled(provider);
        // Picks a provider again, for example falling back to the criteria search when GPS is
        // turned off. The running registration keeps its old provider until StartLocationUpdates
        // is called again.
        bestProvider = findHighAccuracyProvider();
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        LocationListener.super.onProviderDisabled(provider);
        bestProvider = findHighAccuracyProvider();
    }

    public void ShowToast(String message) {
        // The toast uses Unity's current activity as its context rather than this instance.
        Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
    }

    public void RequestLocationPermission() {
        // The user's answer comes back through onRequestPermissionsResult with code 117.
        UnityPlayer.currentActivity.requestPermissions(new String[] {
                android.Manifest.permission.ACCESS_FINE_LOCATION
        }, PERMISSIONS_FINE_LOCATION);
    }

    public void SetPriorityBalanced() {
        if (locationRequest != null) {
            // Only the request object changes here; the settings log that follows reports the
            // provider and interval, not the priority.
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            sendUnitySettingsLog();
        } else {
            Log.w(TAG_ACTIVITY_WARNING, "Location request does not exist; cannot set balanced accuracy.");
        }
    }

    public void SetPriorityHighAccuracy() {
        if (locationRequest != null) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            sendUnitySettingsLog();
        } else {
            Log.w(TAG_ACTIVITY_WARNING, "Location request does not exist; cannot set high accuracy.");
        }
    }

    public void StartLocationUpdates() {
        // Without fine location permission, the user sees a toast and no updates are registered.
        if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ShowToast("This app requires Fine Location Permissions to work correctly.");
            return;
        }

        if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Make sure that the location manager and a provider exist.
            if (locationManager == null || bestProvider == null) {
                Log.w(TAG_ACTIVITY_WARNING, "Location Manager or provider null; trying to fix");
                // findHighAccuracyProvider creates locationManager itself when it is missing, and
                // the next line then looks it up again from the system service. The settings log
                // lets Unity see the new provider.
                bestProvider = findHighAccuracyProvider();
                locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(LOCATION_SERVICE);
                sendUnitySettingsLog();
            }
            // With no enabled provider there is nothing to register. Otherwise updates are
            // requested every 500 ms with a minimum distance of 0, so no fix is filtered out by
            // distance.
            if (bestProvider == null) {
                Log.w(TAG_ACTIVITY_WARNING, "No enabled location provider; cannot start location updates.");
                return;
            }

            // Assuming null fixed; register to receive normal OS Location updates.
            locationManager.requestLocationUpdates(bestProvider, DEFAULT_INTERVAL, 0, this);
        }
    }
    public void StopLocationUpdates() {
        if (locationManager != null) {
            // Unregisters only this listener; the null check makes this a no-op when updates were
            // never started.
            locationManager.removeUpdates(this);
        }
    }

    // The group below may be used to communicate what the app already knows to the game; in this case
    // the game wouldn't have to keep a local copy of these values in case it needs to check and they haven't
    // been received yet.
    public boolean HasLocationPermission() {
        // Checks only fine location permission; coarse location alone returns false.
        return (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Call this before any getter below, since each of them dereferences lastLocation and throws
     * NullPointerException while it is null.
     */
    public boolean HasLocation() { return (lastLocation != null); }
    public boolean HasSpeed() { return (lastLocation.hasSpeed()); }
    public boolean IsMock() { return (lastLocation.isFromMockProvider()); }
    public double GetLatitude() { return lastLocation.getLatitude(); }
    public double GetLongitude() { return lastLocation.getLongitude(); }
    /**
     * The value is in metres per second, widened from float to double.
     */
    public double GetSpeed() { return lastLocation.getSpeed(); }
    public float GetAccuracy() { return lastLocation.getAccuracy(); }
    /**
     * Milliseconds since the Unix epoch, in UTC.
     */
    public long GetTime() { return lastLocation.getTime(); }
    public String GetProvider() { return lastLocation.getProvider(); }

    // Requests the last known location once from the fused location provider.
    @SuppressLint("MissingPermission")
    public void UpdateGPS() {
        Log.i(TAG_ACTIVITY, "requesting one location update");
        // A new client is created on every call.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // getLastLocation returns the cached fix rather than requesting a new one. Its success
            // result can be null, which sets HasLocation back to false.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(UnityPlayer.currentActivity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    lastLocation = location;
                    Log.i(TAG_ACTIVITY, "Location received");
                }
            });
        } else {
            // When permission is missing, the method only asks for it; nothing retries afterwards,
            // so the game must call UpdateGPS again once permission is granted.
            UnityPlayer.currentActivity.requestPermissions(new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            }, PERMISSIONS_FINE_LOCATION);
        }
    }

    private void sendUnityLocationLog() {
        // Speed is converted from m/s to km/h.
        String message = String.format("event: sampleCollected;initiatedBy: %s;sampleUse: collected;timestamp: %d;latitude: %f;longitude: %f;accuracy: %f;dMSpeed: %f; provider: %s", TAG_ACTIVITY, GetTime(), GetLatitude(), GetLongitude(), GetAccuracy(), (GetSpeed() * 3.6), GetProvider());
        // Accuracy is sent first as a plain float string, so the receiver can use it without
        // parsing the sample line.
        UnityPlayer.UnitySendMessage(SPEED_LOGGER_NAME, SPEED_ACCURACY_FUNCTION, Float.toString(GetAccuracy()));
        UnityPlayer.UnitySendMessage(SPEED_LOGGER_NAME, SPEED_SAMPLE_LOGGER_FUNCTION, message);
    }

    private void sendUnitySettingsLog() {
        // The interval value of 500 fills both interval fields, and a null bestProvider is printed
        // as null.
        String output = String.format("event: settingsUpdate;initiatedBy: %s;fastestInterval: %d;interval: %d;provider: %s;distanceFilter: unsupported;desiredAccuracy: unsupported;activityType: unsupported", TAG_ACTIVITY, DEFAULT_INTERVAL, DEFAULT_INTERVAL, bestProvider);
        UnityPlayer.UnitySendMessage(SPEED_LOGGER_NAME, SPEED_SETTINGS_LOGGER_FUNCTION, output);
    }

    private void sendUnityMessage(String message) {
        // Sends a plain status string to the receiver's ReceiveDeviceMessage function.
        UnityPlayer.UnitySendMessage(SPEED_LOGGER_NAME, RECEIVE_MESSAGE_FUNCTION, message);
    }

    private String findHighAccuracyProvider() {
        // Here we are trying to determine what the best possible provider is; if GPS is enabled, we will use it. Otherwise we will fall back to the best enabled provider matching the criteria.
        String returnProvider = null;

        // The manager is created here when missing, so this method also initialises
        // locationManager as a side effect.
        if (locationManager == null) locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(LOCATION_SERVICE);
        // GPS is chosen whenever it is enabled. Otherwise getBestProvider searches only enabled
        // providers for fine, high-accuracy ones at high power, and can return null.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            returnProvider = LocationManager.GPS_PROVIDER;
        } else {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            returnProvider = locationManager.getBestProvider(criteria, true);
        }

        return returnProvider;
    }
}
