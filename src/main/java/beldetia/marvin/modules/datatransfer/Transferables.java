package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.datatransfer.transferables.BasicTransferable;
import beldetia.marvin.modules.datatransfer.transferables.CompositeTransferable;
import beldetia.marvin.modules.datatransfer.transferables.TextTransferable;
import beldetia.marvin.modules.win.Jacob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the clipboard transferables. Each is described by a
 * {@link TransferableDescriptor} and created by its class name. A plain copy puts the output ones
 * on the clipboard together, a paste tries the input ones, and Copy As offers the copy ones, with
 * OLE on Windows where the OLE server answers.
 */
public final class Transferables {

    private static final String OLE_ID = "OLE";

    private static final String PKG = "beldetia.marvin.modules.datatransfer.transferables.";

    private static final Transferables instance = new Transferables();

    /** Descriptors by name, in the order they were added. */
    private final Map<String, TransferableDescriptor> descriptors = new LinkedHashMap<String, TransferableDescriptor>();

    private boolean initialized = false;

    private boolean oleSupported = false;

    private Transferables() {
    }

    public static Transferables getInstance() {
        return instance;
    }

    /**
     * Registers the built-in transferables on the first call; later calls do nothing.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        oleSupported = Jacob.getInstance().getOLEDocument().isUsable();
        addTransferableDescriptor(new TransferableDescriptor("MRV", PKG + "MrvTransferable", null, null, true, true, true));
        addTransferableDescriptor(new TransferableDescriptor("MDL Molfile", PKG + "MolfileTransferable", null, null, true, true, true));
        addTransferableDescriptor(new TransferableDescriptor("SMILES", PKG + "TextTransferable", null, null, false, true, true));
        addTransferableDescriptor(new TransferableDescriptor("Image", PKG + "ImageTransferable", null, null, false, true, true));
        addTransferableDescriptor(new TransferableDescriptor("TIFF Image", PKG + "TiffTransferable", null, null, false, false, true));
        // Copy As offers the names only where the name export module is part of the program.
        boolean names = isExportable("name");
        addTransferableDescriptor(new TransferableDescriptor("IUPAC Name", PKG + "NameTransferable", null, null, true, false, names));
        addTransferableDescriptor(new TransferableDescriptor("Traditional Name", PKG + "TraditionalNameTransferable", null, null, true, false, names));
    }

    private static boolean isExportable(String format) {
        try {
            return MFileFormatUtil.createExportModule(format) != null;
        } catch (MolExportException e) {
            return false;
        }
    }

    /**
     * Returns the name under which Copy As offers OLE.
     */
    public String getOLEId() {
        return OLE_ID;
    }

    public synchronized boolean isOLESupported() {
        return oleSupported;
    }

    public synchronized void removeOLESupport() {
        oleSupported = false;
    }

    /**
     * Returns new instances of the input transferables whose format can be read.
     */
    public synchronized Collection<MTransferable> getInputTransferables() {
        List<MTransferable> list = new ArrayList<MTransferable>();
        for (TransferableDescriptor td : descriptors.values()) {
            MTransferable t = td.isInput() ? create(td) : null;
            if (t != null && t.isInputAvailable()) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * Returns the transferable that reads plain text from the clipboard.
     */
    public MTransferable getStringTransferable() {
        return new TextTransferable();
    }

    /**
     * Returns a new transferable of the given name; for null, one that holds all the output
     * transferables. Returns null for an unknown name.
     */
    public synchronized MTransferable getTransferable(String id) {
        if (id == null) {
            CompositeTransferable ct = new CompositeTransferable();
            for (TransferableDescriptor td : descriptors.values()) {
                MTransferable t = td.isOutput() ? create(td) : null;
                if (t != null) {
                    ct.add(t);
                }
            }
            return ct;
        }
        TransferableDescriptor td = descriptors.get(id);
        return (td != null) ? create(td) : null;
    }

    /**
     * Returns the names Copy As offers.
     */
    public synchronized List<String> getCopyAsTransferableNames() {
        List<String> names = new ArrayList<String>();
        for (TransferableDescriptor td : descriptors.values()) {
            if (td.isCopy() && td.isSupportedByJava()) {
                names.add(td.getName());
            }
        }
        if (oleSupported) {
            names.add(OLE_ID);
        }
        return names;
    }

    /**
     * Adds a descriptor, or replaces the one of the same name, and registers the native clipboard
     * names of its transferable.
     */
    public synchronized void addTransferableDescriptor(TransferableDescriptor td) {
        descriptors.put(td.getName(), td);
        MTransferable t = create(td);
        if (t instanceof BasicTransferable) {
            ((BasicTransferable) t).registerNativeNames();
        }
    }

    /**
     * Removes the descriptor of the given name and returns it, or null if there was none.
     */
    public synchronized TransferableDescriptor removeTransferableDescriptor(String name) {
        return descriptors.remove(name);
    }

    /**
     * Creates the transferable of a descriptor; null if the running Java is too old for it or
     * its class cannot be created.
     */
    private static MTransferable create(TransferableDescriptor td) {
        if (!td.isSupportedByJava()) {
            return null;
        }
        try {
            return (MTransferable) Class.forName(td.getClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClipboardHandler.getLog().throwing(Transferables.class.getName(), "create", e);
            return null;
        }
    }
}
