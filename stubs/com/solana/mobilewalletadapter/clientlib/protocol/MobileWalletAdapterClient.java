// Stand-in for the Mobile Wallet Adapter client library's protocol client (not served here): JSON-RPC 2.0
// to the wallet app, one message per line, bytes as base64; a wallet's error fails the request's future.
package com.solana.mobilewalletadapter.clientlib.protocol;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class MobileWalletAdapterClient {

    public static class AuthorizationResult {
        public final byte[] publicKey;
        public final String accountLabel;
        public final Uri walletUriBase;
        public final String authToken;

        AuthorizationResult(JSONObject result) {
            publicKey = Base64.getDecoder().decode(result.optString("public_key"));
            accountLabel = result.optString("account_label", null);
            walletUriBase = result.isNull("wallet_uri_base") ? null : Uri.parse(result.optString("wallet_uri_base"));
            authToken = result.optString("auth_token");
        }
    }

    public static class SignMessagesResult {
        public static class SignedMessage {
            public final byte[][] signatures;

            SignedMessage(JSONObject message) {
                signatures = decode(message.optJSONArray("signatures"));
            }
        }

        public final SignedMessage[] messages;

        SignMessagesResult(JSONObject result) {
            JSONArray array = result.optJSONArray("messages");
            messages = new SignedMessage[array.length()];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = new SignedMessage(array.optJSONObject(i));
            }
        }
    }

    public static class SignPayloadsResult {
        public final byte[][] signedPayloads;

        SignPayloadsResult(JSONObject result) {
            signedPayloads = decode(result.optJSONArray("signed_payloads"));
        }
    }

    private final PrintStream out;
    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /**
     * Reads and writes plain JSON lines on the given socket; the real client library runs the same
     * JSON-RPC inside an encrypted session over a WebSocket, keyed by an exchange with the wallet.
     */
    public MobileWalletAdapterClient(Socket socket) throws IOException {
        out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        new Thread(() -> read(in)).start();
    }

    public Future<AuthorizationResult> authorize(Uri identityUri, Uri iconUri, String identityName, String chain) {
        JSONObject identity = object("uri", identityUri.toString(), "icon", iconUri.toString(), "name", identityName);
        return request("authorize", object("identity", identity, "chain", chain)).thenApply(AuthorizationResult::new);
    }

    public Future<SignMessagesResult> signMessagesDetached(byte[][] messages, byte[][] addresses) {
        return request("sign_messages", object("payloads", encode(messages), "addresses", encode(addresses)))
            .thenApply(SignMessagesResult::new);
    }

    public Future<SignPayloadsResult> signTransactions(byte[][] transactions) {
        return request("sign_transactions", object("payloads", encode(transactions))).thenApply(SignPayloadsResult::new);
    }

    private CompletableFuture<JSONObject> request(String method, JSONObject params) {
        int id = nextId.getAndIncrement();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        pending.put(id, answer);
        out.println(object("jsonrpc", "2.0", "id", id, "method", method, "params", params));
        return answer;
    }

    private void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject message = new JSONObject(line);
                CompletableFuture<JSONObject> answer = pending.remove(message.getInt("id"));
                JSONObject error = message.optJSONObject("error");
                if (error != null) {
                    // A wallet error becomes a plain Exception carrying only its message; the real
                    // client raises typed JSON-RPC remote exceptions that also keep the error
                    // code.
                    answer.completeExceptionally(new Exception(error.optString("message")));
                } else {
                    answer.complete(message.getJSONObject("result"));
                }
            }
        } catch (IOException | JSONException e) {
            // the session is over; what still waits times out
        }
    }

    /** A JSON object of key, value pairs; a null value leaves its key out. */
    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static JSONArray encode(byte[][] values) {
        return new JSONArray(Arrays.stream(values).map(Base64.getEncoder()::encodeToString).collect(Collectors.toList()));
    }

    private static byte[][] decode(JSONArray values) {
        byte[][] decoded = new byte[values.length()][];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = Base64.getDecoder().decode(values.optString(i));
        }
        return decoded;
    }
}
