/*
 * Turns a "latitude,longitude" string into a place name using the platform Geocoder. When no
 * geocoder is present, no address is found or the lookup fails, it returns the coordinates as
 * degrees, minutes and seconds instead. A separate check accepts only two non-zero numeric parts.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {
    public static String getCity(Context context, Object coordinateObj) {
        // The argument must be a String of two comma-separated decimals; anything else fails the
        // cast or the number parsing.
        String coordinate = (String) coordinateObj;
        String[] split = coordinate.split(",");
        double latitude = Double.valueOf(split[0]);
        double longitude = Double.valueOf(split[1]);


        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // isPresent is false when the device has no geocoding backend, and then the DMS text is
        // used.
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address result = addresses.get(0);
                    // Only the first match is used; its locality can be null, and that null is
                    // returned as is.
                    return result.getLocality();
                }
            } catch (IOException e) {
                ShareBoxLogger.e(context, "error while getting city from location", e);
            }
        }
        return decimalToDMS(latitude) + " " + decimalToDMS(longitude);
    }

    public static boolean isValidCoordinateItemInfosValue(String coordinate) {
        String[] split = coordinate.split(",");
        // Exactly two parts are needed; non-numeric parts make Double.valueOf throw
        // NumberFormatException.
        if (split.length != 2) {
            return false;
        }
        double latitude = Double.valueOf(split[0]);
        double longitude = Double.valueOf(split[1]);
        // A value of exactly 0 for either latitude or longitude is treated as missing.
        return latitude != 0 && longitude != 0;
    }

    private static String decimalToDMS(double coord) {
        String output, degrees, minutes, seconds;

        // Each part is truncated, not rounded: 48.8566 gives 48 degrees, 0.8566 × 60 = 51.396
        // gives 51 minutes, and 0.396 × 60 = 23.76 gives 23 seconds. Because % keeps the sign,
        // negative input gives negative parts, so -2.5 becomes -2°-30'0".
        double tmp = coord % 1;
        degrees = String.valueOf((int) coord);

        coord = tmp * 60;
        tmp = coord % 1;
        minutes = String.valueOf((int) coord);

        coord = tmp * 60;
        seconds = String.valueOf((int) coord);

        output = degrees + "\u00b0" + minutes + "'" + seconds + "\"";

        return output;
    }
}
