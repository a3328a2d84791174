package beldetia.util.settings.loader;

import beldetia.util.settings.SettingsLoader;
import beldetia.util.settings.SettingsSource;
import beldetia.util.settings.source.StreamSettingsSource;
import beldetia.util.settings.source.StringSettingsSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a source in the properties file format. A stream is read as ISO 8859-1 and closed
 * afterwards. A null stream, or one that cannot be read, gives what was read so far, so a missing
 * file adds nothing.
 */
public class PropertiesLoader implements SettingsLoader<Properties> {

    @Override
    public Properties load(SettingsSource source) {
        Properties props = new Properties();
        try {
            if (source instanceof StringSettingsSource) {
                props.load(new StringReader(((StringSettingsSource) source).getContent()));
            } else if (source instanceof StreamSettingsSource) {
                InputStream is = ((StreamSettingsSource) source).getStream();
                if (is != null) {
                    try {
                        props.load(is);
                    } finally {
                        is.close();
                    }
                }
            } else {
                throw new IllegalArgumentException("Unknown settings source: " + source);
            }
        } catch (IOException ex) {
            Logger.getLogger(PropertiesLoader.class.getName()).log(Level.WARNING, "Cannot read settings", ex);
        }
        return props;
    }
}
