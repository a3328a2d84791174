/*
 * Checks that the close action hides its frame and tells the given listener with a window-closing
 * event that names that frame. The frame must really be shown, so the test skips itself without a
 * display and disposes the frame in every case.
 */
package beldetia.marvin.swing.action;

import beldetia.marvin.swing.BasicActions;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class WindowCloseActionTest {

    @Test
    void closingTellsTheListenerThatTheWindowIsClosing() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        JFrame frame = new JFrame();
        final WindowEvent[] received = new WindowEvent[1];
        try {
            frame.setVisible(true);
            // The action gets its texts from the BasicActions resource bundle, the frame to close
            // and the listener to notify; the listener only records the event.
            WindowCloseAction action = new WindowCloseAction(
                    BasicActions.getResourceBundle(BasicActions.class.getName()), frame, new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            received[0] = e;
                        }
                    });
            action.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "close"));
            assertFalse(frame.isVisible());
            assertEquals(WindowEvent.WINDOW_CLOSING, received[0].getID());
            assertEquals(frame, received[0].getWindow());
        } finally {
            frame.dispose();
        }
    }
}
