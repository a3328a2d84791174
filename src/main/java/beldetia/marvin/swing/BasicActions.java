package beldetia.marvin.swing;

import beldetia.marvin.swing.action.CopyAction;
import beldetia.marvin.swing.action.CutAction;
import beldetia.marvin.swing.action.PasteAction;

import java.util.ResourceBundle;

/**
 * Actions every component has: copy, cut and paste. The labels of an action collection come from
 * the resource bundle named after the collection's class.
 */
public class BasicActions extends Collaction {

//--------------------------------- INNER INTERFACES ------------------------------

    /**
     * Receives the copy, cut and paste actions.
     */
    public interface CCCPListener {
        public void doCopy();

        public void doCut();

        public void doPaste();
    }

    /**
     * Receives the select all action.
     */
    public interface SelectAllListener {
        public void doSelectAll();
    }

//--------------------------------- FIELDS ------------------------------

    private static final ResourceBundle resourceBundle = getResourceBundle(BasicActions.class.getName());

    private MAction copyAction;
    private MAction cutAction;
    private MAction pasteAction;

//------------------------------ METHODS ----------------------------------

    /**
     * Returns the resource bundle of an action collection, for example
     * beldetia/marvin/common/swing/CommonActions.properties for
     * "beldetia.marvin.common.swing.CommonActions".
     *
     * @param name the class name of the collection
     * @return the bundle for the default locale
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return ResourceBundle.getBundle(name);
    }

    /**
     * Creates the copy, cut and paste actions for the listener and adds them to the collection.
     */
    public void addCCCPActions(CCCPListener listener) {
        add(copyAction = new CopyAction(resourceBundle, listener));
        add(cutAction = new CutAction(resourceBundle, listener));
        add(pasteAction = new PasteAction(resourceBundle, listener));
    }

    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCutAction() {
        return cutAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }
}
