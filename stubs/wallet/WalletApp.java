// Stand-in for a Solana wallet app on the phone (none can run here): serves the association intent's
// session on 127.0.0.1, answering authorize, sign_messages and sign_transactions with an Ed25519 key.
package wallet;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WalletApp {

    /** The chains authorize was asked for, in order; null for a request with no chain. */
    public final List<String> chainsAsked = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> refusedChains = new HashSet<>();
    private final String walletUriBase;
    private final String accountLabel;
    private final KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    private final byte[] publicKey;

    public WalletApp(String walletUriBase, String accountLabel) throws GeneralSecurityException {
        this.walletUriBase = walletUriBase;
        this.accountLabel = accountLabel;
        byte[] encoded = keys.getPublic().getEncoded();
        publicKey = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    /** Makes authorize refuse these chains; null stands for the request with no chain. */
    public void refuse(String... chains) {
        refusedChains.addAll(Arrays.asList(chains));
    }

    /** Takes the association intent as Android hands it to the wallet app and serves its one session. */
    public void handle(Intent intent) throws Exception {
        Uri data = intent.getData();
        String token = data.getQueryParameter("association");
        ServerSocket server = new ServerSocket(Integer.parseInt(data.getQueryParameter("port")), 1,
            InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                 PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8")) {
                if (!token.equals(in.readLine())) {
                    return;
                }
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject request = new JSONObject(line);
                    JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"));
                    try {
                        reply.put("result", answer(request.getString("method"), request.getJSONObject("params")));
                    } catch (Exception e) {
                        reply.put("error", new JSONObject().put("code", -1).put("message", e.getMessage()));
                    }
                    out.println(reply);
                }
            } catch (Exception e) {
                // the session is over
            }
        }).start();
    }

    private JSONObject answer(String method, JSONObject params) throws Exception {
        JSONArray payloads = params.optJSONArray("payloads");
        JSONArray signed = new JSONArray();
        switch (method) {
            case "authorize":
                String chain = params.isNull("chain") ? null : params.getString("chain");
                chainsAsked.add(chain);
                if (refusedChains.contains(chain)) {
                    throw new Exception("authorization declined for " + (chain == null ? "no chain" : chain));
                }
                return new JSONObject().put("public_key", encode(publicKey)).put("account_label", accountLabel)
                    .put("wallet_uri_base", walletUriBase).put("auth_token", UUID.randomUUID().toString());
            case "sign_messages":
                JSONArray addresses = params.getJSONArray("addresses");
                for (int i = 0; i < addresses.length(); i++) {
                    if (!Arrays.equals(decode(addresses.getString(i)), publicKey)) {
                        throw new Exception("unknown address");
                    }
                }
                for (int i = 0; i < payloads.length(); i++) {
                    String signature = encode(sign(decode(payloads.getString(i))));
                    signed.put(new JSONObject().put("signatures", new JSONArray().put(signature)));
                }
                return new JSONObject().put("messages", signed);
            case "sign_transactions":
                for (int i = 0; i < payloads.length(); i++) {
                    signed.put(encode(signTransaction(decode(payloads.getString(i)))));
                }
                return new JSONObject().put("signed_payloads", signed);
            default:
                throw new Exception("method not found: " + method);
        }
    }

    /** Signs a transaction's message into slot 0, after the compact-u16 count of its 64-byte slots. */
    private byte[] signTransaction(byte[] transaction) throws Exception {
        int slots = 0;
        int offset = 0;
        int next;
        do {
            // Continuation bytes are read with no three-byte cap, whereas Solana's compact-u16
            // signature count is at most three bytes long.
            next = transaction[offset] & 0xff;
            slots |= (next & 0x7f) << (7 * offset++);
        } while ((next & 0x80) != 0);
        int messageStart = offset + slots * 64;
        if (slots == 0 || messageStart > transaction.length) {
            throw new Exception("transaction too short for its signatures");
        }
        byte[] signed = transaction.clone();
        // This always signs slot 0 and never reads the message's account keys; a real Solana
        // wallet puts its signature in the slot matching its key's place among the message's
        // signers.
        System.arraycopy(sign(Arrays.copyOfRange(transaction, messageStart, transaction.length)), 0, signed, offset, 64);
        return signed;
    }

    private byte[] sign(byte[] message) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(message);
        return signer.sign();
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
