package beldetia.marvin.common.swing.components.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The font families installed on the system.
 */
public class SystemFonts {

    /**
     * Used where a font family asked for is not installed.
     */
    public static final Font DEFAULT_FALLBACK_FONT = new Font("SansSerif", Font.PLAIN, 10);

    private static List<String> systemFonts = null;

    private SystemFonts() {
    }

    /**
     * Returns the names of the installed font families. The list is read once.
     */
    public static synchronized List<String> getSystemFonts() {
        if (systemFonts == null) {
            systemFonts = Collections.unmodifiableList(Arrays.asList(
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        }
        return systemFonts;
    }
}
