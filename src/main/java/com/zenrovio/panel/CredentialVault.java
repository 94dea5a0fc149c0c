/*
 * Keeps the one remembered panel sign-in, email and password, in the app's private preferences,
 * so it survives a restart and is handed out only after the biometric unlock.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.content.SharedPreferences;

/** The saved sign-in that the biometric lock guards. */
final class CredentialVault {

    private static final String PREFS = "credential_vault";

    private final SharedPreferences prefs;

    CredentialVault(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean has() {
        return read() != null;
    }

    /** The saved email, or null when nothing is saved. */
    String email() {
        return prefs.getString("email", null);
    }

    /** Index 0 is the email, 1 the password; null when nothing is saved. */
    String[] read() {
        String email = prefs.getString("email", null);
        String password = prefs.getString("password", null);
        return email == null || password == null ? null : new String[] { email, password };
    }

    void save(String email, String password) {
        prefs.edit().putString("email", email).putString("password", password).apply();
    }
}
