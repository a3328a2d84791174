package beldetia.util.settings.source;

import beldetia.util.settings.SettingsSource;

import java.io.InputStream;

/**
 * Settings read from a stream. The stream may be null, e.g. for a missing resource; the loader
 * reads it once and closes it.
 */
public class StreamSettingsSource implements SettingsSource {
    private final InputStream stream;

    public StreamSettingsSource(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }
}
