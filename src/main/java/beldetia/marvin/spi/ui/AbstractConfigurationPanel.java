package beldetia.marvin.spi.ui;

import beldetia.marvin.swing.DelegatingAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractConfigurationPanel implements ConfigurationPanel{


    @Override
     public String getVisibleName() {
        try {
            // The bundle is named after the runtime subclass and must hold the key
            // "humanReadableName".
            return ResourceBundle.getBundle(getClass().getName()).getString("humanReadableName");
        } catch (MissingResourceException mre) {
            String msg = "Missing resource humanReadableName for " + getClass().getName() + " class in the bundle for Locale:" + Locale.getDefault().toString();
            System.err.println(msg);
            mre.printStackTrace();
            // Falls back to getName, which returns null unless overridden, so the visible name can
            // be null.
            return getName();
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getOrder() {
        // Default order -1 sorts before every TABORDER constant, which run from 0 upward.
        return -1;
    }

    /******actions*/

    /**
     * Registers the default action handlers of this panel to the given actions.
     */
    protected void registerActionHandlers(Map<Integer, DelegatingAction> actions){
        // The default handlers only call the protected handle hooks, which do nothing unless a
        // subclass overrides them.
        registerActionHandlers(actions, createDefaultActionHandlers());
    }

    /**
     * Adds each given handler to the action with the same ID, if there is such an action.
     *
     * @param actions Passed reference to actions what can be opened from the configuration menu.
     * @param userActionHandlers Map of the user's handlers processed by the configuration panel.
     */
    protected void registerActionHandlers(Map<Integer, DelegatingAction> actions, Map<Integer, ActionListener> userActionHandlers){
        // IDs with no matching action are skipped. Listeners are added, not replaced, so a second
        // call adds a second listener.
        for(Integer actionID : userActionHandlers.keySet()){
            DelegatingAction delegatingAction = null;
            if ((delegatingAction = actions.get(actionID)) != null){
                delegatingAction.addActionListener(userActionHandlers.get(actionID));
            }
        }
    }

    private Map<Integer, ActionListener>createDefaultActionHandlers(){
        // Sized for the four action IDs.
        Map<Integer, ActionListener> actionHandlers = new HashMap(ACTION_COUNT);
        actionHandlers.put(ConfigurationPanel.ACTION_ID_OK, new OkActionHandler());
        actionHandlers.put(ConfigurationPanel.ACTION_ID_CANCEL, new CancelActionHandler());
        actionHandlers.put(ConfigurationPanel.ACTION_ID_RESTOREDEFAULTS, new RestoreDefaultsActionHandler());
        actionHandlers.put(ConfigurationPanel.ACTION_ID_HELP, new HelpActionHandler());
        return actionHandlers;
    }

    private class OkActionHandler implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent ae) {
            handleOkAction();
        }

    }

    private class CancelActionHandler implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent ae) {
            handleCancelAction();
        }

    }

    private class RestoreDefaultsActionHandler implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent ae) {
            handleRestoreDefaultsAction();
        }

    }

    private class HelpActionHandler implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent ae) {
            handleHelpAction();
        }

    }

/**
 * Override this method if you extend an ok action to your panel.
 */
    protected void handleOkAction(){
        //Dummy method
    }

    /**
     * Override this method if you extend an cancel action to your panel.
     */
    protected void handleCancelAction(){
        //Dummy method
    }

    /**
     * Override this method if you extend an restoreDefaults action to your panel.
     */
    protected void handleRestoreDefaultsAction(){
        //Dummy method
    }

    /**
     * Override this method if you extend an help action to your panel.
     */
    protected void handleHelpAction(){
        //Dummy method
    }
}
