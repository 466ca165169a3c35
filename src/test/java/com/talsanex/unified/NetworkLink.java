package com.talsanex.unified;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's network between the app and the backend stand-in: a local relay the app is
 * pointed at (denali.url), which a test can take down (every connection is dropped and new ones
 * are refused) and bring back.
 */
public final class NetworkLink {

    private final ServerSocket listener;
    private final int backendPort;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private volatile boolean up = true;

    /** Starts the relay to the backend on localhost and points the app's REST calls at it. */
    public NetworkLink(int backendPort) throws IOException {
        this.backendPort = backendPort;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "network-link");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("denali.url", "http://localhost:" + listener.getLocalPort() + "/");
    }

    public void setUp(boolean up) {
        this.up = up;
        if (!up) {
            for (Socket socket : sockets) {
                close(socket);
            }
            sockets.clear();
        }
    }

    public void close() {
        setUp(false);
        close(listener);
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket app = listener.accept();
                if (!up) {
                    close(app);
                    continue;
                }
                Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort);
                sockets.add(app);
                sockets.add(backend);
                pipe(app, backend);
                pipe(backend, app);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void pipe(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
                // dropped
            } finally {
                close(from);
                close(to);
            }
        }, "network-link-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
