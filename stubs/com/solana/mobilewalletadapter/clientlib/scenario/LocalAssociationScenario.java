// Stand-in for the Mobile Wallet Adapter client library's local association (not served here): connects to
// the wallet app on 127.0.0.1 at a random port and sends the association token as its first line.
package com.solana.mobilewalletadapter.clientlib.scenario;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class LocalAssociationScenario {

    public static class Session {
        public final String associationToken;

        Session(String associationToken) {
            this.associationToken = associationToken;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final int clientTimeoutMs;
    private final int port = 49152 + RANDOM.nextInt(65536 - 49152);
    private final Session session;
    private volatile Socket socket;
    private volatile boolean closed;

    public LocalAssociationScenario(int clientTimeoutMs) {
        this.clientTimeoutMs = clientTimeoutMs;
        // The token is 32 random bytes, whereas the real scenario's token is the base64url
        // encoding of a fresh P-256 association public key.
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        session = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(token));
    }

    public int getPort() {
        return port;
    }

    public Session getSession() {
        return session;
    }

    public Future<MobileWalletAdapterClient> start() {
        CompletableFuture<MobileWalletAdapterClient> client = new CompletableFuture<>();
        long deadline = System.currentTimeMillis() + clientTimeoutMs;
        new Thread(() -> {
            try {
                while (true) {
                    try {
                        socket = new Socket(InetAddress.getLoopbackAddress(), port);
                        // The token is sent as a bare first line; the real scenario opens a
                        // WebSocket and performs an encrypted hello handshake.
                        new PrintStream(socket.getOutputStream(), true, "UTF-8").println(session.associationToken);
                        client.complete(new MobileWalletAdapterClient(socket));
                        return;
                    } catch (IOException e) {
                        if (closed || System.currentTimeMillis() >= deadline) {
                            throw e;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                client.completeExceptionally(e);
            }
        }).start();
        return client;
    }

    public void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // the connection is gone either way
        }
    }
}
