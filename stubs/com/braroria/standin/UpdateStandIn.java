// Stand-in for the update server that DeviceManagerOta reads (DeviceManagerOta.UPDATE_URL): plain
// HTTP on loopback, serving the files of one folder (update.txt, lines "version,url,severity[,buildType]",
// and the APKs it names).
package com.braroria.standin;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateStandIn {
    private final HttpServer mServer;

    public UpdateStandIn(final File folder, int port) throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(StandIns.LOOPBACK, port), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    public String url(String file) {
        return "http://" + StandIns.LOOPBACK + ":" + mServer.getAddress().getPort() + "/" + file;
    }

    public void stop() {
        mServer.stop(0);
    }
}
