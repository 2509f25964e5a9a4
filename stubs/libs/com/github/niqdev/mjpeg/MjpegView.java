// Stand-in for the mjpeg-view library (com.github.niqdev.mjpeg; not served): a view that plays an
// MJPEG stream.
package com.github.niqdev.mjpeg;

public interface MjpegView {
    void setSource(MjpegInputStream stream);

    void setDisplayMode(DisplayMode mode);

    void showFps(boolean show);

    boolean isStreaming();

    void stopPlayback();
}
