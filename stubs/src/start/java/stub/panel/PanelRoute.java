/*
 * STAND-IN routing for runs and tests on this machine: points https://app.panel.example at the
 * panel stand-in on 127.0.0.1 (plain HTTP), by a URL handler for https set once in this JVM.
 * Any other https host is unreachable here, as the machine has no network.
 */
package stub.panel;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class PanelRoute {

    /** Kept as a system property, so every class loader of the JVM sees the same port. */
    private static final String PORT = "panel.stand-in.port";

    private PanelRoute() { }

    public static void to(int port) {
        System.setProperty(PORT, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler() : null);
        } catch (Error alreadySet) {
            // Set by an earlier run in this JVM; it reads the port from the property.
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"app.panel.example".equalsIgnoreCase(url.getHost())) {
                throw new IOException("No network on this machine: " + url.getHost());
            }
            return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
        }
    }
}
