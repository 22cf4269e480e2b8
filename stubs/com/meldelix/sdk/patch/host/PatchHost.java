package com.meldelix.sdk.patch.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's patch file host, the server the Patcher's TOC URL names: a JDK
 * HttpServer on 127.0.0.1, on a free port, that answers a GET with the file at its path in one
 * folder, and a 404 when there is none. It keeps the paths asked for.
 */
public class PatchHost {
    private final File mFolder;
    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts serving the folder. */
    public PatchHost(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        mRequests.add(path);
        File file = new File(mFolder, path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** @return the URL of a path in the folder */
    public String getUrl(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + path;
    }

    /** @return the paths asked for so far, oldest first */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    /**
     * Stops the server, letting an exchange in progress finish (for at most a second): with no
     * delay, a connection accepted while stopping could stay open and unanswered.
     */
    public void stop() {
        mServer.stop(1);
    }
}
