package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JRadioButtonMenuItem;

/**
 * Radio button menu item of one action of a {@link ToggleButtonActionGroup}. The item is
 * selected while its action is.
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = 6386349812420380719L;

    private final ToggleButtonAction action;
    private final Object currentTarget;

    /**
     * @param action the action
     * @param currentTarget the object the action is performed on, or null
     */
    public ActionRadioButtonMenuItem(ToggleButtonAction action, Object currentTarget) {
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
