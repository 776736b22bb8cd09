/*
 * Stand-in for the licence host that OnlineValidator asks: it keeps each request, like
 * UploadServer, and refuses every one with 403. OnlineValidator posts to the URL that the system
 * property syvolor.licence.url names.
 */
package servers;

import java.io.IOException;

public class LicenceServer extends UploadServer {
    public LicenceServer() throws IOException {
    }

    @Override
    protected final int status() {
        return 403;
    }
}
