package beldetia.marvin.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * a group of mutually exclusive toggle button actions, each associated
 * with a value.
 **/
public class ToggleButtonActionGroup implements Serializable {


    private static final long serialVersionUID = 5722808204737522586L;

    /**
     * column break option bitmask in the 1st row for the addTo method.
     **/
    public final static int NO_1ST_ROW_IN_2ND_COLUMN = 1;
    public final static int NO_1ST_ROW_IN_3RD_COLUMN = 2;

    private int selectedIndex;
    private boolean enabled = true;
    private Object[] values;
    private ToggleButtonAction[] actions;
    private ToggleButtonAction emptyAction;
    private PropertyChangeSupport changeSupport;
    private EventListenerList listenerList = new EventListenerList();
    private String propertyName;
    private Vector menuItems;
    private KeyStroke[][] accelerators;

    /**
     * constructs a new group of actions.
     */
    public ToggleButtonActionGroup(String propertyName, Object[] values,
                                   String[] names) {
        // Starts with nothing selected; this must be set before createActions, which reads it to
        // choose the initial selected states.
        selectedIndex = -1;
        this.propertyName = propertyName;
        this.values = values;
        actions = new ToggleButtonAction[values.length];
        accelerators = new KeyStroke[values.length][];
        // Runs before changeSupport exists. This works only because createActions sets each
        // selected state before it attaches the listener that fires through changeSupport.
        createActions(propertyName, names, values, enabled);
        changeSupport = new PropertyChangeSupport(this);
        menuItems = new Vector();
    }


    /**
     * creates actions and sets up listeners.
     */
    private void createActions(String propertyName, String[] names,
                               Object[] values, boolean enabled) {
        for (int i =0; i < actions.length; i++) {
            final int index = i;
            // The action command is the property name, a dash, then the value, e.g. "mode-2".
            // names must have at least values.length entries.
            actions[i] = new ToggleButtonAction(propertyName + '-' +
                                                values[i], names[i]);
            // Set before the listener is attached, so the initial state fires no group event.
            actions[i].setSelected(i == selectedIndex);
            actions[i].setEnabled(enabled);
            actions[i].addPropertyChangeListener(new MyPropertyChangeListener());
            actions[i].addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String actionCommand = e.getActionCommand();
                        Object source = e.getSource();
                        // The index changes only if it differs, but action listeners are notified
                        // on every activation, even when this entry was already selected.
                        if (index != getSelectedIndex()) {
                            setSelectedIndex(index);
                        }
                        fireActionEvent(actionCommand, source, e.getModifiers());
                    }
                });
        }
        // Stands for "no selection". It is selected whenever selectedIndex is outside
        // 0..actions.length-1.
        emptyAction = new ToggleButtonAction("empty", "");
        emptyAction.setSelected(selectedIndex < 0 ||
                                selectedIndex >= actions.length);
        emptyAction.addPropertyChangeListener(new MyPropertyChangeListener());
    }

    /**
     * informs all listeners.
     **/
    private void fireActionEvent(String actionCommand, Object source,
                                 int modifiers) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ActionEvent e = null;
        // The listener list holds (class, listener) pairs, so this steps by two from the last
        // pair. One event is built lazily and shared by all ActionListeners.
        for (int i = listeners.length-2; i >= 0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                if (e == null) {
                    e = new ActionEvent(source,
                                        ActionEvent.ACTION_PERFORMED,
                                        actionCommand, modifiers);
                }
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }

    /**
     * returns the value associated with the selected action.
     **/
    public Object getValue() {
        // Requires a selection; with selectedIndex -1 this access throws.
        return values[selectedIndex];
    }

    /**
     * selects the action associated with the value.
     **/
    public void setValue(Object value) {
        // A null value selects the first null entry, or clears the selection if there is none. A
        // non-null value must equal an entry or this throws. With duplicates, the first match
        // wins.
        if (value == null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == null) {
                    setSelectedIndex(i);
                    return;
                }
            }
            setSelectedIndex(-1);
        } else {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && values[i].equals(value)) {
                    setSelectedIndex(i);
                    return;
                }
            }
            throw new IllegalArgumentException(
                "Invalid value \"" + value.toString() + "\"");
        }
    }

    /**
     * returns the index of the selected object.
     * @return the index of the selected object
     **/
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * selects the object at the given index.
     **/
    public void setSelectedIndex(int index) {
        int oldIndex = selectedIndex;
        // Selecting the current index does nothing and fires no event.
        if (oldIndex != index) {
            // Updated before the setSelected calls, so the group listener that setSelected(true)
            // triggers sees the index already set and does not fire a second event.
            selectedIndex = index;

            if (oldIndex >= 0) {
                actions[oldIndex].setSelected(false);
            } else {
                emptyAction.setSelected(false);
            }
            if (index >= 0) {
                actions[index].setSelected(true);
            } else {
                emptyAction.setSelected(true);
            }

            // Listeners get values, not indexes; null stands for "no selection".
            changeSupport.firePropertyChange(propertyName,
                                             oldIndex >= 0 ?
                                                values[oldIndex]:null,
                                             index >= 0 ?
                                                values[index]:null);
        }
    }

    /**
     * returns the enabled state of the object.
     * @return the enabled state of the object
     **/
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * sets the accelerator key stroke.
     **/
    public void setAccelerator(int index, KeyStroke keyStroke) {
        // The action shows this stroke as its accelerator; the array is kept for initInputMap.
        actions[index].putValue(Action.ACCELERATOR_KEY, keyStroke);
        accelerators[index] = new KeyStroke[] { keyStroke };
    }

    /**
     * sets the accelerator key strokes.
     **/
    public void setAccelerators(int index, KeyStroke[] keyStrokes) {
        // keyStrokes must be non-empty; only its first stroke is shown on the action, but all are
        // bound by initInputMap.
        actions[index].putValue(Action.ACCELERATOR_KEY, keyStrokes[0]);
        accelerators[index] = keyStrokes;
    }

    /**
     * initialize the component's input map with the accelerators.
     **/
    public void initInputMap(JComponent c, int condition) {
        InputMap iMap = c.getInputMap(condition);
        for (int i = 0; i < actions.length; i++) {
            ToggleButtonAction action = actions[i];
            // The entry's value is used as the action-map key, so every stroke of an entry runs
            // the same action.
            Object key = values[i];
            final KeyStroke[] keys = accelerators[i];
            // Entries without accelerators are not bound.
            if (action == null || keys == null) {
                continue;
            }
            for (int j = 0; j < keys.length; j++) {
                final KeyStroke stroke = keys[j];
                iMap.put(stroke, key);
            }
            c.getActionMap().put(key, action);
        }
    }

    /**
     * returns the enabled state of the object.
     * @return the enabled state of the object
     **/
    public boolean isEnabled(int index) {
        return actions[index].isEnabled();
    }

    /**
     * changes the enabled state of a single action.
     **/
    public void setEnabled(int index, boolean b) {
        actions[index].setEnabled(b);
    }

    /**
     * changes the enabled state of the action group.
     * This method changes the enabled state of all the actions.
     **/
    public void setEnabled(boolean b) {
        // Only this method updates the group flag; setEnabled(int, boolean) leaves it as it is.
        enabled = b;
        for (int i =0; i < actions.length; i++) {
            actions[i].setEnabled(b);
        }
    }

    /**
     * invokes addTo add the associated components to the given menu,
     * with no splitting.
     */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu) {
        return addTo(menu, 0, 0, null);
    }

    /**
     * invokes addTo to add the associated components to the given menu,
     * with splitting by columns of given length.
     */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int length,
                                             int splitOptions) {
        return addTo(menu, length, splitOptions, null);
    }

    /**
     * constructs new menu items for each action for the given menu,
     * splitting the menu according to the split options.
     *
     * @param menu the menu
     * @param length a single column's length
     * @param splitOptions split option bitmask
     * @param serviceProvider serviceProvider
     * @return an array of menu items
     */
    public ActionRadioButtonMenuItem[] addTo(JMenu menu, int length,
                                             int splitOptions,
                                             Object serviceProvider) {
        ButtonGroup buttonGroup = new ButtonGroup();
        // This local array shadows the field of the same name.
        ActionRadioButtonMenuItem[] menuItems = add(actions, buttonGroup,
                                menu, length, splitOptions, serviceProvider);
        ActionRadioButtonMenuItem emptyMenuItem = new ActionRadioButtonMenuItem(emptyAction, serviceProvider);
        buttonGroup.add(emptyMenuItem);
        // Only the empty item is stored in the field; cleanup() later detaches these items from
        // emptyAction.
        this.menuItems.addElement(emptyMenuItem);
        // Bit value 4 of splitOptions asks for automatic detachment. That list puts the empty item
        // first, followed by the action items in order.
        if ((splitOptions & 4) != 0) { // clean up
            // constructing a list of all the menus
            ActionRadioButtonMenuItem[] menuItems1 =
                    new ActionRadioButtonMenuItem[actions.length + 1];
            System.arraycopy(menuItems, 0, menuItems1, 1, actions.length);
            menuItems1[0] = emptyMenuItem;
            new ToggleButtonActionGroupCleanUp(menu, menuItems1, this);
        }
        return menuItems;
    }

    /**
     * constructs new menu items for the actions and adds them to the given menu,
     * splitting the menu according to split constraints.
     *
     * @param actions   the actions to wrap in the new menu items
     * @param buttonGroup the buttonGroup of the menu items
     * @param menu  the menu to add the menu items
     * @param split the maximum length of a single column
     * @param splitOptions splitting options
     * @param serviceProvider serviceProvider
     * @return an array of menu itens
     */
    protected static ActionRadioButtonMenuItem[] add(ToggleButtonAction[] actions,
                                                     ButtonGroup buttonGroup,
                                                     JMenu menu, int split,
                                                     int splitOptions,
                                                     Object serviceProvider) {
        ActionRadioButtonMenuItem[] menuItems =
                new ActionRadioButtonMenuItem[actions.length];
        // constructing the menu itself
        for (int i = 0; i < actions.length; i++) {
            menu.add(menuItems[i] = new ActionRadioButtonMenuItem(actions[i], serviceProvider));
            actions[i].setMenuItem(menuItems[i], splitOptions);
            buttonGroup.add(menuItems[i]);
        }
        if (split > 0) {
            // computing the number of columns and column heights
            int nColumns = (menuItems.length + split - 1) / split;
            int itemsPerColumn = (menuItems.length + nColumns - 1) / nColumns;
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            menu.getPopupMenu().setLayout(layout);
            int x;
            int y;
            for (int i = 0; i < menuItems.length; i++) {
                // If both option bits are set, this one wins.
                if ((splitOptions & NO_1ST_ROW_IN_2ND_COLUMN) != 0) {
                    // no break in the 1st row of the 2nd column
                    if (i < itemsPerColumn) {
                        x = 0;
                        y = i;
                    } else {
                        // From the 2nd column on, row 0 stays free, so each such column holds
                        // itemsPerColumn-1 items. With 4 per column: i=4 goes to (1,1), i=7 to
                        // (2,1). Needs itemsPerColumn of at least 2.
                        x = 1 + (i - itemsPerColumn) /
                                    (itemsPerColumn - 1);
                        y = 1 + (i - itemsPerColumn) %
                                    (itemsPerColumn - 1);
                    }
                } else if ((splitOptions & NO_1ST_ROW_IN_3RD_COLUMN) != 0) {
                    // no break in the 1st row of the 3rd column
                    if (i < 2 * itemsPerColumn) {
                        x = i / itemsPerColumn;
                        y = i % itemsPerColumn;
                    } else {
                        // The first two columns are full; from the 3rd on, row 0 stays free and
                        // each holds itemsPerColumn-1 items. Needs itemsPerColumn of at least 2.
                        x = 2 + (i - 2 * itemsPerColumn) /
                                    (itemsPerColumn - 1);
                        y = 1 + (i - 2 * itemsPerColumn) %
                                    (itemsPerColumn - 1);
                    }
                } else { // regular splitting
                    x = i / itemsPerColumn;
                    y = i % itemsPerColumn;
                }
                constraints.gridx = x;
                constraints.gridy = y;
                layout.setConstraints(menuItems[i], constraints);
            }
        }
        // Counts every item in the menu, so the menu is disabled only if it is empty overall.
        if (menu.getItemCount() < 1) {
            menu.setEnabled(false);
        }
        return menuItems;
    }

    /**
     * adds a PropertyChangeListener to the listener list.
     **/
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * removes a PropertyChangeListener from the listener list.
     **/
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * adds an ActionListener to the listener list.
     **/
    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    /**
     * removes an ActionListener from the listener list.
     **/
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * keeps the selection of the group in sync with the selected state
     * of its actions.
     **/
    private class MyPropertyChangeListener
                implements PropertyChangeListener, Serializable {
        public void propertyChange(final PropertyChangeEvent e) {
            // Guards events that arrive while actions has not been assigned.
            if (actions == null) {
                return;
            }
            final Object source = e.getSource();
            final String propertyName = e.getPropertyName();
            final Object value = e.getNewValue();
            // Only reacts to an action becoming selected; deselection events are ignored.
            if (propertyName.equals("selected") &&
                source instanceof ToggleButtonAction &&
                value.equals(Boolean.TRUE)) {
                for (int i = 0; i < actions.length; i++) {
                    final ToggleButtonAction action = actions[i];
                    if (action == source) {
                        final int oldIndex = selectedIndex;
                        // Equal when the change came from setSelectedIndex, which has already
                        // fired the event.
                        if (oldIndex != i) {
                            selectedIndex = i;

                            if (oldIndex >= 0) {
                                actions[oldIndex].setSelected(false);
                            } else {
                                emptyAction.setSelected(false);
                            }
                            actions[i].setSelected(true);
                            changeSupport.firePropertyChange(
                                        ToggleButtonActionGroup.this.propertyName,
                                        oldIndex >= 0?values[oldIndex]:null,
                                        i >= 0?values[i]:null);
                        }
                        return;
                    }
                }
                final int oldIndex = selectedIndex;
                // Selecting the empty action clears a real selection and reports null as the new
                // value. If nothing was selected, nothing happens.
                if (emptyAction == source && oldIndex >= 0) {
                    selectedIndex = -1;
                    actions[oldIndex].setSelected(false);
                    emptyAction.setSelected(true);
                    changeSupport.firePropertyChange(
                                        ToggleButtonActionGroup.this.propertyName,
                                        values[oldIndex],
                                        null);
                }
            }
        }
    }

    public void cleanup() {
        Vector menuItems = this.menuItems;
        for (int i = 0; i < this.menuItems.size(); i++) {
            // Every stored element must be a PropertyChangeListener, or this cast fails.
            PropertyChangeListener m = (PropertyChangeListener) menuItems.elementAt(i);
            emptyAction.removePropertyChangeListener(m);
        }
        // Empties the list, so a second call has nothing to detach.
        menuItems.removeAllElements();
    }

}
