package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Concrete Action class suitable for menus and buttons in a toolbar.
 * MAction handles automatically accelerator keys (for example "ctrl+C").
 * MAction makes easy to use more accelerator keys on the same time, it is necessary when you would like to use accelerator
 * keys on different platforms (for example: "ctrl+C" and "meta+C" on MacOS).
 * Below is the constructor: <br>
 * <i>MAction(String command, String name, KeyStroke[] accelerators)</i><br>
 * The accelerators are registered to a component with <i>initAccelerators</i>.
 */
public class MAction extends AbstractAction {
	
	private static final long serialVersionUID = 7192487516820206101L;

	/**
	 * These are bit flags combined with '|'. POPUP is 0x0008|0x0010|0x0020 = 0x0038.
	 */
	public static final int AUTORM       = 0x0004;
	public static final int NO_MNEMONIC  = 0x0008;
	public static final int IN_POPUP     = 0x0020;
	public static final int USE_DO_LABEL = 0x0010;
	public static final int USE_WHAT_LABEL    = 0x0040;
	public static final int DISABLE_ACCELERATOR = 0x0080;
	public static final int POPUP = NO_MNEMONIC|USE_DO_LABEL|IN_POPUP;
    
	/**
	 * Holds (class, listener) pairs that are read back two at a time in fireActionPerformed.
	 */
	private EventListenerList listeners  = new EventListenerList();
	
	private String actionCommand;

	private String doLabel      = null;
	private String whatLabel    = null;
	private KeyStroke[] acceleratorKeys;

	/**
	 * Not serialized. It is replaced only when the event source is an MActionComponent, so
	 * otherwise it keeps the previous target.
	 */
	private transient Object currentTarget = null;

    /** 
     * Creates an action with the specified attributes.  Each ActionMenuItem
     * created using this action will have the specified <code>actionCommand</code>,
     * <code>name</code> and accelerator key (if specified).
     *
     * @param actionCommand  the action command
     * @param name           the name, optionally with mnemonic and labels
     * @param accelerator    value for <code>accelerator key</code> property
     */
    public MAction(String actionCommand, String name, KeyStroke accelerator) {
        super();
        setNameAndMnemonic(name);
        setActionCommand(actionCommand);
        if(accelerator != null) {
            putValue(ACCELERATOR_KEY, accelerator);
        }
        acceleratorKeys = null;
    }
    
	/**
	 * Only the first key goes into ACCELERATOR_KEY. The whole array is kept for initAccelerators.
	 * An empty non-null array throws here.
	 */
	public MAction(String actionCommand, String name, KeyStroke[] accelerators) {
    	super();
    	setNameAndMnemonic(name);
    	setActionCommand(actionCommand);
    	if(accelerators != null) {
    		putValue(ACCELERATOR_KEY, accelerators[0]);
    	}
    	acceleratorKeys = accelerators;
    }

    public MAction(String actionCommand, String name) {
    	this(actionCommand, name, (KeyStroke)null);
    }

	/**
	 * Sets the action command associated with this action.
	 * Actually "ActionCommandKey" is set.
	 */
	public void setActionCommand(String command) {
	    actionCommand = command;
	    putValue(Action.ACTION_COMMAND_KEY, command);
	}
	
	/**
	 * Returns the action command associated with this action.
	 */ 
	public String getActionCommand() {
	    return actionCommand;
	}

   /**
    * Parses the passed string for '[DO:]' and '[WHAT:]'.
    * The substring before the first occurrence of these tokens
    * will be the NAME of the action.
    * The text after '[DO:]' up to the next token is the 'do label', the text
    * after '[WHAT:]' up to the next token is the 'what label'. These labels
    * are used on menu items created with the USE_DO_LABEL or USE_WHAT_LABEL
    * flags in {@link #addTo(Container,int)}.
    *
    * The string, and each label, can start with a '\'' followed by a
    * character followed by an '\''. This character will be used as a
    * mnemonic (shortcut to the action).
    */
    public void setNameAndMnemonic(String name) {

        // "'F'File" gives mnemonic 'F' and the text "File". Requiring a length over 3 leaves at
        // least one character after the prefix. Without a prefix, any previous mnemonic is
        // cleared.
        if(name.startsWith("'") && name.length() > 3 && name.charAt(2) == '\'') {
            putValue(MNEMONIC_KEY, new Integer(Character.toUpperCase(name.charAt(1))));
            name = name.substring(3);
        } else {
            putValue(MNEMONIC_KEY, null);
        }

        int doI   = name.indexOf("[DO:]");
        int whatI = name.indexOf("[WHAT:]");

        // Either token may come first. For "Copy[DO:]Copy it[WHAT:]Sel", NAME is "Copy", the do
        // label is "Copy it" and the what label is "Sel". The offsets 5 and 7 are the lengths of
        // "[DO:]" and "[WHAT:]".
        if(doI >= 0 && whatI >= 0) {
            int p = Math.min(doI, whatI);
            putValue(Action.NAME, name.substring(0, p));
            doLabel   = name.substring(doI + 5, whatI > doI   ? whatI : name.length());
            whatLabel = name.substring(whatI + 7, doI > whatI ? doI : name.length());
        } else if(doI >= 0) {
            putValue(Action.NAME, name.substring(0, doI));
            doLabel   = name.substring(doI + 5);
            whatLabel = null;
        } else if(whatI >= 0) {
            putValue(Action.NAME, name.substring(0, whatI));
            doLabel   = null;
            whatLabel = name.substring(whatI + 7);
         } else {
            putValue(Action.NAME, name);
            doLabel   = null;
            whatLabel = null;
        }
    }

    private static void applyLabel(JMenuItem mi, String label) {

        // Uses the same quote-character-quote mnemonic prefix as setNameAndMnemonic.
        if(label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            mi.setMnemonic(Character.toUpperCase(label.charAt(1)));
            label = label.substring(3);
        }
        mi.setText(label);
    }

    /**
     * NO_MNEMONIC is applied before the labels, so a label with its own mnemonic prefix still sets
     * one. If both label flags are set, the what label is applied last and its text wins.
     */
    protected void setMenuItem(JMenuItem mi, int flags) {
        if((flags & NO_MNEMONIC) != 0)
            mi.setMnemonic(0);

        if((flags & USE_DO_LABEL) != 0 && doLabel != null)
            applyLabel(mi, doLabel);

        if((flags & USE_WHAT_LABEL) != 0 && whatLabel != null)
            applyLabel(mi, whatLabel);

        // Removing the WHEN_IN_FOCUSED_WINDOW input map drops this item's accelerator binding. The
        // action keeps its ACCELERATOR_KEY.
        if((flags & DISABLE_ACCELERATOR) != 0)
            SwingUtilities.replaceUIInputMap(mi, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
    }
	
	/**
	 * Returns the mnemonic key code, or 0 if there is none.
	 */
	public int getMnemonic() {
		Integer mn = (Integer)getValue(MNEMONIC_KEY);
		return mn != null ? mn.intValue() : 0;
	}
	
	/**
	 * Returns the current target, which was set just before the execution of the action.
	 */
	public Object getCurrentTarget() {
	    return currentTarget;
	}
	
	/**
	 * First <i>setActionState</i> is executed. Then, if the source is an MActionComponent,
	 * its current target is stored, <i>doAction</i> is executed and the event is fired
	 * to the listeners. By default, <i>setActionState</i> and <i>doAction</i> don't do anything.
	 */
    public void actionPerformed(ActionEvent e) {
    	// setActionState runs before currentTarget is updated and before doAction, so both of
    	// those see the new state.
    	setActionState(e);
    	Object obj = (e.getSource());
    	if(obj instanceof MActionComponent) {
    		currentTarget = ((MActionComponent)obj).getCurrentTarget();
    	}
    	doAction(e);
    	fireActionPerformed(e);
    }
    
    /**
     * Sets the state of the MAction or handles the external effects of the event
     * execution before <i>doAction</i> and before firing the event.
     * By default it does nothing.
     */
    protected void setActionState(ActionEvent e) {
    	
    }
    
    /**
     * Here is the real behaviour of the action. 
     */
    protected void doAction(ActionEvent e) {
    	
    }

	/**
	 * Sends the event to the registered Listeners. A new event object 
	 * will be created with the right action command. 
	 * This object will be given to the ActionListeners.
	 */
    protected final void fireActionPerformed(ActionEvent e) {
        // Guaranteed to return a non-null array
        Object[] ll = listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ActionEvent newE = null;
        // The list holds (class, listener) pairs, walked from last to first. One event is built
        // lazily and shared by all listeners. Its source is this action and its command is
        // actionCommand, not the incoming event's command.
        for(int i = ll.length - 2 ; i >= 0 ; i -= 2) {
			if (ll[i] == (listenerClass==null?
					(listenerClass=classForName("java.awt.event.ActionListener")):
					listenerClass)) {
                if(newE == null) {
                    newE = new ActionEvent(this, 
                        ActionEvent.ACTION_PERFORMED,
                        actionCommand,
                        e.getModifiers());
                }
                ((ActionListener)ll[i + 1]).actionPerformed(newE);
            }
        }
    }
    
    public final Component addTo(Container menu) {
    	return addTo(menu, 0, null);
    }
    
    public final Component addTo(Container menu, int flags) {
    	return addTo(menu, flags, null);
    }

    /**
     * Adds this Action to a given container.
     *
     * @return    the new component that was created
     */
    public Component addTo(Container menu, int flags, Object data) {
        // The cleanup object is only created when the AUTORM flag is set.
        ActionMenuItem mi= new ActionMenuItem(this,data);
        setMenuItem(mi, flags);
        menu.add(mi);
        if((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
        return mi;
    }
    
	public void insertTo(Container menu, int index, int flags) {
		ActionMenuItem mi = new ActionMenuItem(this);
		setMenuItem(mi, flags);
		if(menu instanceof JMenu) {
		    ((JMenu)menu).insert(mi, index);
		} else if(menu instanceof JPopupMenu) {
		    ((JPopupMenu)menu).insert(mi, index);
		} else {
		    // Only JMenu and JPopupMenu support inserting at an index.
		    throw new ClassCastException("ActionMenuItem cannot be inserted into "+menu);
		}
	    if((flags & AUTORM) != 0) {
	        new ActionMenuItemCleanUp(menu, mi);
	    }
	}
	
    /**
     * Add an <code>ActionListener</code>.
     *
     * The <code>ActionListener</code> will receive an <code>ActionEvent</code>
     * if the <code>Action</code> is performed.
     *
     * @param l  the <code>ActionListener</code> to be added
     */
    public void addActionListener(ActionListener l) {
        // The ActionListener class is resolved on first use and cached in listenerClass.
        listeners.add(listenerClass==null?(listenerClass=classForName("java.awt.event.ActionListener")):listenerClass, l);
    }

    /**
     * Removes an <code>ActionListener</code>.
     *
     * @param l   the <code>ActionListener</code> to remove
     */
    public void removeActionListener(ActionListener l) {
        listeners.remove(listenerClass==null?(listenerClass=classForName("java.awt.event.ActionListener")):listenerClass, l);
    }
    
    /**
     * Initializes the accelerator keys listed in the attribute "accelerator
     * keys" associated with the action to the passed component. Note that
     * the ACCELERATOR_KEY value has been already set automatically.
     */
	public void initAccelerators(JComponent component) {
		// Actions built with a single KeyStroke leave acceleratorKeys null, so this call does
		// nothing for them.
		if(acceleratorKeys != null) {
			initAccelerators(acceleratorKeys, component);
		}
	}

    static Class listenerClass;

	static 
	Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			// Turns the checked exception into an Error, keeping the original exception as its
			// cause.
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		}
	}
		
	protected void initAccelerators(KeyStroke[] keys, JComponent component) {
		// Each key is bound to the action command in both the focused and the ancestor input maps.
		// The action map then resolves that command to this action.
		Object key = getValue(ACTION_COMMAND_KEY);
		for(int i = 0; i < keys.length; i++) {
			KeyStroke ks = keys[i];
			component.getInputMap(JComponent.WHEN_FOCUSED).put(ks, key);
			component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, key);
		}
		component.getActionMap().put(key, this);
	}
}
