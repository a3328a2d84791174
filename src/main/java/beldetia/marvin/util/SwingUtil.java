package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Swing helpers for the menus and accelerators of the components.
 */
public class SwingUtil {

    /**
     * Width and height of the icons shown in the menus.
     */
    private static final int ICON_SIZE = 16;

    /**
     * Empty icon that keeps the icon space of a menu.
     */
    private static final Icon EMPTY_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return ICON_SIZE;
        }

        public int getIconHeight() {
            return ICON_SIZE;
        }
    };

    private SwingUtil() {
    }

    /**
     * Returns the key stroke of a key with the command modifier of the platform: Meta on Mac OS,
     * Ctrl elsewhere. For example VK_C gives Ctrl+C.
     *
     * @param keyCode the key code, e.g. KeyEvent.VK_C
     * @return the key stroke
     */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        int modifier = BasicEnvironment.MACOS ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        return KeyStroke.getKeyStroke(keyCode, modifier);
    }

    /**
     * Creates a menu labelled from a resource. A label such as "'V'View" gives the text "View"
     * with mnemonic V.
     *
     * @param rc the resource bundle
     * @param key the key of the label
     * @param hideIcon if false, the menu gets an empty icon, so it keeps the icon space beside
     * items that have icons
     * @return the menu
     */
    public static JMenu createMenu(ResourceBundle rc, String key, boolean hideIcon) {
        String label = rc.getString(key);
        JMenu menu = new JMenu();
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            menu.setMnemonic(Character.toUpperCase(label.charAt(1)));
            label = label.substring(3);
        }
        menu.setText(label);
        if (!hideIcon) {
            menu.setIcon(EMPTY_ICON);
        }
        return menu;
    }
}
