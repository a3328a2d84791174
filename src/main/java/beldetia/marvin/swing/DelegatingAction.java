/*
 * A Swing action that relays its own actionPerformed call to every registered ActionListener as a
 * new event whose source is this action and whose command is its ACTION_COMMAND_KEY value; a
 * quote-wrapped prefix in the name sets the mnemonic.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.event.EventListenerList;

public class DelegatingAction
	extends AbstractAction {
    protected EventListenerList listenerList = new EventListenerList();

    public DelegatingAction() {
    }

    public DelegatingAction(String name) {
	setNameAndMnemonic(name);
    }

    public DelegatingAction(String command, String name) {
	this(name);
	putValue(ACTION_COMMAND_KEY, command);
    }

    private void setNameAndMnemonic(String _name) {
	String name = _name;
	// A name like "'s'Save" gives mnemonic 'S' and name "Save"; the length must exceed 3, so "'s'"
	// alone is kept unchanged as the name.
	if (_name.length() > 3
	    && _name.startsWith("'")
	    && _name.charAt(2) == '\'') {
	    putValue(MNEMONIC_KEY,
		new Integer(Character.toUpperCase(_name.charAt(1))));
	    name = _name.substring(3);
	}
	putValue(NAME, name);
    }
	
    protected void fireActionPerformed(ActionEvent ae) {
        Object listeners[] = listenerList.getListenerList();
        ActionEvent realEvent = null;
        // The array holds class/listener pairs, so stepping back by two notifies the newest
        // listener first; one event is built lazily and shared by all.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (realEvent == null)
                    realEvent = new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED,
                        (String)getValue(ACTION_COMMAND_KEY),
                        ae.getModifiers());
                ((ActionListener)listeners[i+1]).actionPerformed(realEvent);
            }           
        }
    }

    public void addActionListener(ActionListener l) {
	listenerList.add(ActionListener.class,l);
    }

    public void removeActionListener(ActionListener l) {
	listenerList.remove(ActionListener.class,l);
    }

    public void actionPerformed(ActionEvent ae) {
	fireActionPerformed(ae);
    }
}
