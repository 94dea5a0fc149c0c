/*
 * Names this install for the panel: an id made once, on first use, and kept in private
 * preferences, so it stays the same until the app's data is cleared.
 */
package com.zenrovio.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The id that the user agent carries as MtikDevice. */
final class DeviceIdentity {

    private static final String PREFS = "device_identity";

    private DeviceIdentity() { }

    static synchronized String of(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
