/*
 * Tags this device for the panel's alerts: asks the push provider for the device's token, keeps
 * it in private preferences and tells the listener once there is one. token() gives the kept
 * token, or "" before the provider has answered.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.content.SharedPreferences;

import stub.push.PushProvider;

/** The push token that the user agent carries as MtikPush. */
final class PushSetup {

    /** Called with the token, on whatever thread the provider answers on. */
    interface Listener {
        void onToken(String token);
    }

    private static final String PREFS = "push_setup";

    private PushSetup() { }

    static void refresh(Context context, Listener listener) {
        Context app = context.getApplicationContext();
        PushProvider.requestToken(app, token -> {
            prefs(app).edit().putString("token", token).apply();
            listener.onToken(token);
        });
    }

    static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
