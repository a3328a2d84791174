package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Menu item of an {@link MAction}. The item takes the name, mnemonic, icon, accelerator and
 * enabled state of the action and follows their changes until {@link #removeFromAction()} is
 * called. Choosing the item performs the action with the item's target as current target.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = 2950744407862934312L;

    private final MAction action;
    private final Object currentTarget;

    public ActionMenuItem(MAction action) {
        this(action, null);
    }

    /**
     * @param action the action
     * @param currentTarget the object the action is performed on, or null
     */
    public ActionMenuItem(MAction action, Object currentTarget) {
        this.action = action;
        this.currentTarget = currentTarget;
        configure(this, action);
        action.addPropertyChangeListener(this);
    }

    public Object getCurrentTarget() {
        return currentTarget;
    }

    public void propertyChange(PropertyChangeEvent e) {
        update(this, e);
    }

    /**
     * Stops following the changes of the action. The item still performs the action when chosen.
     */
    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }

    /**
     * Sets up a button from an action and registers the action as its action listener.
     */
    static void configure(AbstractButton b, Action a) {
        b.setText((String) a.getValue(Action.NAME));
        Integer mnemonic = (Integer) a.getValue(Action.MNEMONIC_KEY);
        if (mnemonic != null) {
            b.setMnemonic(mnemonic.intValue());
        }
        b.setIcon((Icon) a.getValue(Action.SMALL_ICON));
        b.setToolTipText((String) a.getValue(Action.SHORT_DESCRIPTION));
        b.setActionCommand((String) a.getValue(Action.ACTION_COMMAND_KEY));
        if (b instanceof JMenuItem) {
            ((JMenuItem) b).setAccelerator((KeyStroke) a.getValue(Action.ACCELERATOR_KEY));
        }
        b.setEnabled(a.isEnabled());
        b.addActionListener(a);
    }

    /**
     * Brings a button in line with a changed property of its action.
     */
    static void update(AbstractButton b, PropertyChangeEvent e) {
        String name = e.getPropertyName();
        if ("enabled".equals(name)) {
            b.setEnabled(Boolean.TRUE.equals(e.getNewValue()));
        } else if ("selected".equals(name)) {
            b.setSelected(Boolean.TRUE.equals(e.getNewValue()));
        } else if (Action.NAME.equals(name)) {
            b.setText((String) e.getNewValue());
        } else if (Action.SMALL_ICON.equals(name)) {
            b.setIcon((Icon) e.getNewValue());
        }
    }
}
