// Stand-in for nbox, the park's server that commands its remote-controlled units: a socket.io server (TLS)
// acking the app's button events, and the command rule that ReactServer (unit version 4) shares.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public final class NboxServer {
    /** "unitId/inputId" -> the value the unit's input was last toggled to */
    public static final Map<String, Integer> values = new ConcurrentHashMap<>();

    private final SocketIOServer server;
    private final int port;

    private NboxServer(SocketIOServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /** Serves https on 127.0.0.1:port (0: a free port) with the events toggle_v3 and on_for_x_v3. */
    public static NboxServer start(int port) throws Exception {
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new ByteArrayInputStream(Files.readAllBytes(Paths.get(Tls.keyStorePath()))));
        config.setKeyStorePassword(new String(Tls.password()));
        SocketIOServer server = new SocketIOServer(config) {
            @Override
            protected void initGroups() {
                // the same groups as the library's, but on daemon threads
                try {
                    for (String name : new String[] {"bossGroup", "workerGroup"}) {
                        Field field = SocketIOServer.class.getDeclaredField(name);
                        field.setAccessible(true);
                        field.set(this, new NioEventLoopGroup(0, new DefaultThreadFactory("nbox", true)));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        for (String event : new String[] {"toggle_v3", "on_for_x_v3"}) {
            server.addEventListener(event, Map.class, (client, data, ack) -> ack.sendAckData(answer(event, data)));
        }
        server.start();
        return new NboxServer(server, port);
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop();
    }

    /**
     * The nbox's answer to a command: function toggle/toggle_v3 sets input_id of unit_id to new_val (React) or
     * new_value; on_for_x/on_for_x_v3 switches it on for a while (new_value 1). A udid not holding the unit's
     * lock gets result 0, error_code 1.
     */
    public static Map<String, Object> answer(String function, Map<?, ?> request) {
        int unitId = Integer.parseInt(String.valueOf(request.get("unit_id")));
        String key = unitId + "/" + request.get("input_id");
        if (!Locks.holds(unitId, (String) request.get("udid"))) {
            return reply(0, 1, "Lock expired", values.getOrDefault(key, 0));
        }
        switch (function.replace("_v3", "")) {
            case "toggle":
                int value = Integer.parseInt(String.valueOf(request.get(request.containsKey("new_val") ? "new_val" : "new_value")));
                values.put(key, value);
                return reply(1, 0, "OK", value);
            case "on_for_x":
                return reply(1, 0, "OK", 1);
            default:
                return reply(0, 3, "Unknown function " + function, values.getOrDefault(key, 0));
        }
    }

    private static Map<String, Object> reply(int result, int errorCode, String message, int newValue) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", result);
        reply.put("error_code", errorCode);
        reply.put("message", message);
        reply.put("new_value", newValue);
        return reply;
    }

    /** Runs body on a daemon thread; its exceptions (closed sockets) end it quietly. */
    static void daemon(String name, Callable<?> body) {
        Thread thread = new Thread(() -> {
            try {
                body.call();
            } catch (Exception e) {
                // the socket closed
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
