package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Removes a menu item from its action when the menu becomes invisible or is removed from its
 * menu bar, so that the action keeps no reference to menus that are thrown away.
 */
class ActionMenuItemCleanUp implements ContainerListener, PopupMenuListener {
    private JMenuItem menuItem;
    private JPopupMenu popupMenu = null;
    private JMenu parentM = null;
    private Container parentC = null;
    private JMenuBar jHMenu = null;

    public ActionMenuItemCleanUp(Container menu, JMenuItem menuItem) {
        this.menuItem = menuItem;

        JMenu parent = null;
        Component c = menu;
        // Walks upward as ToggleButtonActionGroupCleanUp does: a popup leads to its invoker, a
        // menu to its parent, and a menu bar ends the walk.
        while (c != null) {
            if (c instanceof JPopupMenu) {
                popupMenu = (JPopupMenu) c;
                c = popupMenu.getInvoker();
                if (c instanceof JMenu) {
                    parent = (JMenu) c;
                }
            } else if (c instanceof JMenu) {
                parent = (JMenu) c;
                popupMenu = parent.getPopupMenu();
                c = c.getParent();
            } else if (c instanceof JMenuBar) {
                jHMenu = (JMenuBar) c;
                parentM = parent;
                parentC = menu.getParent();
                if (parentC != null) {
                    parentC.addContainerListener(this);
                }
                jHMenu.addContainerListener(this);
                return;
            } else {
                // not part of a menu hierarchy
                break;
            }
        }
        if (popupMenu != null) {
            popupMenu.addPopupMenuListener(this);
        }
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        if (e.getChild() == parentM) {
            removeFromAction();
            if (parentC != null) {
                parentC.removeContainerListener(this);
            }
            jHMenu.removeContainerListener(this);
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        removeFromAction();
        popupMenu.removePopupMenuListener(this);
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    private void removeFromAction() {
        if (menuItem instanceof ActionMenuItem) {
            ((ActionMenuItem) menuItem).removeFromAction();
        } else if (menuItem instanceof ActionCheckBoxMenuItem) {
            ((ActionCheckBoxMenuItem) menuItem).removeFromAction();
        }
    }
}
