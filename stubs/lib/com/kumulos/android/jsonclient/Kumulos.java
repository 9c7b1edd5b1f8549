// Stand-in for the Kumulos Android client's com.kumulos.android.jsonclient.Kumulos: only keeps the
// keys it is initialised with (the app talks to the key server itself in Assets.requestKumulos).
package com.kumulos.android.jsonclient;

import android.content.Context;

public class Kumulos {

    private static String apiKey;
    private static String secretKey;

    public static synchronized void initWithAPIKeyAndSecretKey(String apiKey, String secretKey, Context context) {
        Kumulos.apiKey = apiKey;
        Kumulos.secretKey = secretKey;
    }
}
