/*
 * Keeps a selected flag for an MAction that drives toggle-style controls. setSelected stores the
 * flag and mirrors it into the "selected" action property, and setActionState, which
 * MAction.actionPerformed runs first, updates it from the event's source button. addTo and
 * insertTo build check box menu items instead of plain action menu items.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * MAction implementation suitable for toggle buttons. 
 *
 */
public class ToggleButtonAction extends MAction {

	private static final long serialVersionUID = 3577603063753471241L;
	private boolean selected;

    public ToggleButtonAction(String actionCommand, String name, KeyStroke accelerator) {
        super(actionCommand, name, accelerator);
    }

    public ToggleButtonAction(String actionCommand, String name) {
        super(actionCommand, name, (KeyStroke)null);
    }

    public boolean isSelected(){
        return selected;
    }
    
    public void setSelected(boolean selected){
        // Without this guard putValue would run on every call; with it, the "selected" property is
        // written, and property change listeners notified, only when the state really changes.
        if (this.selected != selected){
            this.selected = selected;
            putValue("selected", selected?Boolean.TRUE:Boolean.FALSE);
        }
    }
    
    /**
     * Adds this Action to a given container as a check box menu item.
     */
    public Component addTo(Container menu, int flags, Object data) {
        ActionCheckBoxMenuItem mi= new ActionCheckBoxMenuItem(this,data);
        setMenuItem(mi, flags);
        menu.add(mi);
        if((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
        return mi;
    }
    
    public void insertTo(Container menu, int index, int flags) {
        ActionCheckBoxMenuItem mi= new ActionCheckBoxMenuItem(this);
        if(menu instanceof JMenu) {
            ((JMenu)menu).insert(mi, index);
        } else if(menu instanceof JPopupMenu) {
            ((JPopupMenu)menu).insert(mi, index);
        } else {
            throw new ClassCastException("ActionCheckBoxMenuItem cannot be inserted into "+menu);
        }
        if((flags & AUTORM) != 0) {
            new ActionMenuItemCleanUp(menu, mi);
        }
    }
    
    /**
     * Runs before doAction and before listeners are fired, so both see the updated state.
     */
    protected void setActionState(ActionEvent evt) {
    	Object source = evt.getSource();
    	if(source instanceof AbstractButton) {
    		AbstractButton ab = (AbstractButton)source;
    		// A plain menu item has no checked state, so activating it always selects; check box,
    		// radio and other buttons pass on their own state, e.g. unchecking a JCheckBoxMenuItem
    		// sets selected to false.
    		if((ab instanceof JMenuItem) && !(ab instanceof JCheckBoxMenuItem) && !(ab instanceof JRadioButtonMenuItem)) {
    			setSelected(true);
    		} else {
    			setSelected(ab.isSelected());
    		}
    	}
    }
}
