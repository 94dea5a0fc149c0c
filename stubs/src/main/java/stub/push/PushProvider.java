/*
 * STAND-IN for the push provider, a host these machines lack. It issues one token per install
 * (made once and kept in the app's private storage) and answers asynchronously, on a thread of
 * its own, as a push provider's client library does. Nothing here reaches a network.
 */
package stub.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.function.Consumer;

public final class PushProvider {

    private PushProvider() { }

    public static void requestToken(Context context, Consumer<String> onToken) {
        new Thread(() -> {
            SharedPreferences prefs =
                    context.getSharedPreferences("push_provider", Context.MODE_PRIVATE);
            String token;
            synchronized (PushProvider.class) {
                token = prefs.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("token", token).commit();
                }
            }
            onToken.accept(token);
        }, "push-token").start();
    }
}
