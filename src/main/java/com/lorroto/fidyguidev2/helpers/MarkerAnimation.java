/*
 * Slides a map marker by reposting one Runnable on a Handler until the elapsed uptime covers the
 * duration. Each step eases the raw progress with an accelerate-decelerate curve and hands it to
 * the caller's LatLngInterpolator, which turns it into a position between start and end.
 */
package com.lorroto.fidyguidev2.helpers;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation
{
    private static final float DURATION_IN_MS = 1000;

    /**
     * Moves the marker from where it is to finalPosition over one second, a step every frame.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator)
    {
        final LatLng startPosition = marker.getPosition();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the main thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Progress is elapsed time over the duration, capped at 1: after 500 ms t is 0.5,
                // which the ease curve also maps to 0.5. Past 1000 ms it stays 1, so the last step
                // lands exactly on finalPosition.
                float t = Math.min(1, (SystemClock.uptimeMillis() - start) / DURATION_IN_MS);
                marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), startPosition, finalPosition));

                if (t < 1)
                {
                    // Reposting stops once t reaches 1. 16 ms is about one frame at 60 Hz.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
