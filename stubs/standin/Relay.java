/*
 * Stand-in for the product's relay server (Peer_Connection.P2PServerProxy + "/ProxyServer", used by
 * http.HTTP when UDP fails): the product's own server can't be had here. Each peer of a link posts
 * two long requests with the headers "key" (the link's key), "outgoing" (which side it is) and
 * "toserver": "true" uploads its bytes in a chunked body, "false" downloads the other side's bytes
 * in a chunked reply. The relay pairs the two sides of one key and hands each chunk of an upload
 * to the other side's download as it comes, one chunk per write.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Relay implements HttpHandler {

    /** The bytes of one side of a key on their way to the other side. */
    static class Pipe {
        final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        // the latest upload and download own the pipe; an older request of a restarted transport gives way
        volatile Object writer, reader;
        volatile boolean ended;
    }

    private final Map<String, Pipe> pipes = new HashMap<>();

    private synchronized Pipe pipe(String key, boolean fromOutgoing) {
        return pipes.computeIfAbsent(fromOutgoing + "~" + key, k -> new Pipe());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("key");
        boolean outgoing = Boolean.parseBoolean(ex.getRequestHeaders().getFirst("outgoing"));
        Object me = new Object();
        if (key == null) {
            ex.sendResponseHeaders(400, -1);
        } else if (Boolean.parseBoolean(ex.getRequestHeaders().getFirst("toserver"))) {
            Pipe p = pipe(key, outgoing);
            p.writer = me;
            p.ended = false;
            byte[] buf = new byte[4096];
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(buf)) != -1; )
                    p.queue.add(Arrays.copyOf(buf, n));
            } finally {
                if (p.writer == me)
                    p.ended = true;
            }
            ex.sendResponseHeaders(200, -1);
        } else {
            Pipe p = pipe(key, !outgoing);
            p.reader = me;
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                while (p.reader == me) {
                    byte[] b = p.queue.poll(1, TimeUnit.SECONDS);
                    if (b != null) {
                        out.write(b);
                        out.flush();
                    } else if (p.ended) {
                        break;  // the other side's upload is over
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }
        ex.close();
    }
}
