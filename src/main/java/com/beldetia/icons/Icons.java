/*
 * Loads icon resources located relative to this class, either as Swing icons or as raw streams,
 * and throws if the resource is absent.
 */
package com.beldetia.icons;

import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;

public class Icons {

    public static ImageIcon getIcon(String iconFile) {
        // A name without a leading slash resolves inside this class's package, and one with a
        // leading slash resolves from the classpath root.
        URL ivrbIconUrl = Icons.class.getResource(iconFile);
        if (ivrbIconUrl == null) {
            throw new IllegalArgumentException("Icon file " + iconFile + " not found.");
        }
        return new ImageIcon(ivrbIconUrl);
    }

    public static InputStream getIconStream(String iconFile) {
        InputStream ivrbIconUrl = Icons.class.getResourceAsStream(iconFile);
        if (ivrbIconUrl == null) {
            throw new IllegalArgumentException("Icon file " + iconFile + " not found.");
        }
        return ivrbIconUrl;
    }

}
