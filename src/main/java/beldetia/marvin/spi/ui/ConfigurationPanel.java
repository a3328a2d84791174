package beldetia.marvin.spi.ui;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.swing.DelegatingAction;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Service Provider Interface for configuration panels. It defines generally used
 * constants for configuration panels, e.g. their order in the configuration
 * dialog and the IDs of their actions.
 */
public interface ConfigurationPanel extends NamedUIElement, OrderedUIElement{

    /** Index of configuration panels in a tabbed panel*/
    public final static int TABORDER_DISPLAY_PANEL = 0;
    /**
     * Each panel's position in the tabbed configuration dialog. Values must stay distinct; names
     * are kept as spelled.
     */
    public final static int TABORDER_BONDS_PANEL = 1;
    public final static int TABODER_STRUCTURE_PANEL = 2;
    public final static int TABORDER_CHECKERS_PANEL = 3;
    public final static int TABORDER_SERVICES_PANEL = 4;
    public final static int TABORDER_LOADSAVE_PANEL = 5;
    public final static int TABORDER_OLESERVER_PANEL = 6;

    /*Action Constants*/
    public static final int ACTION_COUNT = 4;
    /**
     * IDs 0 to 3 are the keys of the action map given to createAndInitializeComponent.
     * ACTION_COUNT covers exactly these four.
     */
    public static final Integer ACTION_ID_OK = 0;
    public static final Integer ACTION_ID_CANCEL = 1;
    public static final Integer ACTION_ID_RESTOREDEFAULTS = 2;
    public static final Integer ACTION_ID_HELP = 3;

    /**
     * Creates and initializes the configuration panel's component
     * based on the stored user's settings preferences
     *
     * @param userSetPref passed reference to user's settings
     * @param action passed reference to actions what can be opened from the configuration menu.
     *
     * @return a JComponent object to be shown as a configuration panel
     */
    public JComponent createAndInitializeComponent(UserSettings userSetPref, Map<Integer, DelegatingAction> action);

}
