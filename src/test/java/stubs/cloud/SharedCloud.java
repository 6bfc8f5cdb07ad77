package stubs.cloud;

import java.net.URI;

/** The one cloud stand-in of a test run, on the address that the pedometer.host setting names. */
public final class SharedCloud {

    private static CloudServer server;

    private SharedCloud() {
    }

    public static synchronized CloudServer get() throws Exception {
        if (server == null) {
            server = new CloudServer();
            server.start(URI.create(System.getProperty("pedometer.host")).getPort());
        }
        return server;
    }
}
