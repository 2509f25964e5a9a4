/*
 * Finds a point on the great circle between two map coordinates, where fraction 0 gives the start
 * and 1 gives the end.
 */
package com.lorroto.fidyguidev2.helpers;

import com.google.android.gms.maps.model.LatLng;

public class LatLngInterpolator
{

    //Spherical interpolation
    public LatLng interpolate(float fraction, LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lng1 = Math.toRadians(a.longitude);
        double lat2 = Math.toRadians(b.latitude);
        double lng2 = Math.toRadians(b.longitude);
        double cosFromLat = Math.cos(lat1);
        double cosToLat = Math.cos(lat2);

        // Computes Spherical interpolation coefficients.
        double angle = computeAngleBetween(lat1, lng1, lat2, lng2);
        double sinAngle = Math.sin(angle);
        // A sine near zero means the points nearly coincide or are nearly opposite, and dividing
        // by it would blow up, so the start point is returned instead.
        if (sinAngle < 1E-6) {
            return a;
        }
        // These are the slerp weights. At fraction 0.5 both equal sin(angle/2)/sin(angle), which
        // is about 0.707 for a 90-degree angle.
        double a_f = Math.sin((1 - fraction) * angle) / sinAngle;
        double b_f = Math.sin(fraction * angle) / sinAngle;

        // Converts from polar to vector and interpolate.
        double x = a_f * cosFromLat * Math.cos(lng1) + b_f * cosToLat * Math.cos(lng2);
        double y = a_f * cosFromLat * Math.sin(lng1) + b_f * cosToLat * Math.sin(lng2);
        double z = a_f * Math.sin(lat1) + b_f * Math.sin(lat2);

        // Converts interpolated vector back to polar.
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lng = Math.atan2(y, x);
        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    private double computeAngleBetween(double lat1, double lng1, double lat2, double lng2) {
        // Haversine's formula
        double dLat = lat1 - lat2;
        double dLng = lng1 - lng2;
        return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2)));
    }

}
