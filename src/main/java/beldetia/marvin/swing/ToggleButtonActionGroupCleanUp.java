/*
 * Detaches a group's menu items from their actions once the menu holding them is dismissed or
 * taken off its menu bar. The constructor walks up from the menu through popups and parent menus.
 * If it reaches a menu bar, it watches that bar and the menu's parent container for removal of the
 * top-level menu. Otherwise it watches the last popup reached in the walk for becoming invisible.
 * Either event calls removeFromAction on every item and then unregisters the listener.
 */
package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * removes the menu items from their actions when the menu becomes
 * invisible or is removed.
 */
class ToggleButtonActionGroupCleanUp
        implements ContainerListener, PopupMenuListener {
    private JMenu menu;
    private JPopupMenu popupMenu = null;
    private JMenu parentM = null;
    private Container parentC = null;
    private Container jHMenu = null;
    private ActionRadioButtonMenuItem[] menuItems;
    private ToggleButtonActionGroup group;

    public ToggleButtonActionGroupCleanUp(JMenu menu,
                                          ActionRadioButtonMenuItem[] menuItems,
                                          ToggleButtonActionGroup group) {
        this.menu = menu;
        this.menuItems = menuItems;
        this.group = group;

        JMenu parent = null;
        Component c = menu;
        // A popup leads to its invoker and a menu to its parent container, so parent ends as the
        // highest menu seen.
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
                ((JMenuBar) jHMenu).addContainerListener(this);
                // Returning here skips the popup listener, so cleanup waits for the top-level
                // menu's removal instead.
                return;
            } else {
                // not part of a menu hierarchy
                break;
            }
        }
        popupMenu.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        // Only the removal of the top-level menu found in the constructor counts; other children
        // are ignored.
        if (e.getChild() == parentM) {
            removeFromActions();
            if (parentC != null) {
                parentC.removeContainerListener(this);
            }
            if (jHMenu != null) {
                ((JMenuBar) jHMenu).removeContainerListener(this);
            }
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        removeFromActions();
        // Unregistering after the first hide makes cleanup happen once.
        popupMenu.removePopupMenuListener(this);
    }

    private void removeFromActions() {
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i].removeFromAction();
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

}
