package beldetia.marvin.swing;

import java.awt.event.ActionEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActionMenuItemTest {

    /**
     * A popup menu item leaves its action when the popup closes, which happens before the chosen
     * item fires: it must still perform the action on its target.
     */
    @Test
    void itemLeftByItsActionStillPerformsItOnItsTarget() {
        final Object[] performedOn = new Object[1];
        MAction action = new MAction("contract", "'C'Contract") {
            @Override
            protected void doAction(ActionEvent e) {
                performedOn[0] = getCurrentTarget();
            }
        };
        ActionMenuItem item = new ActionMenuItem(action, "the S-group");
        assertEquals("Contract", item.getText());
        action.setEnabled(false);
        assertFalse(item.isEnabled());
        action.setEnabled(true);

        item.removeFromAction();
        action.setEnabled(false);
        assertTrue(item.isEnabled(), "the item no longer follows the action");
        item.doClick(0);
        assertEquals("the S-group", performedOn[0]);
    }
}
