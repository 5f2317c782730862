// Stand-in for the app's server: the chat socket. The stand-in's port is served here: a WebSocket
// request for /socket?token=... is answered on the spot (JSON text frames {event, data, ack}),
// every other connection is passed through to the HTTP server as it is.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatSocket {
    /** What the chat does with one event a signed-in user sent: the event, its data, its ack id. */
    public interface EventHandler {
        void handle(int userId, String event, JsonObject data, JsonElement ack);
    }

    private final ServerSocket front;
    private final int httpPort;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<Integer, List<OutputStream>> connected = new ConcurrentHashMap<>();
    private final StandInServer server;
    private EventHandler handler;

    ChatSocket(StandInServer server, int httpPort) throws IOException {
        this.server = server;
        this.httpPort = httpPort;
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        threads.execute(this::accept);
    }

    public int port() {
        return front.getLocalPort();
    }

    void onEvent(EventHandler handler) {
        this.handler = handler;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        threads.shutdownNow();
    }

    /** Whether the user has a socket open now. */
    public boolean isConnected(int userId) {
        return !connected.getOrDefault(userId, List.of()).isEmpty();
    }

    /** Sends an event to each socket the user has open. */
    public void send(int userId, String event, JsonObject data, JsonElement ack) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        frame.add("data", data);
        if (ack != null) frame.add("ack", ack);
        byte[] payload = frame.toString().getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : connected.getOrDefault(userId, List.of())) {
            try {
                synchronized (out) {
                    writeFrame(out, 1, payload);
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                threads.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            String request = head.toString(StandardCharsets.ISO_8859_1);
            if (request.startsWith("GET /socket") && request.toLowerCase().contains("upgrade: websocket")) {
                webSocket(client, request);
            } else {
                passThrough(client, head.toByteArray());
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void passThrough(Socket client, byte[] head) throws IOException {
        Socket backend = new Socket(InetAddress.getLoopbackAddress(), httpPort);
        backend.getOutputStream().write(head);
        threads.execute(() -> pump(client, backend));
        pump(backend, client);
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void webSocket(Socket client, String request) throws IOException {
        String key = header(request, "sec-websocket-key");
        String token = request.split(" ")[1].replaceAll(".*[?&]token=([^& ]*).*", "$1");
        StandInServer.Reply denied = server.authenticated(token);
        OutputStream out = client.getOutputStream();
        if (denied != null || key == null) {
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
            return;
        }
        int userId = Integer.parseInt(token.split("-")[1]);
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        connected.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>()).add(out);
        DataInputStream in = new DataInputStream(client.getInputStream());
        try {
            while (true) {
                int b0 = in.readUnsignedByte();
                int b1 = in.readUnsignedByte();
                long length = b1 & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                if ((b1 & 0x80) != 0) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8) {
                    synchronized (out) {
                        writeFrame(out, 8, new byte[0]);
                    }
                    break;
                } else if (opcode == 9) {
                    synchronized (out) {
                        writeFrame(out, 10, payload);
                    }
                } else if (opcode == 1 && handler != null) {
                    JsonObject frame = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
                    synchronized (server) {
                        handler.handle(userId, frame.get("event").getAsString(),
                                frame.has("data") ? frame.getAsJsonObject("data") : new JsonObject(), frame.get("ack"));
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            connected.get(userId).remove(out);
            client.close();
        }
    }

    private static String header(String request, String name) {
        for (String line : request.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws IOException {
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            out.write(payload.length);
        } else if (payload.length < 65536) {
            out.write(126);
            out.write(payload.length >> 8);
            out.write(payload.length & 0xff);
        } else {
            out.write(127);
            for (int i = 7; i >= 0; i--) out.write((int) ((long) payload.length >> (8 * i)) & 0xff);
        }
        out.write(payload);
        out.flush();
    }
}
