// Stand-in for a unit's webcam: an MJPEG stream (multipart/x-mixed-replace) over plain http on 127.0.0.1 behind
// HTTP Basic auth, frames made with javax.imageio (a coloured 160x120 picture with a moving bar, one every 200 ms).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class WebcamServer {
    /** streams opened with the right credentials, requests refused with 401, frames sent */
    public final AtomicInteger connections = new AtomicInteger();
    public final AtomicInteger refused = new AtomicInteger();
    public final AtomicInteger frames = new AtomicInteger();

    private final ServerSocket server;
    private final String authorization;
    private final byte[][] jpegs = new byte[8][];

    private WebcamServer(ServerSocket server, String user, String password) throws Exception {
        this.server = server;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < jpegs.length; i++) {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(30, 90, 160));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.YELLOW);
            g.fillRect(i * 20, 0, 20, 120);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", bytes);
            jpegs[i] = bytes.toByteArray();
        }
    }

    /** Serves http on 127.0.0.1:port (0: a free port), any path, to user:password. */
    public static WebcamServer start(int port, String user, String password) throws Exception {
        WebcamServer cam = new WebcamServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), user, password);
        NboxServer.daemon("webcam-accept", () -> {
            while (true) {
                Socket socket = cam.server.accept();
                NboxServer.daemon("webcam", () -> cam.serve(socket));
            }
        });
        return cam;
    }

    private Void serve(Socket socket) throws Exception {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean authorized = false;
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                    authorized = line.substring(colon + 1).trim().equals(authorization);
                }
            }
            OutputStream out = s.getOutputStream();
            if (!authorized) {
                refused.incrementAndGet();
                out.write(ascii("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"cam\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return null;
            }
            connections.incrementAndGet();
            out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
            for (int i = 0; !server.isClosed(); i++) {
                byte[] jpeg = jpegs[i % jpegs.length];
                out.write(ascii("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n"));
                out.write(jpeg);
                out.write(ascii("\r\n"));
                out.flush();
                frames.incrementAndGet();
                Thread.sleep(200);
            }
        }
        return null;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
    }
}
