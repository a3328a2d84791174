package beldetia.marvin.util;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.logging.Level;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows errors to the user of a panel: in a message dialog over the panel's window when the
 * panel is in a window, on the standard error otherwise. The exception goes to the
 * {@link MarvinLogger} as well.
 */
public class ErrorDisplay {

    private final Component parent;

    /**
     * @param parent the component whose window owns the dialogs, or null to write to the
     *        standard error
     */
    public ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    /**
     * Shows an error caused by an exception.
     *
     * @param ex the exception
     */
    public void error(Throwable ex) {
        error(String.valueOf(ex), ex);
    }

    /**
     * Shows an error message. The exception is named after the message unless the message
     * already holds it.
     *
     * @param msg the message
     * @param ex the exception, or null
     */
    public void error(String msg, Throwable ex) {
        String text = msg;
        if (ex != null && !msg.contains(ex.toString())) {
            text = msg + "\n" + ex;
        }
        show(text, "Error", ex);
    }

    /**
     * Shows that the security settings (of the browser, of a firewall) did not let the panel
     * reach something.
     *
     * @param ex the security exception
     * @param what what could not be reached, such as "file", or null
     */
    public void firewallError(Throwable ex, String what) {
        String text = "Access " + (what != null ? "to the " + what + " " : "")
                + "is not allowed by the security settings.\n" + ex;
        show(text, "Security error", ex);
    }

    private void show(final String text, final String title, Throwable ex) {
        MarvinLogger.getMarvinLogger().log(Level.FINE, text, ex);
        Window window = parent == null || GraphicsEnvironment.isHeadless() ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        if (window == null || !window.isShowing()) {
            System.err.println(text);
            return;
        }
        Runnable dialog = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.run();
        } else {
            SwingUtilities.invokeLater(dialog);
        }
    }
}
