// Stand-in part: the small HTTP/1.1 and WebSocket (RFC 6455, server side) server that ElwStub, the
// stand-in for the ELW receiver program and the Internet relay, answers the app's requests with.
package de.fenlenor.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Thread per connection, keep-alive, Content-Length bodies, HEAD, and the upgrade to a WebSocket. */
final class StubHttp implements Closeable {
    private static final int MAX_BODY = 2 * 1024 * 1024;

    static final class Request {
        String method, path;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        /** Set on a 101 answer: takes each binary message, true when it was accepted. */
        Messages socket;

        Response(int status) {
            this.status = status;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        Response body(String type, byte[] data) {
            headers.put("Content-Type", type);
            body = data;
            return this;
        }
    }

    interface Handler {
        Response handle(Request request) throws IOException;
    }

    interface Messages {
        boolean accept(byte[] message);

        void closed(int code, String reason);
    }

    private final ServerSocket server;
    private final Handler handler;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    StubHttp(ServerSocket server, Handler handler, String name) {
        this.server = server;
        this.handler = handler;
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread connection = new Thread(() -> serve(socket), name + " Verbindung");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, name);
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : open) quietly(socket);
    }

    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(60_000);
            InputStream input = new BufferedInputStream(socket.getInputStream());
            OutputStream output = socket.getOutputStream();
            while (true) {
                Request request = read(input);
                if (request == null) return;
                Response response;
                try {
                    response = handler.handle(request);
                } catch (RuntimeException failed) {
                    System.out.println("Fehler bei " + request.method + " " + request.path + ": " + failed);
                    response = new Response(500);
                }
                if (response.status == 101) {
                    upgrade(request, response, socket, input, output);
                    return;
                }
                write(output, request, response);
                // Connections stay open after each answer unless the request says Connection:
                // close, for HTTP/1.0 requests too, where the standard's default is to close.
                if ("close".equalsIgnoreCase(request.header("Connection"))) return;
            }
        } catch (IOException ended) {
            // The peer went away or sent something that is no HTTP; the connection just ends.
        } finally {
            open.remove(socket);
        }
    }

    private static Request read(InputStream input) throws IOException {
        String line = line(input);
        if (line == null) return null;
        String[] parts = line.split(" ");
        // A malformed request line gets no 400 answer: the IOException ends the connection
        // silently.
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) throw new IOException("Keine HTTP-Anfrage");
        Request request = new Request();
        request.method = parts[0];
        request.path = parts[1];
        for (String header = line(input); header != null && !header.isEmpty(); header = line(input)) {
            int colon = header.indexOf(':');
            if (colon > 0) request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    header.substring(colon + 1).trim());
        }
        String length = request.header("Content-Length");
        // Only Content-Length bodies are read; a chunked Transfer-Encoding body is not decoded and
        // would be read as the next request.
        if (length != null) {
            int size = Integer.parseInt(length);
            if (size < 0 || size > MAX_BODY) throw new IOException("Anfrage zu groß");
            request.body = exactly(input, size);
        }
        return request;
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != '\n') {
            if (value < 0) return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.ISO_8859_1);
            if (bytes.size() > 8192) throw new IOException("Kopfzeile zu lang");
            if (value != '\r') bytes.write(value);
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] exactly(InputStream input, int size) throws IOException {
        byte[] data = input.readNBytes(size);
        if (data.length != size) throw new EOFException();
        return data;
    }

    private static void write(OutputStream output, Request request, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet())
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        // 204 and 304 carry neither a body nor its length; HEAD gives the length without the body.
        boolean empty = response.status == 204 || response.status == 304;
        if (!empty) head.append("Content-Length: ").append(response.body.length).append("\r\n");
        head.append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!empty && !"HEAD".equals(request.method)) output.write(response.body);
        output.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 415: return "Unsupported Media Type";
            case 422: return "Unprocessable Entity";
            // Statuses not listed here get the reason phrase Status instead of their standard one.
            default: return "Status";
        }
    }

    private void upgrade(Request request, Response response, Socket socket, InputStream input, OutputStream output)
            throws IOException {
        String key = request.header("Sec-WebSocket-Key");
        if (key == null || !"13".equals(request.header("Sec-WebSocket-Version"))) {
            Response refused = new Response(400);
            refused.headers.putAll(response.headers);
            write(output, request, refused);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        response.header("Upgrade", "websocket").header("Connection", "Upgrade").header("Sec-WebSocket-Accept", accept);
        write(output, request, response);
        Messages messages = response.socket;
        Thread heartbeat = new Thread(() -> {
            try {
                while (!socket.isClosed()) {
                    Thread.sleep(1000);
                    frame(output, 1, "heartbeat".getBytes(StandardCharsets.UTF_8));
                }
            } catch (InterruptedException | IOException ended) {
                // The reader ended the connection.
            }
        }, "Stand-in Herzschlag");
        heartbeat.setDaemon(true);
        heartbeat.start();
        int accepted = 0, code = 1006;
        String reason = "";
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        socket.setSoTimeout(0);
        try {
            while (true) {
                int first = input.read(), second = input.read();
                if (first < 0 || second < 0) break;
                // Reserved bits are not checked, and opcodes other than 0, 8, 9 and 10 are not
                // refused, though RFC 6455 says to fail the connection on them; such frames just
                // set the message type, and their payload is collected like any other.
                boolean fin = (first & 0x80) != 0;
                int opcode = first & 0x0f;
                long length = second & 0x7f;
                if (length == 126) length = ((input.read() & 0xff) << 8) | (input.read() & 0xff);
                else if (length == 127) length = java.nio.ByteBuffer.wrap(exactly(input, 8)).getLong();
                // Client frames must be masked (RFC 6455 5.1); a message may be at most MAX_BODY.
                if ((second & 0x80) == 0 || length < 0 || message.size() + length > MAX_BODY) {
                    code = (second & 0x80) == 0 ? 1002 : 1009;
                    frame(output, 8, closing(code, "refused"));
                    break;
                }
                byte[] mask = exactly(input, 4);
                byte[] payload = exactly(input, (int) length);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];
                if (opcode == 8) {
                    code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                    reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                    // The close frame echoes the peer's code but not its reason text.
                    frame(output, 8, payload.length >= 2 ? closing(code, "") : new byte[0]);
                    break;
                }
                if (opcode == 9) {
                    frame(output, 10, payload);
                    continue;
                }
                if (opcode == 10) continue;
                if (opcode != 0) messageType = opcode;
                message.write(payload);
                if (!fin) continue;
                byte[] whole = message.toByteArray();
                message.reset();
                // Text messages from the sender carry nothing the receiver needs.
                if (messageType != 2) continue;
                if (!messages.accept(whole)) {
                    code = 1007;
                    frame(output, 8, closing(code, "invalid packet"));
                    break;
                }
                accepted++;
                frame(output, 1, ("ack " + accepted).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException broken) {
            code = 1006;
        } finally {
            heartbeat.interrupt();
            quietly(socket);
            messages.closed(code, reason);
        }
    }

    private static byte[] closing(int code, String reason) {
        byte[] text = reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + text.length];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        return payload;
    }

    /** Server frames are never masked; writes from the reader and the heartbeat don't interleave. */
    private static void frame(OutputStream output, int opcode, byte[] payload) throws IOException {
        synchronized (output) {
            output.write(0x80 | opcode);
            if (payload.length < 126) output.write(payload.length);
            else if (payload.length < 65536) {
                output.write(126);
                output.write(payload.length >> 8);
                output.write(payload.length);
            } else {
                output.write(127);
                output.write(java.nio.ByteBuffer.allocate(8).putLong(payload.length).array());
            }
            output.write(payload);
            output.flush();
        }
    }

    private static void quietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
