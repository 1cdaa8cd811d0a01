package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's server, which can't be had here: serves one folder on 127.0.0.1.
 * GET and HEAD answer a file with its Content-Length (404 when missing), PUT stores the body at
 * the path, POST appends the body as one line to the file at the path (500 when it can't be
 * stored). Each request is printed.
 * Start: java -cp target/classes localserver.LocalServer PORT FOLDER
 */
public class LocalServer {

    private final HttpServer server;
    private final File root;
    /** each request as printed: method, path and headers */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LocalServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String request = method + " " + path + " " + exchange.getRequestHeaders().entrySet();
        requests.add(request);
        System.out.println(request);
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(403, -1);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } else if (method.equals("PUT") || method.equals("POST")) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file, method.equals("POST"))) {
                out.write(body);
                if (method.equals("POST")) {
                    out.write('\n');
                }
                exchange.sendResponseHeaders(200, -1);
            } catch (IOException e) {
                exchange.sendResponseHeaders(500, -1);
            }
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = new LocalServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serving " + args[1] + " on http://127.0.0.1:" + server.getPort());
    }
}
