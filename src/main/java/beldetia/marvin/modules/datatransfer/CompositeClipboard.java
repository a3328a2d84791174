package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.datatransfer.transferables.CompositeTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper class for multiple clipboards. Operations: get and set content, add and remove
 * {@link FlavorListener}, determine if a flavor is available. Most operations are delegated to
 * this objects clipboards.
 * <p/>
 * <b>Note:</b> operations on this clipboard might not be atomic.
 * <p/>
 * <b>Note:</b> setting the content of the clipboard is not atomic, and the result of multiple
 * execution of the operation is not certain.
 */
public class CompositeClipboard extends Clipboard {
    
    /**
     * A HashSet keeps one entry per clipboard instance, and visits the clipboards in no fixed
     * order, so no method below relies on which clipboard is asked first.
     */
    private Set<Clipboard> clipboards = new HashSet<Clipboard>();
    
    /**
     * Calls super constructor.
     * 
     * @param name name of the clipboard
     */
    public CompositeClipboard(String name) { super(name); }
    
    /**
     * Adds clipboard.
     * 
     * @param clipboard clipboard
     */
    public void addClipboard(Clipboard clipboard) { this.clipboards.add(clipboard); }
    
    @Override
    public synchronized void addFlavorListener(FlavorListener listener) {
        for (Clipboard clipboard : this.clipboards) {
            clipboard.addFlavorListener(listener);
        }
    }
    
    @Override
    public DataFlavor[] getAvailableDataFlavors() {
        // A set, so a flavor offered by several clipboards is listed once; the array order is
        // unspecified.
        Set<DataFlavor> set = new HashSet<DataFlavor>();
        for (Clipboard clipboard : this.clipboards) {
            set.addAll(Arrays.asList(clipboard.getAvailableDataFlavors()));
        }
        return set.toArray(new DataFlavor[0]);
    }
    
    @Override
    public synchronized Transferable getContents(Object requestor) {
        // One transferable per clipboard; with no clipboards the result is an empty composite,
        // never null.
        CompositeTransferable ctlable = new CompositeTransferable();
        for (Clipboard clipboard : this.clipboards) {
            ctlable.add(clipboard.getContents(requestor));
        }
        return ctlable;
    }
    
    @Override
    public synchronized FlavorListener[] getFlavorListeners() {
        // A list keeps duplicates, so a listener added through this class appears once per wrapped
        // clipboard.
        List<FlavorListener> list = new ArrayList<FlavorListener>();
        for (Clipboard clipboard : this.clipboards) {
            list.addAll(Arrays.asList(clipboard.getFlavorListeners()));
        }
        return list.toArray(new FlavorListener[0]);
    }
    
    @Override
    public boolean isDataFlavorAvailable(DataFlavor flavor) {
        // True as soon as any clipboard offers the flavor; false when there are no clipboards.
        for (Clipboard clipboard : this.clipboards) {
            if (clipboard.isDataFlavorAvailable(flavor)) return true;
        }
        return false;
    }
    
    @Override
    public synchronized void removeFlavorListener(FlavorListener listener) {
        for (Clipboard clipboard : this.clipboards) {
            clipboard.removeFlavorListener(listener);
        }
    }
    
    @Override
    public synchronized void setContents(Transferable contents, ClipboardOwner owner) {
        // Every clipboard receives the same contents and owner; if one call throws, clipboards
        // already visited keep the new contents and the rest keep the old.
        for (Clipboard clipboard : clipboards) {
            clipboard.setContents(contents, owner);
        }
    }
    
    @Override
    public Object getData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // The first non-null result wins; a clipboard lacking the flavor is skipped, and any other
        // exception ends the search and propagates.
        UnsupportedFlavorException unsupported = null;
        for (Clipboard clipboard : this.clipboards) {
            Object data;
            try {
                data = clipboard.getData(flavor);
            } catch (UnsupportedFlavorException e) {
                unsupported = e;
                continue;
            }
            if (data != null) return data;
        }
        if (unsupported != null) throw unsupported;
        return null;
    }
    
}
