/*
 * Holds settings text, which PropertiesLoader parses in the properties format through a
 * StringReader.
 */
package beldetia.util.settings.source;

import beldetia.util.settings.SettingsSource;

/**
 * Settings given as text.
 */
public class StringSettingsSource implements SettingsSource {
    private final String content;

    public StringSettingsSource(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
