// Stand-in for the mjpeg-view library (com.github.niqdev.mjpeg; not served): reads the JPEG frames
// of a multipart MJPEG stream (by each part's Content-Length, else from FFD8 to FFD9).
package com.github.niqdev.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MjpegInputStream extends DataInputStream {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length:\\s*(\\d+)");

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    // The next frame's JPEG bytes; EOFException when the stream ends first.
    byte[] readFrameBytes() throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = -1;
        int b;
        while ((b = readUnsignedByte()) != 0xD8 || previous != 0xFF) {
            header.write(b);
            previous = b;
        }
        Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        int length = -1;
        while (m.find()) {
            length = Integer.parseInt(m.group(1));
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(0xFF);
        jpeg.write(0xD8);
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            readFully(rest);
            jpeg.write(rest);
        } else {
            previous = -1;
            while ((b = readUnsignedByte()) != 0xD9 || previous != 0xFF) {
                jpeg.write(b);
                previous = b;
            }
            jpeg.write(b);
        }
        return jpeg.toByteArray();
    }

    public Bitmap readMjpegFrame() throws IOException {
        byte[] frame = readFrameBytes();
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }
}
