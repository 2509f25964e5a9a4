// Stand-in for the mjpeg-view library (com.github.niqdev.mjpeg; not served): a SurfaceView whose
// playback thread reads frames from the source until stopPlayback and draws each one while the
// surface is valid; getFrameCount lets a test see what arrived.
package com.github.niqdev.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MjpegSurfaceView extends SurfaceView implements MjpegView {
    private final Paint fpsPaint = new Paint();
    private volatile DisplayMode displayMode = DisplayMode.STANDARD;
    private volatile boolean showFps;
    private volatile boolean running;
    private volatile int frameCount;
    private MjpegInputStream source;
    private Thread thread;

    public MjpegSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fpsPaint.setColor(Color.WHITE);
        fpsPaint.setTextSize(24);
    }

    @Override
    public synchronized void setSource(final MjpegInputStream stream) {
        stopPlayback();
        source = stream;
        running = true;
        thread = new Thread(() -> play(stream), "mjpeg-playback");
        thread.start();
    }

    private void play(MjpegInputStream stream) {
        long start = System.currentTimeMillis();
        int frames = 0;
        int fps = 0;
        try {
            while (running) {
                Bitmap frame = stream.readMjpegFrame();
                if (frame == null) {
                    continue;
                }
                frameCount++;
                frames++;
                long now = System.currentTimeMillis();
                if (now - start >= 1000) {
                    fps = (int) (frames * 1000 / (now - start));
                    start = now;
                    frames = 0;
                }
                draw(frame, fps);
            }
        } catch (IOException e) {
            // The stream ended or stopPlayback closed it.
        }
    }

    private void draw(Bitmap frame, int fps) {
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, destination(frame, canvas.getWidth(), canvas.getHeight()), null);
            if (showFps) {
                canvas.drawText(fps + " fps", 10, 30, fpsPaint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private Rect destination(Bitmap frame, int width, int height) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (displayMode == DisplayMode.BEST_FIT) {
            float scale = Math.min((float) width / w, (float) height / h);
            w = Math.round(w * scale);
            h = Math.round(h * scale);
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
    }

    @Override
    public void showFps(boolean show) {
        showFps = show;
    }

    @Override
    public boolean isStreaming() {
        Thread t = thread;
        return t != null && t.isAlive();
    }

    @Override
    public synchronized void stopPlayback() {
        running = false;
        if (thread == null) {
            return;
        }
        try {
            source.close();
            thread.join();
        } catch (IOException | InterruptedException e) {
            // Closing unblocks the reader; it ends on its own.
        }
        thread = null;
        source = null;
    }

    public int getFrameCount() {
        return frameCount;
    }
}
