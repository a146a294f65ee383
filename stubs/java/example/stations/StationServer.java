/*
 * Stand-in for the station address server that MainActivity.fetchChannels asks, which can't be had
 * here: on loopback, it answers /apps/radio/stations-json.aspx with the stream address it is given
 * and 404 elsewhere. The app reaches it through the http.proxyHost and http.proxyPort settings, so
 * the request comes with the absolute URL that the code names.
 */
package example.stations;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StationServer {
    private final HttpServer server;

    public StationServer(final String streamAddress) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/apps/radio/stations-json.aspx")) {
                    byte[] body = streamAddress.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
