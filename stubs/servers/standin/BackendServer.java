// Stand-in for the park's backend API (AppConstants.backendBaseURL/newBackendBaseURL) and its MobilePay billing:
// a small HTTPS server answering {"result","error_code","error","data"} computed from the request and the data
// file (system property "standin.data", default stubs/data/backend.json). The app percent-encodes each query
// value (UTF-8), and the server decodes it after splitting the query at "&" and "=".
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class BackendServer {
    // non-ASCII letters go out escaped (as PHP's json_encode does), whatever charset the client reads with
    private static final ObjectMapper JSON = new ObjectMapper(JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build());

    /** the webcam's address (with its login) that the nbox stand-in serves; replaces "{webcam}" in the data */
    public static volatile String webcamUrl;
    /** every nbox/cost_log.php request's parameters, oldest first */
    public static final List<Map<String, String>> costLog = Collections.synchronizedList(new ArrayList<>());
    /** message id -> receptions logged through message_received.php */
    public static final Map<Integer, Integer> received = new ConcurrentHashMap<>();
    private static final Map<String, Integer> paymentPrices = new ConcurrentHashMap<>();
    private static final Set<String> paidPayments = ConcurrentHashMap.newKeySet();

    private final JsonNode data;
    private final ServerSocket serverSocket;
    private final Random random = new Random();

    /** Marks a payment as paid, as the MobilePay user would by approving it; only tests call this. */
    public static void markPaid(String paymentId) {
        paidPayments.add(paymentId);
    }

    public static BackendServer start(int port) throws Exception {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws Exception {
        data = JSON.readTree(new File(System.getProperty("standin.data", "stubs/data/backend.json")));
        serverSocket = Tls.context().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "backend-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port() + "/api/";
    }

    public String newBaseUrl() {
        return "https://localhost:" + port() + "/api2/";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "backend-standin-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            while (readLine(in).length() > 0) {
                // headers are not needed
            }
            int end = requestLine.lastIndexOf(" HTTP/");
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, end < 0 ? requestLine.length() : end);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.length() > 0) {
                        params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                    }
                }
            }
            byte[] body = JSON.writeValueAsBytes(answer(path.replaceFirst("^.*?/api\\d*/", ""), params));
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** percent-decoding only: a "+" stays a "+" */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** one line of the request head, without its CR LF, read as UTF-8 (what the JVM's client sends) */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private ObjectNode answer(String file, Map<String, String> p) {
        switch (file) {
            case "lbm_data.php": return ok(lbmData());
            case "can_receive_message.php": return canReceive(p);
            case "message_received.php": return messageReceived(p);
            case "lottery.php": return lottery(p);
            case "sommerlandsj/sommerlandsj_weather.php": return ok(weather());
            case "sommerlandsj/train/get_location.php": return ok(trainLocation());
            case "mobile_fun/get_mobile_fun.php": return ok(data.get("mobile_fun"));
            case "nbox/get_units.php": return ok(units(p.containsKey("v4_included") && !p.get("v4_included").equals("0")));
            case "nbox/lock_to_udid.php": return lock(p);
            case "nbox/get_configuration.php": return configuration(p);
            case "nbox/cost_log.php":
                costLog.add(p);
                return ok(JSON.getNodeFactory().numberNode(costLog.size()));
            case "check_code_for_coin.php": return code(p);
            case "mobilepay_bundles.php": return ok(data.get("bundles"));
            case "mobilepay/create_payment.php": return createPayment(p);
            case "mobilepay/check_payment.php": return checkPayment(p);
            case "mobilepay_capture.php": return error(1, "Capture afvist: ordren " + p.get("order_id") + " kan ikke hæves.");
            default: return error(1, "Ukendt fil: " + file);
        }
    }

    private static ObjectNode ok(JsonNode payload) {
        ObjectNode reply = JSON.createObjectNode().put("result", 1).put("error_code", 0).put("error", "");
        reply.set("data", payload);
        return reply;
    }

    private static ObjectNode error(int code, String message) {
        ObjectNode reply = JSON.createObjectNode().put("result", 0).put("error_code", code).put("error", message);
        reply.putNull("data");
        return reply;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonNode find(JsonNode list, String key, String value) {
        for (JsonNode node : list) {
            if (node.path(key).asText().equals(value)) {
                return node;
            }
        }
        return null;
    }

    // ---- location-based messages

    private ObjectNode lbmData() {
        ObjectNode out = JSON.createObjectNode();
        out.set("zones", data.get("zones"));
        int year = LocalDate.now().getYear();
        ArrayNode dates = out.putArray("dates");
        for (JsonNode d : data.get("dates")) {
            // "MM-dd" -> epoch seconds at noon UTC of this year (the app keeps only month and day)
            dates.addObject().put("id", d.get("id").asInt()).put("zone_id", d.get("zone_id").asInt())
                    .put("date_start", epochOf(year, d.get("from").asText())).put("date_end", epochOf(year, d.get("to").asText()));
        }
        out.set("times", data.get("times"));
        ArrayNode texts = out.putArray("texts");
        for (JsonNode t : data.get("texts")) {
            ObjectNode text = t.deepCopy();
            text.remove("lottery_texts");
            text.put("currently_received", receivedCount(t));
            texts.add(text);
        }
        return out;
    }

    private static long epochOf(int year, String monthDay) {
        String[] md = monthDay.split("-");
        return LocalDate.of(year, Integer.parseInt(md[0]), Integer.parseInt(md[1])).atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
    }

    private static int receivedCount(JsonNode text) {
        return text.path("currently_received").asInt() + received.getOrDefault(text.get("id").asInt(), 0);
    }

    private ObjectNode canReceive(Map<String, String> p) {
        JsonNode text = find(data.get("texts"), "id", String.valueOf(intParam(p, "message_id")));
        if (text == null) {
            return error(1, "Ukendt besked");
        }
        int max = text.path("max_receivers").asInt();
        int count = receivedCount(text);
        if (max > 0 && count >= max) {
            return error(1, "Beskeden er allerede modtaget af " + max + " gæster");
        }
        return ok(JSON.createObjectNode().put("message_id", text.get("id").asInt()).put("currently_received", count).put("max_receivers", max));
    }

    private ObjectNode messageReceived(Map<String, String> p) {
        JsonNode text = find(data.get("texts"), "id", String.valueOf(intParam(p, "message_id")));
        if (text == null) {
            return error(1, "Ukendt besked");
        }
        received.merge(text.get("id").asInt(), 1, Integer::sum);
        return ok(JSON.createObjectNode().put("message_id", text.get("id").asInt()).put("currently_received", receivedCount(text)));
    }

    private ObjectNode lottery(Map<String, String> p) {
        JsonNode text = find(data.get("texts"), "id", String.valueOf(intParam(p, "message_id")));
        if (text == null || text.path("lottery").asInt() != 1 || text.path("lottery_texts").size() == 0) {
            return error(1, "Ingen lodtrækning for denne besked");
        }
        JsonNode texts = text.get("lottery_texts");
        return ok(JSON.createObjectNode().put("message_id", text.get("id").asInt()).put("text", texts.get(random.nextInt(texts.size())).asText()));
    }

    // ---- park info

    private ObjectNode weather() {
        JsonNode w = data.get("weather");
        ObjectNode out = JSON.createObjectNode();
        out.putObject("main").put("temp", kelvin(w.get("temp"))).put("temp_min", kelvin(w.get("temp_min"))).put("temp_max", kelvin(w.get("temp_max")));
        int hour = LocalTime.now().getHour();
        out.putArray("weather").addObject().put("description", w.get("description").asText())
                .put("icon", w.get("code").asText() + (hour >= 6 && hour < 22 ? "d" : "n"));
        return out;
    }

    private static double kelvin(JsonNode celsius) {
        return Math.round((celsius.asDouble() + 273.15) * 100) / 100.0;
    }

    /** The train runs round its route (closed) at a steady speed, once every lap_seconds. */
    private ObjectNode trainLocation() {
        JsonNode train = data.get("train");
        JsonNode route = train.get("route");
        int n = route.size();
        double[] lengths = new double[n];
        double total = 0;
        for (int i = 0; i < n; i++) {
            lengths[i] = metres(route.get(i), route.get((i + 1) % n));
            total += lengths[i];
        }
        double lap = train.get("lap_seconds").asDouble();
        double along = (System.currentTimeMillis() / 1000.0 % lap) / lap * total;
        int i = 0;
        while (i < n - 1 && along > lengths[i]) {
            along -= lengths[i++];
        }
        JsonNode a = route.get(i);
        JsonNode b = route.get((i + 1) % n);
        double f = lengths[i] == 0 ? 0 : Math.min(1, along / lengths[i]);
        return JSON.createObjectNode().put("latitude", a.get(0).asDouble() + f * (b.get(0).asDouble() - a.get(0).asDouble()))
                .put("longitude", a.get(1).asDouble() + f * (b.get(1).asDouble() - a.get(1).asDouble()));
    }

    private static double metres(JsonNode a, JsonNode b) {
        double dLat = Math.toRadians(b.get(0).asDouble() - a.get(0).asDouble());
        double dLng = Math.toRadians(b.get(1).asDouble() - a.get(1).asDouble()) * Math.cos(Math.toRadians(a.get(0).asDouble()));
        return 6371000 * Math.hypot(dLat, dLng);
    }

    // ---- nbox units

    private ArrayNode units(boolean withV4) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode u : data.get("units")) {
            if (u.get("version").asInt() < 4 || withV4) {
                out.addObject().put("id", u.get("id").asInt()).put("name", u.get("name").asText())
                        .put("version", u.get("version").asInt()).put("layout", u.get("layout").asInt());
            }
        }
        return out;
    }

    private ObjectNode lock(Map<String, String> p) {
        int unitId = intParam(p, "unit_id");
        String udid = p.containsKey("udid") ? p.get("udid") : p.get("uuid");
        if (find(data.get("units"), "id", String.valueOf(unitId)) == null || udid == null || udid.isEmpty()) {
            return error(1, "Ukendt enhed eller enheds-id");
        }
        String holder = Locks.byUnit.putIfAbsent(unitId, udid);
        if (holder != null && !holder.equals(udid)) {
            return error(5, "Enheden bliver styret af en anden lige nu. Vil du se med?");
        }
        return ok(JSON.createObjectNode().put("unit_id", unitId).put("udid", udid));
    }

    private ObjectNode configuration(Map<String, String> p) {
        JsonNode unit = find(data.get("units"), "id", String.valueOf(intParam(p, "unit_id")));
        if (unit == null) {
            return error(1, "Ukendt enhed");
        }
        ArrayNode out = JSON.createArrayNode();
        ObjectNode settings = out.addObject().put("unit_id", unit.get("id").asInt()).put("name", unit.get("name").asText())
                .put("type", unit.get("type").asText());
        String webcam = webcamUrl;
        if (p.containsKey("with_webcam") && unit.has("webcam_url") && webcam != null) {
            settings.put("webcam_url", unit.get("webcam_url").asText().replace("{webcam}", webcam));
        }
        for (JsonNode input : unit.get("inputs")) {
            ObjectNode button = out.addObject();
            // the real backend sends every input field as a string
            input.fields().forEachRemaining(e -> button.put(e.getKey(), e.getValue().asText()));
        }
        return ok(out);
    }

    // ---- coins and billing

    private ObjectNode code(Map<String, String> p) {
        String typed = p.getOrDefault("code", "").trim();
        JsonNode code = typed.isEmpty() ? null : find(data.get("codes"), "code", typed);
        if (code == null) {
            return error(1, typed.isEmpty() ? "Du skal skrive en kode" : "Koden \"" + typed + "\" findes ikke");
        }
        return ok(JSON.createObjectNode().put("type", code.get("type").asInt()).put("amount", code.get("amount").asInt())
                .put("message", code.get("message").asText()));
    }

    private ObjectNode createPayment(Map<String, String> p) {
        int price = intParam(p, "price");
        if (price <= 0) {
            return error(1, "Ugyldig pris");
        }
        String paymentId = UUID.randomUUID().toString();
        paymentPrices.put(paymentId, price);
        return ok(JSON.createObjectNode().put("paymentId", paymentId).put("amount", price * 100)
                .put("reference", p.getOrDefault("reference", ""))
                .put("mobilePayAppRedirectUri", data.get("mobilepay_redirect").asText().replace("{paymentId}", paymentId)));
    }

    private ObjectNode checkPayment(Map<String, String> p) {
        String paymentId = p.getOrDefault("paymentId", "");
        if (!paymentPrices.containsKey(paymentId) && !paidPayments.contains(paymentId)) {
            return error(1, "Ukendt betaling");
        }
        if (!paidPayments.contains(paymentId)) {
            return error(1, "Betalingen er ikke gennemført");
        }
        return ok(JSON.createObjectNode().put("paymentId", paymentId).put("state", "captured")
                .put("amount", paymentPrices.getOrDefault(paymentId, 0) * 100));
    }
}
