/*
 * Finds the device's current position for the settings screen and keeps coordinates and an address
 * text in the default shared preferences. startLocationUpdates tries a single GPS fix through
 * LocationManager only when the network provider is off, GPS is on and fine location is granted.
 * Otherwise it checks the location settings with Play services and requests fused high-accuracy
 * updates. Either path passes the fix to the settings fragment's tryToFindAddress, after arming a
 * 60-second check on the activity. stopLocationUpdates removes both the listener and the fused
 * callback, and getLocationAddress reverse-geocodes a fix off the main thread.
 */
package sk.obdelio.app.kalendarpl.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import sk.obdelio.app.kalendarpl.R;
import sk.obdelio.app.kalendarpl.SettingsActivity;

/**
 * Trieda na vytiahnutie aktualnych gps suradnic. Snazi sa to ziskat pomocou GPS_PROVIDER, ak
 * by to nebol uspech, pouzije FusedLocationProviderClient.
 */
public class LocationProvider {
    private static final String TAG = "LocationProvider";

    /**
     * Request code given to startResolutionForResult, so the activity's onActivityResult sees it
     * when the user leaves the location settings dialog.
     */
    public static final int REQUEST_LOCATION_CHECK_SETTINGS = 100;

    /**
     * Owning activity, used as the Context for system services and Play services clients and as
     * the host for dialogs, toasts and the settings fragment.
     */
    private SettingsActivity activity;
    private LocationManager mLocationManager;
    /**
     * Listener for the one-shot GPS fix; it is also the key that removeUpdates uses to cancel that
     * request.
     */
    private LocationListener mLocationListener;

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Callback for fused updates; the same instance must be passed to removeLocationUpdates, so it
     * is created once in init and reused.
     */
    private LocationCallback mLocationCallback;
    /**
     * Fused updates are asked for every 10000 ms, and the fastest accepted rate is half that, 5000
     * ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Preference key for the serialized MyCoordinates string.
     */
    private static final String SUNRISE_SUNSET_COORDINATES = "sunrise_sunset_coordinates";
    /**
     * Preference key for the free-text address of the user's own location.
     */
    private static final String OWN_LOCATION_ADDRESS = "sunrise_sunset_own_location_address";


    /**
     * Receives the geocoder's result list on the main thread; getLocationAddress never calls it if
     * the lookup failed.
     */
    public static abstract class OnGeocoderFinishedListener {
        public abstract void onFinished(List<Address> addressList);
    }


    /**
     * Builds both location sources right away, so the stop methods can run even before any search
     * has started.
     */
    public LocationProvider(SettingsActivity activity) {
        this.activity = activity;
        this.init();
    }


    @SuppressLint("MissingPermission")
    private void init() {
        this.mLocationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);

        this.mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "in LocationListener.onLocationChanged()");
                // The fragment may be gone by the time the fix arrives; in that case the fix is
                // dropped.
                if (activity.getSettingsFragment() != null) {
                    Log.d(TAG, "in LocationListener.onLocationChanged() - settingsFragment != null");
                    activity.getSettingsFragment().tryToFindAddress(location);
                }
            }

            public void    onStatusChanged(String provider, int status, Bundle extras) {
                Log.i(TAG, "in LocationListener.onStatusChanged()");
            }

            public void	onProviderEnabled(String provider) {
                Log.i(TAG, "in LocationListener.onStatusChanged()");
            }

            public void onProviderDisabled(String provider) {
                Log.i(TAG, "in LocationListener.onStatusChanged()");
            }
        };

        // v pripade, ze by locationListener nic nenasiel
        this.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this.activity);
        // Handles the first fused result and then stops all updates, so each search yields at most
        // one result.
        this.mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
              super.onLocationResult(locationResult);
                Log.i(TAG, "onLocationResult called");

                Location location = locationResult.getLastLocation();
                // A missing fix and a missing fragment share one branch: the progress dialog is
                // closed and a "no location" message is shown.
                if ((location == null) || (activity.getSettingsFragment() == null)) {
                    activity.dismissProgressDialog();
                    AppUtils.showToastOrSnackbar(activity, R.string.no_location_returned);
                    // The fragment is checked again because this branch is also reached when the
                    // fix is null but the fragment exists; it then falls back to the standard
                    // location.
                    if (activity.getSettingsFragment() != null) {
                        activity.getSettingsFragment().setStandardLocation();
                    }
                } else {
                    activity.getSettingsFragment().tryToFindAddress(location);
                }

                stopLocationUpdates();
            }
        };
    }

    /**
     * Two paths: an early return after the GPS single-update request, or a fall-through to the
     * fused-provider settings check. The network-provider-enabled case skips GPS and takes the
     * fused path.
     */
    private void startLocationUpdates(Context context) {
        Log.i(TAG, "in startLocationUpdates()");
        // Clears any coordinates left from an earlier search before a new one starts.
        SettingsActivity.receivedCoordinates = null;

        if (this.mLocationManager != null) {
            if (this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.i(TAG, "NETWORK_PROVIDER enabled");
            } else {
                if (this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // GPS is used only with fine-location permission; without it control also
                    // falls through to the fused path.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "GPS_PROVIDER enabled & access to fine location granted");
                        this.activity.showProgressDialog(R.string.sunrise_sunset_searching_location);

                        // The timeout runnable is stored on the activity, then posted to the main
                        // looper to run checkIfApplicationGotGpsInfo after 60000 ms, or 60 s.
                        Handler handler = new Handler(Looper.getMainLooper());
                        this.activity.checkIfApplicationGotGpsInfoRunnable = new Runnable() {
                            @Override
                            public void run() {
                                activity.checkIfApplicationGotGpsInfo();
                            }
                        };
                        handler.postDelayed(this.activity.checkIfApplicationGotGpsInfoRunnable, 60000L);
                        // A single update, so the listener gets at most one fix for this request.
                        this.mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                                this.mLocationListener, Looper.myLooper());
                        return;
                    }
                }
            }
        }

        Log.i(TAG, "going to check availability of Google services");
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this.activity);
        Log.i(TAG, "status = " + status);
        // The dialog is shown when Play services is not available, and the method then carries on
        // to the settings check.
        if (status != ConnectionResult.SUCCESS) {
            this.activity.showGoogleServicesNotAvailableDialog();
        }

        // High-accuracy request reused both for the settings check and for the actual updates once
        // the check succeeds.
        final LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        //Get the location settings
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        //Add location requests to the builder
        builder.addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        //Check whether location settings are satisfied
        SettingsClient settingsClient = LocationServices.getSettingsClient(this.activity);
        // Both listeners are bound to the activity, so they run on its main thread while it is
        // active.
        settingsClient.checkLocationSettings(builder.build())
                //All location settings are satisfied. The client can initialize location requests here
                .addOnSuccessListener(this.activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");
                        activity.showProgressDialog(R.string.sunrise_sunset_searching_location);

                        Handler handler = new Handler(Looper.myLooper());
                        activity.checkIfApplicationGotInfoFromLocationServicesRunnable = new Runnable() {
                            @Override
                            public void run() {
                                activity.checkIfApplicationGotInfoFromLocationServices();
                            }
                        };
                        // Arms the 60 s fused-provider timeout check before requesting updates,
                        // mirroring the GPS path.
                        handler.postDelayed(activity.checkIfApplicationGotInfoFromLocationServicesRunnable, 60000L);

                        //Initialize location requests here
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                                Looper.myLooper());
                    }
                })
                .addOnFailureListener(this.activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(TAG, "OnFailureListener.onFailure called");

                        // The failure is read as an ApiException to choose between a resolvable
                        // settings dialog and an error dialog.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case CommonStatusCodes.RESOLUTION_REQUIRED:
                                Log.d(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    Log.d(TAG, "Trying to start location settings dialog");

                                    // Show the dialog by calling startResolutionForResult()
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Opens the system dialog that lets the user change location
                                    // settings; the answer comes back to the activity under
                                    // REQUEST_LOCATION_CHECK_SETTINGS.
                                    rae.startResolutionForResult(activity, REQUEST_LOCATION_CHECK_SETTINGS);
                                    Log.d(TAG, "End of trying to start location settings dialog");
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.d(TAG, "IntentSender.SendIntentException");
                                    activity.showNotAbleToStartLocationSettingsDialog();
                                } catch (ClassCastException cce) {
                                    Log.d(TAG, "ClassCastException");
                                    activity.showNotAbleToStartLocationSettingsDialog();
                                }
                                Log.d(TAG, "End of RESOLUTION_REQUIRED");
                                break;

                            // The settings cannot be changed from here, so only an error dialog is
                            // shown.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                Log.e(TAG, "Location settings can't be changed to meet the requirements");
                                activity.showNotAbleToStartLocationSettingsDialog();
                                break;

                            default:
                                Log.e(TAG, "Unsuccesful try to show location settings dialog - other error");
                                activity.showNotAbleToStartLocationSettingsDialog();
                                break;
                        }
                    }
                });

    }

    @SuppressLint("MissingPermission")
    public void stopLocationUpdates() {
        if (this.mLocationManager != null) {
            this.mLocationManager.removeUpdates(this.mLocationListener);
        }

        if (this.mFusedLocationClient != null) {
            this.mFusedLocationClient.removeLocationUpdates(this.mLocationCallback);
        }
    }


    /**
     * Cancels only the GPS listener and leaves any fused updates running.
     */
    public void stopLocationListener() {
        if (this.mLocationManager != null) {
            this.mLocationManager.removeUpdates(this.mLocationListener);
        }
    }

    /**
     * Cancels only the fused updates and leaves any GPS request running.
     */
    public void stopLocationCallback() {
        if (this.mFusedLocationClient != null) {
            this.mFusedLocationClient.removeLocationUpdates(this.mLocationCallback);
        }
    }


    @SuppressWarnings({ "unchecked", "deprecation" })
    public void getLocationAddress(final Location location, final OnGeocoderFinishedListener onGeocoderFinishedListener) {
        // Raw AsyncTask: the geocoder lookup runs in doInBackground and the result is delivered in
        // onPostExecute on the main thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                List<Address> addresses = null;
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                try {
                    // Asks for at most one address for the fix's latitude and longitude; on
                    // IOException the list stays null.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ie) {
                    // no address, the listener is not notified
                }
                return addresses;
            }

            @Override
            protected void onPostExecute(Object addresses) {
                // A null list, from failure, or a null listener means no callback; an empty list
                // is still delivered.
                if ((addresses != null) && (onGeocoderFinishedListener != null)) {
                    onGeocoderFinishedListener.onFinished((List<Address>) addresses);
                }
            }
        }.execute();
    }


    /**
     * Fallback when nothing is stored: 51°45'33"N, 19°27'21"E.
     */
    public static MyCoordinates getDefaultLocation() {
        return new MyCoordinates(51, 45, 33, true, 19, 27, 21, true);
    }

    public void getAndStoreCurrentLocation(Context context) {
        this.startLocationUpdates(context);
    }



    /**
     * Stores the coordinates as a semicolon string, for example "51;45;33;N;19;27;21;E"; commit()
     * writes synchronously and its result is ignored.
     */
    public static void storeCoordinatesToSharedPreferences(Context context, MyCoordinates myCoordinates) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String params = myCoordinates.convertToSharedPreferencesString();
        editor.putString(SUNRISE_SUNSET_COORDINATES, params);
        editor.commit();
    }


    public static MyCoordinates getStoredCoordinatesFromSharedPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedCoordinates = prefs.getString(SUNRISE_SUNSET_COORDINATES, null);
        // With no saved string the default coordinates are returned; a malformed saved string
        // makes the parsing constructor throw.
        if (storedCoordinates == null) {
            return getDefaultLocation();
        } else {
            return new MyCoordinates(storedCoordinates);
        }
    }


    public static void storeOwnLocationAddressToSharedPreferences(Context context, String locationAddress) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OWN_LOCATION_ADDRESS, locationAddress);
        editor.commit();
    }


    /**
     * Returns null when no address has been stored.
     */
    public static String getStoredLocationAddressFromSharedPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(OWN_LOCATION_ADDRESS, null);
   }

}
