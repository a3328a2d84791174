package beldetia.marvin.swing;

import java.awt.Container;

import javax.swing.JMenuItem;

/**
 * Removes a menu item from its action when the menu becomes invisible or is removed from its
 * menu bar, so that the action keeps no reference to menus that are thrown away. The menu
 * hierarchy is watched as {@link ToggleButtonActionGroupCleanUp} watches it.
 */
class ActionMenuItemCleanUp extends ToggleButtonActionGroupCleanUp {
    private final JMenuItem menuItem;

    public ActionMenuItemCleanUp(Container menu, JMenuItem menuItem) {
        super(menu);
        this.menuItem = menuItem;
    }

    @Override
    void removeFromActions() {
        if (menuItem instanceof ActionMenuItem) {
            ((ActionMenuItem) menuItem).removeFromAction();
        } else if (menuItem instanceof ActionCheckBoxMenuItem) {
            ((ActionCheckBoxMenuItem) menuItem).removeFromAction();
        }
    }
}
