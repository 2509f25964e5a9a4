// Stand-in for nbox's line-based TLS server for unit version 4 (ReactSocketClient): one JSON request per line,
// one JSON reply line each, carrying the request's request_id; the rule is NboxServer.answer.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ReactServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();

    private final ServerSocket server;

    private ReactServer(ServerSocket server) {
        this.server = server;
    }

    /** Serves TLS on 127.0.0.1:port (0: a free port). */
    public static ReactServer start(int port) throws Exception {
        ServerSocket server = Tls.context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        NboxServer.daemon("react-accept", () -> {
            while (true) {
                Socket socket = server.accept();
                open.add(socket);
                NboxServer.daemon("react", () -> serve(socket));
            }
        });
        return new ReactServer(server);
    }

    private static Void serve(Socket socket) throws Exception {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                Map<?, ?> request = JSON.readValue(line, Map.class);
                Map<String, Object> reply = NboxServer.answer(String.valueOf(request.get("function")), request);
                reply.put("request_id", request.get("request_id"));
                out.print(JSON.writeValueAsString(reply) + "\n");
                out.flush();
            }
        } finally {
            open.remove(socket);
        }
        return null;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes every client connection, as a restarting server does. */
    public void dropConnections() throws Exception {
        for (Socket socket : open) {
            socket.close();
        }
    }

    public void stop() throws Exception {
        server.close();
    }
}
