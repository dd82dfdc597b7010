// Stand-in for the lake data web service (not reachable here): answers GET /meinsee/getjson.php
// with the JSON array held in a data file, read afresh on each request.
// By hand: java -cp target/classes lakedata.LakeDataServer PORT FILE
package lakedata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LakeDataServer {
    private final HttpServer server;

    /** Serves file on port of this machine's loopback address; port 0 takes a free one. */
    public LakeDataServer(int port, Path file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/meinsee/getjson.php", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/meinsee/getjson.php";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LakeDataServer server = new LakeDataServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[1] + " at " + server.url());
    }
}
