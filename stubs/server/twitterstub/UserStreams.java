// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;

/**
 * Open user-stream connections. Lines for a user are queued to each of that user's connections and
 * written by the connection's own thread, with a blank keep-alive line when nothing came for a while.
 */
final class UserStreams {
    static final long KEEP_ALIVE_SECONDS = 15;
    private static final String CLOSE = new String("close");

    private static final class Connection {
        final long userId;
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Connection(long userId) {
            this.userId = userId;
        }
    }

    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    boolean has(long userId) {
        for (Connection c : connections) {
            if (c.userId == userId) {
                return true;
            }
        }
        return false;
    }

    void push(long userId, String line) {
        for (Connection c : connections) {
            if (c.userId == userId) {
                c.queue.offer(line);
            }
        }
    }

    /** Serves one stream until the client goes away or the server stops. Blocks the calling thread. */
    void serve(HttpExchange exchange, long userId, String firstLine) throws IOException {
        Connection c = new Connection(userId);
        c.queue.offer(firstLine);
        connections.add(c);
        if (closed) {
            c.queue.offer(CLOSE);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                String line = c.queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                if (line == CLOSE) {
                    break;
                }
                out.write(((line == null ? "" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException clientGone) {
            // the client closed the connection
        } finally {
            connections.remove(c);
            exchange.close();
        }
    }

    void closeAll() {
        closed = true;
        for (Connection c : connections) {
            c.queue.offer(CLOSE);
        }
    }
}
