/*
 * Base for screens that need the patient's position. checkLocation picks the newest last-known fix
 * among the enabled providers, stores it and reports it through a two-method callback.
 * getAddressFromLatLng turns a location into one part of its geocoded address. No new fix is
 * requested; only fixes the system already holds are used.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * Base of the screens that report where the patient is: the last known location and its address.
 */
public class LocationActivity extends BaseActivity {

    /**
     * Last fix passed to getLocation; it keeps its old value, or null, when a check finds none.
     */
    public Location currentLocation;

    /**
     * Callback for checkLocation: getLocation receives the fix and getCall reports whether there
     * was one.
     */
    public interface GetCurrentLocationData {
        void getLocation(Location location);

        void getCall(boolean iscall);
    }

    /*
     * Hands the newest known location, when there is one, to getLocation; getCall always follows
     * so the caller can ask again later */
    public void checkLocation(GetCurrentLocationData data) {
        Location best = null;
        // Without fine location permission no provider is read, so best stays null and only
        // getCall(false) is made.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only the enabled providers.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins by time alone: a gps fix with time 1000 and a network fix
                // with time 2000 picks the network fix.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        }
        if (best != null) {
            currentLocation = best;
            data.getLocation(best);
        }
        data.getCall(best != null);
    }

    /*
     * part: 1 address line, 2 city, 3 state, 4 country, 5 zip; empty when unknown */
    public String getAddressFromLatLng(Location location, int part) {
        try {
            // Asks for at most one address for the point and blocks until the geocoder answers.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            String value;
            switch (part) {
                case 1: value = address.getAddressLine(0); break;
                case 2: value = address.getLocality(); break;
                case 3: value = address.getAdminArea(); break;
                case 4: value = address.getCountryName(); break;
                // Any part other than 1 to 4, not only 5, returns the postal code.
                default: value = address.getPostalCode(); break;
            }
            return value == null ? "" : value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
