// Stand-in for the Mobile Wallet Adapter client library's intent creator (not served here): the intent
// that launches a wallet app and tells it where to connect back.
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.content.Intent;
import android.net.Uri;

public class LocalAssociationIntentCreator {

    public static Intent createAssociationIntent(Uri endpointPrefix, int port,
            LocalAssociationScenario.Session session) {
        Uri base = endpointPrefix != null ? endpointPrefix : Uri.parse("solana-wallet:/");
        Uri uri = base.buildUpon().appendEncodedPath("v1/associate/local")
            .appendQueryParameter("association", session.associationToken)
            .appendQueryParameter("port", Integer.toString(port))
            .build();
        return new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
    }
}
