package beldetia.common.swing.io.ui.accessory;

import java.beans.PropertyChangeListener;

/**
 * Accessory of a molecule file chooser; it follows the changes of the chooser.
 */
public interface MoleculeFileChooserAccessory extends PropertyChangeListener {
}
