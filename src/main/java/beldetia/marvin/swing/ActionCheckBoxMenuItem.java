package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * Check box menu item of a {@link ToggleButtonAction}. The check mark shows the selected state
 * of the action; choosing the item sets it.
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = -2427101433766040390L;

    private final ToggleButtonAction action;
    private final Object currentTarget;

    public ActionCheckBoxMenuItem(ToggleButtonAction action) {
        this(action, null);
    }

    /**
     * @param action the action
     * @param currentTarget the object the action is performed on, or null
     */
    public ActionCheckBoxMenuItem(ToggleButtonAction action, Object currentTarget) {
        this.action = action;
        this.currentTarget = currentTarget;
        ActionMenuItem.configure(this, action);
        setSelected(action.isSelected());
        action.addPropertyChangeListener(this);
    }

    public Object getCurrentTarget() {
        return currentTarget;
    }

    public void propertyChange(PropertyChangeEvent e) {
        ActionMenuItem.update(this, e);
    }

    /**
     * Stops following the changes of the action. The item still performs the action when chosen.
     */
    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }
}
