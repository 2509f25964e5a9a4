// Stand-in for the mjpeg-view library (com.github.niqdev.mjpeg; not served): how a frame is fitted
// into the view.
package com.github.niqdev.mjpeg;

/**
 * The real library's enum also has FULLSCREEN, which this one lacks.
 */
public enum DisplayMode {
    STANDARD, BEST_FIT
}
