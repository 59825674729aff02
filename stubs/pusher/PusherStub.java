/*
 * Stand-in for the Pusher service and the app's channel-auth endpoint, for tests and local runs.
 * It speaks the channel protocol of pusher-java-client 1.8.2 on a WebSocket port (connection,
 * presence channels, client events, ping) and signs channel auth at http://127.0.0.1:<authPort>/auth.
 * Standalone: java pusher.PusherStub <wsPort> <authPort> (see the README).
 */
package pusher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PusherStub extends WebSocketServer {

    private static final String KEY = "stub-key";

    private final SecureRandom random = new SecureRandom();
    private final String secret = Long.toHexString(random.nextLong());
    private final AtomicInteger sockets = new AtomicInteger();
    private final Map<WebSocket, String> socketIds = new HashMap<>();
    private final Map<String, Map<WebSocket, String>> channels = new HashMap<>();
    private final HttpServer auth;

    public PusherStub(int wsPort, int authPort) throws IOException {
        super(new InetSocketAddress("127.0.0.1", wsPort));
        auth = HttpServer.create(new InetSocketAddress("127.0.0.1", authPort), 0);
        auth.createContext("/auth", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
            }
            String socketId = form.get("socket_id"), channel = form.get("channel_name");
            JsonObject user = new JsonObject();
            user.addProperty("user_id", "user-" + socketId);
            JsonObject answer = new JsonObject();
            answer.addProperty("auth", sign(socketId, channel, user.toString()));
            answer.addProperty("channel_data", user.toString());
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    public static void main(String[] args) throws IOException {
        new PusherStub(Integer.parseInt(args[0]), Integer.parseInt(args[1])).start();
    }

    @Override
    public void start() {
        auth.start();
        super.start();
    }

    @Override
    public void stop() throws IOException, InterruptedException {
        auth.stop(0);
        super.stop();
    }

    private String sign(String socketId, String channel, String channelData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((socketId + ":" + channel + ":" + channelData).getBytes(StandardCharsets.UTF_8));
            return KEY + ":" + String.format("%064x", new BigInteger(1, digest));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one server message; its data goes as a JSON-encoded string, as the client expects and sends it. */
    private static void send(WebSocket conn, String event, String channel, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        if (channel != null) message.addProperty("channel", channel);
        message.addProperty("data", data.isJsonPrimitive() ? data.getAsString() : data.toString());
        conn.send(message.toString());
    }

    private static JsonObject member(String userId) {
        JsonObject data = new JsonObject();
        data.addProperty("user_id", userId);
        return data;
    }

    /**
     * The app key in the connection path is never read, so any key is accepted; Pusher rejects a
     * connection whose key names no app.
     */
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String socketId = sockets.incrementAndGet() + "." + random.nextInt(1000000);
        synchronized (channels) {
            socketIds.put(conn, socketId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", 120);
        send(conn, "pusher:connection_established", null, data);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject message = new JsonParser().parse(text).getAsJsonObject();
        String event = message.get("event").getAsString();
        JsonElement data = message.get("data");
        synchronized (channels) {
            if (event.equals("pusher:ping")) {
                send(conn, "pusher:pong", null, new JsonObject());
            } else if (event.equals("pusher:subscribe")) {
                subscribe(conn, data.getAsJsonObject());
            } else if (event.equals("pusher:unsubscribe")) {
                leave(conn, data.getAsJsonObject().get("channel").getAsString());
            } else if (event.startsWith("client-")) {
                String channel = message.get("channel").getAsString();
                Map<WebSocket, String> members = channels.get(channel);
                if (members == null || !members.containsKey(conn)) return;
                for (WebSocket other : members.keySet()) {
                    if (other != conn) send(other, event, channel, data);
                }
            }
        }
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.get("channel").getAsString();
        // Every subscription must carry auth and channel_data here, and a public channel, which
        // sends neither, throws on this line. Pusher lets public channels be joined without auth.
        String channelData = data.get("channel_data").getAsString();
        if (!data.get("auth").getAsString().equals(sign(socketIds.get(conn), channel, channelData))) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid signature for " + channel);
            error.addProperty("code", 4009);
            send(conn, "pusher:error", null, error);
            return;
        }
        String userId = new JsonParser().parse(channelData).getAsJsonObject().get("user_id").getAsString();
        Map<WebSocket, String> members = channels.computeIfAbsent(channel, name -> new LinkedHashMap<>());
        // The client may subscribe twice on one socket (its resubscribe on CONNECTED); only a new member is announced.
        if (members.put(conn, userId) == null) {
            for (WebSocket other : members.keySet()) if (other != conn) send(other, "pusher_internal:member_added", channel, member(userId));
        }

        JsonArray ids = new JsonArray();
        JsonObject hash = new JsonObject();
        for (String id : members.values()) {
            ids.add(new JsonPrimitive(id));
            hash.add(id, new JsonObject());
        }
        JsonObject presence = new JsonObject();
        presence.add("ids", ids);
        presence.add("hash", hash);
        presence.addProperty("count", members.size());
        JsonObject succeeded = new JsonObject();
        succeeded.add("presence", presence);
        send(conn, "pusher_internal:subscription_succeeded", channel, succeeded);
    }

    private void leave(WebSocket conn, String channel) {
        Map<WebSocket, String> members = channels.get(channel);
        String userId = members == null ? null : members.remove(conn);
        if (userId == null) return;
        for (WebSocket other : members.keySet()) send(other, "pusher_internal:member_removed", channel, member(userId));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (channels) {
            socketIds.remove(conn);
            for (String channel : channels.keySet()) leave(conn, channel);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        e.printStackTrace();
    }
}
