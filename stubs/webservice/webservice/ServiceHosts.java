// Sends the app's https calls to service.example and tracker.example to the web service stand-in on
// 127.0.0.1 (port from the system property webservice.port), without changing the app's URLs. Any
// other https host is refused. Installed once per JVM (a system property marks it, as each Robolectric sandbox loads
// this class anew), in the JVM that runs Robolectric.
package webservice;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ServiceHosts {
    public static synchronized void install(int port) {
        System.setProperty("webservice.port", String.valueOf(port));
        if (System.getProperty("webservice.installed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String host = url.getHost();
                    if (!host.equals("service.example") && !host.equals("tracker.example")) {
                        throw new IOException("Host refused here: " + host);
                    }
                    int target = Integer.parseInt(System.getProperty("webservice.port"));
                    return new URL("http", "127.0.0.1", target, url.getFile()).openConnection();
                }
            } : null);
            System.setProperty("webservice.installed", "true");
        }
    }
}
