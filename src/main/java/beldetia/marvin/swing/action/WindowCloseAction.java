package beldetia.marvin.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

/**
 * Close action of a window
 */
public class WindowCloseAction extends MAction {
    
    
    /**
     * Listener
     */
    private WindowListener windowListener;
    
                
    /**
     * Current window
     */
    private Window window;
    
    
    /**
     * Constructor
     * @param bundle Resource bundle
     * @param window Window
     * @param listener Listener
     */
    public  WindowCloseAction(ResourceBundle bundle, Window window,
            WindowListener listener) {
        super("close", bundle.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        this.window = window;
        windowListener = listener;
    }
    
    
    /**
     * @see MAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e) {
        // The window is hidden first, so the listener sees it already invisible when windowClosing
        // runs.
        if (window != null) {
            window.setVisible(false);
        }
        if (windowListener != null) {
            // The event's source is the current window, so whatever setWindow stored last is what
            // the listener receives.
            WindowEvent e2 = new WindowEvent(window, WindowEvent.WINDOW_CLOSING);
            windowListener.windowClosing(e2);
        }
    }
    
    /**
     * Sets the current window
     * @param window Window
     */
    public void setWindow(Window window) {
        this.window = window;
    }
}
