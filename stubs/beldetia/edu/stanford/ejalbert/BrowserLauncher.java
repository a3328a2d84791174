// Stand-in for the outside browser launcher the license manager imports.
package beldetia.edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL through java.awt.Desktop, "mailto:" links in the mail client and all others in the
 * browser.
 */
public class BrowserLauncher {

    /**
     * Opens the URL in the desktop's browser or mail client.
     * @throws IOException if the URL is malformed or the desktop cannot open it
     */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("Malformed URL: " + url, e);
        }
        boolean mail = "mailto".equalsIgnoreCase(uri.getScheme());
        Desktop.Action action = mail ? Desktop.Action.MAIL : Desktop.Action.BROWSE;
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
            throw new IOException("No desktop " + (mail ? "mail client" : "browser") + " to open " + url);
        }
        if (mail) {
            Desktop.getDesktop().mail(uri);
        } else {
            Desktop.getDesktop().browse(uri);
        }
    }
}
