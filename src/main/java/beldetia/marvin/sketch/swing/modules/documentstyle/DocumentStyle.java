package beldetia.marvin.sketch.swing.modules.documentstyle;

import java.util.Properties;

/**
 * A named set of drawing settings (font, atom size, bond length, spacings, line widths, margin)
 * that a document is drawn with.
 */
public class DocumentStyle {

    /**
     * The settings a style is made of.
     */
    private static final String[] KEYS = {
        "atomFont", "atomsize", "bondLength", "bondSpacing", "wireThickness",
        "bondHashSpacing", "boldBondWidth", "marginSize"
    };

    /**
     * Numbers closer than this are taken as equal.
     */
    private static final double TOLERANCE = 1e-6;

    private final Properties properties;

    /**
     * @param name the name of the style
     * @param properties the settings; keys that are not style settings are ignored
     */
    public DocumentStyle(String name, Properties properties) {
        this.properties = properties;
    }

    /**
     * Returns a setting of the style, or null if the style does not set it.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Tells whether the other settings have the same values as this style. Numbers are compared
     * by value, so "28" and "28.0" are the same.
     */
    public boolean containsSimilarSettings(DocumentStyle other) {
        for (String key : KEYS) {
            String a = getProperty(key);
            String b = other.getProperty(key);
            if (a == null || b == null) {
                if (a != b) {
                    return false;
                }
            } else if (!a.trim().equals(b.trim())) {
                try {
                    if (Math.abs(Double.parseDouble(a) - Double.parseDouble(b)) > TOLERANCE) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        }
        return true;
    }
}
