/*
 * Runs Solana Mobile Wallet Adapter sessions for the web side, either to sign a login message or
 * to sign a batch of transactions, and adds two small helpers for the app version and for opening
 * https links. Each signing method builds a local association scenario, launches the wallet with
 * an intent on the UI thread, then waits on a new background thread for the wallet to connect.
 * That thread authorizes through authorizeAny, requests signatures and settles the call with
 * base64 results. The scenario is started only after the intent launched, and the worker always
 * closes it.
 */
package com.privibex.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignMessagesResult;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignPayloadsResult;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Capacitor plugin that runs the Solana Mobile Wallet Adapter handshake
 * natively and hands public keys and base64 signatures back to the web side.
 */
@CapacitorPlugin(name = "Mwa")
public class MwaPlugin extends Plugin {

    private static final String TAG = "PriviBexMWA";
    /**
     * Request code for the association intent; nothing in this class reads an activity result,
     * since the session's answers come back through the scenario's client.
     */
    private static final int MWA_REQ = 19799;
    /**
     * How long the worker waits for the wallet to connect. This is separate from
     * CLIENT_TIMEOUT_MS, which is given to the scenario itself.
     */
    private static final long ASSOCIATION_TIMEOUT_MS = 60_000;
    /**
     * Limit for each authorize or sign step once connected. For example, a sign-in can wait 60 s
     * to connect, up to 240 s for two authorize steps and 120 s to sign, 420 s in all.
     */
    private static final long STEP_TIMEOUT_S = 120;
    private static final String APP_NAME = "Mole Miner";

    /**
     * Resolves with the base64 public key, the base64 detached signature and the account label.
     * The call returns at once and is settled later from the worker thread.
     */
    @PluginMethod
    public void signIn(PluginCall call) {
        Uri identityUri = Uri.parse(call.getString("identityUri", "https://game-host.example"));
        Uri iconUri = Uri.parse("icon.png");
        // cluster and chainMode only choose which chain authorizeAny asks for.
        final String cluster = call.getString("cluster", "devnet");
        final String chainMode = call.getString("chainMode", "auto");
        final byte[] message = Base64.decode(call.getString("message", ""), Base64.DEFAULT);
        // A missing or empty message decodes to zero bytes and is rejected here, before any wallet
        // is launched.
        if (message.length == 0) { call.reject("No login message to sign"); return; }

        // The intent below carries this scenario's port and session, so the wallet connects back
        // to exactly this scenario.
        LocalAssociationScenario scenario = new LocalAssociationScenario(CLIENT_TIMEOUT_MS);
        Intent associationIntent = LocalAssociationIntentCreator.createAssociationIntent(
            null, scenario.getPort(), scenario.getSession());
        Log.i(TAG, "starting association on port " + scenario.getPort());

        // The activity launch runs on the UI thread. The blocking waits run on a separate thread,
        // which starts only if the launch succeeded.
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivityForResult(associationIntent, MWA_REQ);
            } catch (Exception e) {
                Log.e(TAG, "no wallet app handles solana-wallet:", e);
                // When no app takes the intent, no worker starts and the scenario is never
                // started.
                call.reject("No Solana wallet app found on this phone");
                return;
            }
            new Thread(() -> {
                try {
                    // Blocks until the wallet connects or ASSOCIATION_TIMEOUT_MS passes; a timeout
                    // throws into the reject path below.
                    MobileWalletAdapterClient client = scenario.start()
                        .get(ASSOCIATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    Log.i(TAG, "wallet connected to the association");
                    AuthorizationResult auth = authorizeAny(
                        client, identityUri, iconUri, cluster, chainMode);
                    Log.i(TAG, "authorized");
                    // Requests one detached signature of the one message by the one authorized
                    // key, which is why the result is read as messages[0].signatures[0].
                    SignMessagesResult signed = client.signMessagesDetached(
                            new byte[][] { message },
                            new byte[][] { auth.publicKey })
                        .get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
                    Log.i(TAG, "message signed");
                    JSObject result = new JSObject();
                    result.put("publicKey",
                        Base64.encodeToString(auth.publicKey, Base64.NO_WRAP));
                    result.put("signature",
                        Base64.encodeToString(signed.messages[0].signatures[0], Base64.NO_WRAP));
                    result.put("label", auth.accountLabel);
                    call.resolve(result);
                } catch (Exception e) {
                    // Wallet errors arrive wrapped, so the cause's message is preferred. If that
                    // message is null, the cause's simple class name is sent instead.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Log.e(TAG, "sign-in failed", e);
                    call.reject("Wallet: " + (cause.getMessage() != null
                        ? cause.getMessage() : cause.getClass().getSimpleName()));
                } finally {
                    // Runs on success, failure and timeout alike, so every started session is torn
                    // down.
                    scenario.close();
                }
            }).start();
        });
    }

    /**
     * Timeout handed to the scenario, in milliseconds; as a static constant it is set before
     * signIn can run.
     */
    private static final int CLIENT_TIMEOUT_MS = 90_000;

    /**
     * Only mainnet-beta maps to a chain id. Any other cluster, including an unknown one, yields
     * null, so authorize asks for no chain.
     */
    private static String chainFor(String cluster) {
        return "mainnet-beta".equals(cluster) ? "solana:mainnet" : null;
    }

    /**
     * Authorizes the session. On a test cluster, chainMode "devnet" asks for
     * solana:devnet and "none" for no chain. Otherwise the cluster's chain is
     * asked for (no chain on test clusters); on a test cluster Phantom, Solflare
     * and Backpack are then authorized again as solana:devnet, keeping the first
     * session if that is refused. A refused first authorize on a test cluster is
     * retried as solana:devnet.
     */
    private AuthorizationResult authorizeAny(MobileWalletAdapterClient client,
            Uri identity, Uri icon, String cluster, String chainMode) throws Exception {
        // On mainnet-beta chainMode is ignored and control falls through to the mainnet chain.
        // Here a single devnet authorize is made, with no retry.
        if (!"mainnet-beta".equals(cluster) && "devnet".equals(chainMode)) {
            return client.authorize(identity, icon, APP_NAME, "solana:devnet").get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
        }
        if (!"mainnet-beta".equals(cluster) && "none".equals(chainMode)) {
            return client.authorize(identity, icon, APP_NAME, (String) null).get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
        }
        try {
            AuthorizationResult auth = client.authorize(identity, icon, APP_NAME, chainFor(cluster))
                .get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
            // Wallets are told apart by a lowercase substring match on walletUriBase. A null base
            // becomes an empty string, matches none of the three names, and keeps the first
            // result.
            String wallet = auth.walletUriBase == null ? "" : auth.walletUriBase.toString().toLowerCase();
            if (!"mainnet-beta".equals(cluster)
                    && (wallet.contains("phantom") || wallet.contains("solflare") || wallet.contains("backpack"))) {
                // A failure of this second authorize is caught here, so it never reaches the outer
                // retry and the first session is returned.
                try {
                    Log.i(TAG, "wallet " + wallet + " on a test cluster: authorizing again as solana:devnet");
                    return client.authorize(identity, icon, APP_NAME, "solana:devnet").get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Log.w(TAG, "devnet authorize refused, keeping the first session", e);
                    return auth;
                }
            }
            return auth;
        } catch (ExecutionException e) {
            if ("mainnet-beta".equals(cluster)) {
                throw e;
            }
            Log.i(TAG, "authorize refused with no chain, retrying as solana:devnet", e);
            // This retry is not caught, so a second refusal propagates to the signing method's
            // reject path.
            return client.authorize(identity, icon, APP_NAME, "solana:devnet").get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
        }
    }

    @PluginMethod
    public void appVersion(PluginCall call) {
        JSObject result = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            result.put("code", pi.versionCode);
            result.put("name", pi.versionName);
        } catch (Exception e) {
            result.put("code", 0);
            result.put("name", "?");
        }
        call.resolve(result);
    }

    /** Opens an https URL in an external app, such as the default browser. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (!url.startsWith("https://")) {
            call.reject("https links only");
            return;
        }
        try {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the view intent start from a context that is not an activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(open);
            call.resolve();
        } catch (Exception e) {
            call.reject("no browser: " + e.getMessage());
        }
    }

    /**
     * Open a wallet session and have the wallet sign the given base64
     * transactions in one go.
     */
    @PluginMethod
    public void signTransactions(PluginCall call) {
        Uri identityUri = Uri.parse(call.getString("identityUri", "https://game-host.example"));
        Uri iconUri = Uri.parse("icon.png");
        final String cluster = call.getString("cluster", "devnet");
        final String chainMode = call.getString("chainMode", "auto");
        final byte[][] transactions;
        try {
            JSArray arr = call.getArray("transactions");
            // A missing or empty array is rejected. A non-string or bad base64 entry also rejects
            // the whole call through the catch below, before any wallet is launched.
            if (arr == null || arr.length() == 0) { call.reject("No transactions to sign"); return; }
            transactions = new byte[arr.length()][];
            for (int i = 0; i < arr.length(); i++) {
                transactions[i] = Base64.decode(arr.getString(i), Base64.DEFAULT);
            }
        } catch (Exception e) {
            call.reject("Bad transactions: " + e.getMessage());
            return;
        }

        LocalAssociationScenario scenario = new LocalAssociationScenario(CLIENT_TIMEOUT_MS);
        Intent associationIntent = LocalAssociationIntentCreator.createAssociationIntent(
            null, scenario.getPort(), scenario.getSession());
        Log.i(TAG, "signTransactions: starting association on port " + scenario.getPort()
            + ", " + transactions.length + " tx");

        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivityForResult(associationIntent, MWA_REQ);
            } catch (Exception e) {
                Log.e(TAG, "no wallet app handles solana-wallet:", e);
                call.reject("No Solana wallet app found on this phone");
                return;
            }
            new Thread(() -> {
                try {
                    MobileWalletAdapterClient client = scenario.start()
                        .get(ASSOCIATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    // The authorization result is used here only for the public key returned
                    // beside the signed transactions.
                    AuthorizationResult auth = authorizeAny(
                        client, identityUri, iconUri, cluster, chainMode);
                    Log.i(TAG, "authorized, signing");
                    // Sends every transaction in one request and waits up to STEP_TIMEOUT_S for
                    // all of them to come back signed.
                    SignPayloadsResult signed = client.signTransactions(transactions)
                        .get(STEP_TIMEOUT_S, TimeUnit.SECONDS);
                    JSArray out = new JSArray();
                    // Re-encodes each signed payload in the order the wallet returned them.
                    for (byte[] s : signed.signedPayloads) {
                        out.put(Base64.encodeToString(s, Base64.NO_WRAP));
                    }
                    Log.i(TAG, "transactions signed: " + signed.signedPayloads.length);
                    JSObject result = new JSObject();
                    result.put("publicKey",
                        Base64.encodeToString(auth.publicKey, Base64.NO_WRAP));
                    result.put("transactions", out);
                    call.resolve(result);
                } catch (Exception e) {
                    // Same error unwrapping as signIn: the cause's message, or its class name when
                    // that message is null.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    Log.e(TAG, "signTransactions failed", e);
                    call.reject("Wallet: " + (cause.getMessage() != null
                        ? cause.getMessage() : cause.getClass().getSimpleName()));
                } finally {
                    scenario.close();
                }
            }).start();
        });
    }
}
