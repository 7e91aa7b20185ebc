package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stand-in for the app's cloud servers (the app-name list, the virus list and the cloud scanner),
 * reached through the setting security.server=http://127.0.0.1:PORT. It is not those servers:
 * GET /NAME serves the file NAME of the data folder (mian1.json, list.txt); POST /scan hashes the
 * uploaded APK with SHA-256 and answers "100|name" when the data folder's bad_hashes.txt lists
 * that hash ("hash name" a line), else "0|未发现风险".
 * Run: java stubs/server/CloudServer.java PORT DATA_DIR
 */
public class CloudServer {

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())
                        && exchange.getRequestURI().getPath().equals("/scan")) {
                    answer(exchange, 200, scan(exchange.getRequestBody(), dataDir));
                } else {
                    File f = new File(dataDir, new File(exchange.getRequestURI().getPath()).getName());
                    if (f.isFile()) answer(exchange, 200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    else answer(exchange, 404, "not found");
                }
            } catch (Exception e) {
                answer(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static String scan(InputStream body, File dataDir) throws Exception {
        String hash = sha256(body);
        File list = new File(dataDir, "bad_hashes.txt");
        if (list.isFile()) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && parts[0].equalsIgnoreCase(hash)) return "100|" + parts[1];
            }
        }
        return "0|未发现风险";
    }

    /** The stream's SHA-256 in hex, as bad_hashes.txt lists it. */
    public static String sha256(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        StringBuilder hash = new StringBuilder();
        for (byte b : md.digest()) hash.append(String.format("%02x", b));
        return hash.toString();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("CloudServer on http://127.0.0.1:" + args[0] + " serving " + args[1]);
    }
}
