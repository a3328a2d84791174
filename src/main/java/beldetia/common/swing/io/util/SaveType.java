/*
 * Enumerates the two save modes, appending to an existing file or writing a new one over it, each
 * carrying a display name, a KeyEvent mnemonic code, button text and a tooltip for the UI.
 */
package beldetia.common.swing.io.util;

import java.awt.event.KeyEvent;

public enum SaveType {
    APPEND(
            "Append",
            KeyEvent.VK_A,
            "Append",
            "Append to the end of the file"),
    OVERWRITE(
            "Overwrite",
            KeyEvent.VK_S,
            "Save",
            "Save a new file / Overwrite it if exists");

    /**
     * getName returns this display text, not the constant name from Enum.name(): "Overwrite"
     * rather than "OVERWRITE".
     */
    private final String name;
    private final int keyEvent;
    private final String buttonText;
    private final String toolTip;

    public static final String SAVE_TYPE_CHANGE_EVENT = "saveTypeChangeEvent";

    private SaveType(String name, int keyEvent, String buttonText, String toolTip) {
        this.name = name;
        this.keyEvent = keyEvent;
        this.buttonText = buttonText;
        this.toolTip = toolTip;
    }

    public String getName() {
        return name;
    }

    public int getKeyEvent() {
        return keyEvent;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getToolTip() {
        return toolTip;
    }
}
