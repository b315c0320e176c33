/*
 * Stand-in for the trained-data server that AvailableLanguagesActivity.urlForLanguage names
 * (GitHub), which this machine cannot reach: a small local HTTP server that answers
 * GET /<branch>/<code>.traineddata with that file of a tessdata folder (by default Debian's,
 * from the tesseract-ocr-* packages), and 404 for any other. Point the app at it with the system
 * property tessdata.server=http://127.0.0.1:<port>. See the README.
 */
package tessdataserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class TrainedDataServer {
    public static final File DEBIAN_TESSDATA = new File("/usr/share/tesseract-ocr/5/tessdata");

    private final HttpServer server;

    private TrainedDataServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves the files of folder on the loopback address; port 0 takes a free one.
     */
    public static TrainedDataServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String name = parts.length == 3 ? parts[2] : "";
            File file = new File(folder, name);
            if (!name.endsWith(".traineddata") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
        return new TrainedDataServer(server);
    }

    /**
     * The base address to give the app in tessdata.server.
     */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = args.length > 1 ? new File(args[1]) : DEBIAN_TESSDATA;
        System.out.println("serving " + folder + " at " + start(port, folder).address());
    }
}
