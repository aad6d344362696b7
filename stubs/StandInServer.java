/*
 * Stand-in for the two outside servers that the sample track data points at, the podcast host
 * and the radio station, which can't be had here. Not part of the app: run it beside the app with
 *
 *     java stubs/StandInServer.java [port] [folder]
 *
 * (port 8765 and folder src/main/assets/Audio586533 by default). It listens on 127.0.0.1 only:
 *   /feed.xml       an RSS feed with one episode for each audio file in the folder
 *   /audio/<name>   that file
 *   /stream         the folder's audio, over and over, with ICY headers, until the client leaves
 *   /7.html         the Shoutcast v1 status line of /stream:
 *                   current,status,peak,max,unique,bitrate,songtitle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;

    static final AtomicInteger listeners = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = new HashSet<>();
    static volatile String songTitle = "";
    static File folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        folder = new File(args.length > 1 ? args[1] : "src/main/assets/Audio586533");
        String base = "http://localhost:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/feed.xml", exchange -> {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Stand-in podcast</title>");
            for (File file : audio(folder)) {
                rss.append("<item><title>").append(file.getName()).append("</title><description>")
                        .append(file.length()).append(" bytes</description><enclosure url=\"").append(base)
                        .append("/audio/").append(file.getName()).append("\" length=\"").append(file.length())
                        .append("\" type=\"").append(type(file)).append("\"/></item>");
            }
            send(exchange, "application/rss+xml", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/audio/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/audio/".length()));
            if (file.getParentFile().equals(folder) && file.isFile()) {
                send(exchange, type(file), Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.createContext("/stream", StandInServer::stream);
        server.createContext("/7.html", exchange -> {
            // The second field is always 1, while a Shoutcast server reports 0 there when no
            // source is connected. The song title is the name of the file most recently started on
            // any stream.
            String status = listeners.get() + ",1," + peak.get() + "," + MAX_LISTENERS + "," + uniqueCount() + ","
                    + BITRATE + "," + songTitle;
            send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Stand-in server on " + base + " serving " + folder);
    }

    static File[] audio(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.matches(".*\\.(wav|mp3|ogg)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String type(File file) {
        String name = file.getName();
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/x-wav";
    }

    static int uniqueCount() {
        synchronized (unique) {
            return unique.size();
        }
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the folder's files at the stream's bitrate (64 kbit/s: 8000 bytes a second) until the client leaves. */
    static void stream(HttpExchange exchange) throws IOException {
        synchronized (unique) {
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.getResponseHeaders().set("icy-name", "Stand-in radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.getResponseHeaders().set("icy-pub", "0");
        // Icy-MetaData requests are ignored here: no icy-metaint header is sent and no title
        // blocks are put into the audio, unlike a Shoutcast server, which adds them when the
        // client asks.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            File[] files = audio(folder);
            while (files.length > 0) {
                for (File file : files) {
                    songTitle = file.getName();
                    out.write(Files.readAllBytes(file.toPath()));
                    out.flush();
                    Thread.sleep(file.length() / (BITRATE / 8));
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client has left
        } finally {
            listeners.decrementAndGet();
        }
    }
}
