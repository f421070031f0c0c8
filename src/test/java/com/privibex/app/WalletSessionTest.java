/*
 * Drives signIn and signTransactions end to end. The plugin's call starts an association intent,
 * the test hands that intent to a WalletApp serving the session on its loopback port, and the
 * settled result is checked. Returned signatures are verified with the JDK's Ed25519 verifier
 * against the returned public key. The chain case records which chains authorize was asked for
 * under each cluster, chain mode and wallet URI base.
 */
package com.privibex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import wallet.WalletApp;

/** signIn and signTransactions through MainActivity's bridge, answered by the wallet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletSessionTest {

    /** Makes the web side's call, then plays Android's part: hands the association intent to the wallet. */
    private static PluginCall session(MainActivity app, WalletApp wallet, String method, JSObject options)
            throws Exception {
        PluginCall call = app.call("Mwa", method, options);
        // The intent is read as soon as call returns, so the plugin must have started it for
        // result by then; with no wallet serving, settled would fail after its wait.
        wallet.handle(shadowOf(app).getNextStartedActivityForResult().intent);
        return MainActivityTest.settled(call);
    }

    private static boolean verifies(String publicKey, byte[] message, byte[] signature) throws Exception {
        // The prefix is 16 base64 characters, exactly 12 bytes, so the raw 32-byte key's base64
        // appends as text and decodes as one X.509 key encoding.
        byte[] x509 = Base64.getDecoder().decode("MCowBQYDK2VwAyEA" + publicKey);
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
        verifier.update(message);
        return verifier.verify(signature);
    }

    @Test
    public void signInSignsTheLoginMessage() throws Exception {
        byte[] message = "Sign in to Mole Miner".getBytes(UTF_8);
        JSObject signedIn = session(MainActivityTest.launch(), new WalletApp(null, "Main account"), "signIn",
            new JSObject().put("message", Base64.getEncoder().encodeToString(message))).getResult();
        assertTrue(verifies(signedIn.getString("publicKey"), message,
            Base64.getDecoder().decode(signedIn.getString("signature"))));
        assertEquals("Main account", signedIn.getString("label"));
    }

    @Test
    public void signTransactionsSignsEachIntoItsSlotInOrder() throws Exception {
        byte[][] messages = {"first transfer".getBytes(UTF_8), "second transfer".getBytes(UTF_8)};
        JSArray transactions = new JSArray();
        for (byte[] message : messages) {
            // A signature count byte of 1, one zeroed 64-byte slot, then the message, so the
            // message starts at offset 65.
            byte[] transaction = new byte[65 + message.length];
            transaction[0] = 1;
            System.arraycopy(message, 0, transaction, 65, message.length);
            transactions.put(Base64.getEncoder().encodeToString(transaction));
        }
        JSObject signed = session(MainActivityTest.launch(), new WalletApp(null, "Main account"), "signTransactions",
            new JSObject().put("transactions", transactions)).getResult();
        JSONArray out = signed.getJSONArray("transactions");
        assertEquals(messages.length, out.length());
        for (int i = 0; i < messages.length; i++) {
            byte[] transaction = Base64.getDecoder().decode(out.getString(i));
            // Slot bytes 1 to 64 must verify over the message put in at the same index, so the
            // order is kept.
            assertTrue(verifies(signed.getString("publicKey"), messages[i], Arrays.copyOfRange(transaction, 1, 65)));
        }
    }

    @Test
    public void authorizeAnyAsksForTheChainsOfItsRules() throws Exception {
        MainActivity app = MainActivityTest.launch();
        // Arguments are the cluster, the chain mode, the wallet URI base returned, the chains
        // asked in order (null meaning a request with no chain), the expected rejection or null,
        // then the chains refused.
        authorizes(app, "devnet", "devnet", "https://phantom.app/ul/v1", "[solana:devnet]", null);
        authorizes(app, "testnet", "none", null, "[null]", null);
        // In auto mode, a successful no-chain authorize that returns no wallet URI base is final.
        authorizes(app, "devnet", "auto", null, "[null]", null);
        // A returned URI base, here with a capitalised host, makes auto also ask for the cluster's
        // chain.
        authorizes(app, "devnet", "auto", "https://Phantom.app/ul/v1", "[null, solana:devnet]", null);
        // Refusing that second request still leaves the sign-in successful.
        authorizes(app, "devnet", "auto", "https://solflare.com/ul", "[null, solana:devnet]", null, "solana:devnet");
        // A refused no-chain request falls back to the cluster's chain.
        authorizes(app, "devnet", "auto", null, "[null, solana:devnet]", null, (String) null);
        // With both refused, the rejection is the wallet's message for the last request after
        // "Wallet: ".
        authorizes(app, "devnet", "auto", null, "[null, solana:devnet]",
            "Wallet: authorization declined for solana:devnet", null, "solana:devnet");
        // Mode devnet asks once for the cluster's chain, mapping mainnet-beta to solana:mainnet,
        // and a refusal rejects the call.
        authorizes(app, "mainnet-beta", "devnet", "https://phantom.app/ul/v1", "[solana:mainnet]",
            "Wallet: authorization declined for solana:mainnet", "solana:mainnet");
    }

    /** A sign-in with a wallet that refuses the given chains: the chains it was asked and the outcome. */
    private static void authorizes(MainActivity app, String cluster, String chainMode, String walletUriBase,
            String chainsAsked, String rejection, String... refused) throws Exception {
        WalletApp wallet = new WalletApp(walletUriBase, "Main account");
        wallet.refuse(refused);
        PluginCall call = session(app, wallet, "signIn",
            new JSObject().put("message", "aGk=").put("cluster", cluster).put("chainMode", chainMode));
        assertEquals(chainsAsked, wallet.chainsAsked.toString());
        assertEquals(rejection, call.getErrorMessage());
    }
}
