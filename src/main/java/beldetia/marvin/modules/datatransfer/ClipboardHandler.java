/*
 * Routes strings, images and molecules to and from the system clipboard. Each operation runs
 * either directly on the caller's thread or, when background mode is on, as a task on one
 * single-thread executor whose futures are tracked in a bounded queue. Every read first drains
 * that queue with processFutures(true), so a read sees the result of earlier writes. Molecule
 * export uses MTransferable objects looked up in the Transferables registry, plus an OLE transfer
 * when OLE is supported; an OLE failure removes OLE support and falls back to the plain
 * transferables. Native helpers are started and released under a reference count, and a file
 * logger is configured from a system property or a registry value.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.win.Jacob;
import beldetia.marvin.modules.win.registry.RegistryUtil;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Provides an interface to the system clipboard.
 */
public final class ClipboardHandler {
    /**
     * All members are static, so the class is never instantiated.
     */
    private ClipboardHandler() {
        super();
    }

    /**
     * Cached clipboard returned by getClipboard. It is reset to null after an OLE failure so the
     * next call fetches the system clipboard again, and setClipboard can replace it.
     */
    private static Clipboard mclipboard = null;
    /**
     * When true, put operations are submitted to executor instead of running on the caller's
     * thread.
     */
    private static boolean workOnBackground = false;
    private static boolean clearClipboardBeforeExport = true;
    private static boolean resourcesStarted = false;
    /**
     * Counts startPermanentResources calls not yet matched by releasePermanentResources. Resources
     * are torn down only when it falls back to zero while resourcesStarted is set.
     */
    private static int resourceReferenceCounter = 0;
    /**
     * A single thread runs the queued clipboard tasks one at a time, in submission order. It is
     * created on the first setWorkOnBackground(true) and discarded on setWorkOnBackground(false).
     */
    private static ExecutorService executor = null;
    /**
     * Pending task futures in submission order; the queue is also the lock for queue maintenance.
     * It is null until background mode starts and again after it stops.
     */
    private static Queue<Future<?>> futures = null;
    /**
     * With 10 here, processFutures drains while the size is at least Math.round(10 * 0.5f) = 5,
     * that is until four or fewer futures remain.
     */
    private static final int FUTUREQUEUEMAXSIZE = 10;
    private static Logger log;

    static {
        // Runs once on class load, so the transferable registry is initialized and log is set
        // before methods such as setWorkOnBackground use them.
        Transferables.getInstance().init();
        createLogger();
    }

    /**
     * The class lock and the null check ensure the logger is configured only once, even if getLog
     * and the static initializer race.
     */
    private static synchronized void createLogger() {
        if(log != null){
            return;
        }
        
        try{
            log = Logger.getLogger("OLELog");
            // Keeps clipboard records out of the parent handlers; they reach only the file handler
            // added below, if any.
            log.setUseParentHandlers(false);
            log.setLevel(readLogLevel());
            // At level OFF no file is opened. Otherwise records are appended to log/Clipboard.log
            // under the dot-file directory, because the second FileHandler argument is true.
            if(!log.getLevel().equals(Level.OFF)){
                Handler handler = new FileHandler(
                    DotfileUtil
                        .getDotFileWithEnsuredPath("log/Clipboard.log")
                        .getAbsolutePath(), true);
                handler.setFormatter(new SimpleFormatter());
                log.addHandler(handler);
            }
        } catch (SecurityException ex){
        } catch (IOException ex) {
        }
    }

    /**
     * The system property wins: any value that Boolean.valueOf reads as true gives Level.ALL
     * without touching the registry. Otherwise the registry value Level maps 0 to 5 onto OFF,
     * SEVERE, WARNING, INFO, FINEST and ALL. A missing value reads as 0 and gives OFF, and any
     * other number, such as 7, also gives OFF.
     */
    private static Level readLogLevel() {
        if(Boolean.valueOf(System.getProperty("beldetia.marvin.modules.datatransfer.ClipboardHandler.doLog")).booleanValue()) {
            return Level.ALL;
        }
        RegistryUtil reg = null;
        try {
            reg = Jacob.getInstance().getRegistryUtil();
            // -2147483647 is HKEY_CURRENT_USER
            reg.open(-2147483647, "Software\\Beldetia\\MarvinOLE\\Verbose", false);
            switch ((int)(reg.getLongValue("Level", 0L))) {
                case 0: return Level.OFF;
                case 1: return Level.SEVERE;
                case 2: return Level.WARNING;
                case 3: return Level.INFO;
                case 4: return Level.FINEST;
                case 5: return Level.ALL;
                default: return Level.OFF;
            }
        } finally {
            // The registry handle is closed whether the lookup returns a level or throws.
            if(reg != null) {
                reg.close();
            }
        }
    }

    /**
     * Returns the existing log.
     * Initializes the log if it does not exist yet.
     * @return Logger
     */
    public static Logger getLog() {
        // Normally log was already set by the static initializer; this covers the case where it is
        // still null.
        if(log == null){
            createLogger();
        }
        return log;
    }

    /**
     * @param br if true background infrastructure is initialized
     */
    public static synchronized void setWorkOnBackground(final boolean br) {
        workOnBackground = br;
        if (workOnBackground) {
            log.info("Starting background infrastructure for clipboard operations.");
            // Repeated calls with true reuse the existing executor and queue.
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
                futures = new LinkedList<Future<?>>();
            }
            log.info("Background infrastructure for clipboard operations initialized and started.");
        }
        else {
            log.fine("Stopping background infrastructure for clipboard operations.");
            // Stopping takes each future from the head in turn and waits for it, then shuts the
            // executor down, so every submitted clipboard task has finished before background mode
            // ends. Exceptions from the tasks are swallowed here.
            if (futures != null) {
                synchronized(futures) {
                    if(executor != null && futures != null) {
                        Future<?> f;
                        while ((f = futures.poll()) != null) {
                            try {
                                // waiting on the class monitor lets queued tasks acquire it
                                while (!f.isDone()) {
                                    // This method holds the class lock, and the tasks call
                                    // synchronized static methods such as getClipboard and
                                    // clearClipboard. Blocking in f.get() alone would keep them
                                    // waiting, so wait(10) releases the lock between checks that
                                    // are 10 ms apart.
                                    ClipboardHandler.class.wait(10);
                                }
                                f.get();
                            } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                            }
                        }
                        // workOnBackground was already cleared above, so later callers take the
                        // direct path and never touch the nulled queue.
                        futures = null;
                        executor.shutdown();
                        executor = null;
                    }
                }
            }
            log.fine("Background infrastructure for clipboard operations stopped.");
        }
    }

    /**
     * @return true if background infrastructure to handle clipboard operations is initialized.
     */
    public static synchronized boolean getWorkOnBackGround() {
        return workOnBackground;
    }

    /**
     * @param clearClipboard If true each put operation will clear the contents of the clipboard before exporting.
     */
    public static synchronized void setClearClipboardBeforeExport(final boolean clearClipboard) {
        clearClipboardBeforeExport = clearClipboard;
    }

    /**
     * @return This method inspects a flag that is managed by <code>setClearClipboardBeforeExport</code>
     */
    public static synchronized boolean isClearClipboardBeforeExport() {
        return clearClipboardBeforeExport;
    }

    /**
     * If <code>futures</code> queue is longer than <code>FUTUREQUEUEMAXSIZE</code> then it calls <code>processFutures</code> method.
     * @param f
     */
    private static void enQueueFuture(final Future<?> f) {
        // Reached only from the background branches. If ten or more futures are pending, finished
        // ones are dropped; if ten or more still remain, the caller blocks until four are left,
        // which bounds the backlog before this future is added.
        synchronized (futures) {
            if(futures.size() >= FUTUREQUEUEMAXSIZE) {
                processFutures(false);
            }
            futures.add(f);
        }
    }

    /**
     * This method processes the future queue.
     * Done or cancelled futures are removed from the head of the queue. Then, if the queue size reaches
     * <code>FUTUREQUEUEMAXSIZE</code> or force is <code>true</code>, the method waits for the queued futures
     * until the queue shrinks below half of <code>FUTUREQUEUEMAXSIZE</code>.
     *
     * @param force if true the method waits for all queued futures regardless of size.
     */
    private static void processFutures(final boolean force) {
        // Returns at once when background mode is off, because futures may then be null.
        if (!getWorkOnBackGround()) {
            return;
        }
        synchronized (futures) {
            Future<?> f;
            // Only finished or cancelled futures at the head are dropped; a finished one behind a
            // running one stays until the head clears.
            while ((f = futures.peek()) != null && (f.isDone() || f.isCancelled())) {
                futures.poll();
            }

            if(futures.size() >= FUTUREQUEUEMAXSIZE || force) {
                // Example: with 10 pending futures and force false, the loop blocks on the head
                // future, removes it, and repeats while the size is at least 5, leaving 4. With
                // force true it continues until the queue is empty. Task failures and
                // interruptions are swallowed.
                while(futures.size() >= Math.round(FUTUREQUEUEMAXSIZE * 0.5f) || (force && futures.peek() != null)) {
                    final Future<?> fu = futures.poll();
                    try {
                        fu.get();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                    }
                }
            }
        }
    }

    /**
     * Puts a string to the system clipboard.
     *
     * @param s
     */
    public static void putStringToClipboard(final String s) {
        // The clear is queued before the put task, so on the single-thread executor the clipboard
        // is emptied before the new contents are set, in call order.
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new StringToClipboardTask(s)));
        }
        else {
            putStringToClipboardImpl(s);
        }
    }

    private static void putStringToClipboardImpl(final String s) {
        // No owner is passed, so no lostOwnership callback follows when another program replaces
        // the contents.
        getClipboard().setContents(new StringSelection(s), null);
    }

    /**
     * Puts an image to the system clipboard.
     *
     * @param image
     */
    public static void putImageToClipboard(final Image image) {
        clearClipboardConditionally();
        if(getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new ImageToClipboardTask(image)));
        }
        else {
            putImageToClipboardImpl(image);
        }
    }


    private static void putImageToClipboardImpl(final Image image) {
        getClipboard().setContents(new MarvinImageTransfer(image), null);
    }

    /**
     * Puts a molecule to the system clipboard.
     * Wrapper for putMoleculeToClipboard(Molecule mol, Properties props, String transferableID)
     * When transferableID is null, it places the molecule to the default Marvin transferables.
     *
     * @param mol
     * @param props
     */
    public static void putMoleculeToClipboard(final Molecule mol, final Properties props) {
        putMoleculeToClipboard(mol, props, null);
    }

    /**
     * Puts a molecule to the system clipboard.
     * When transferableID is null, it places the molecule to the default Marvin transferables.
     *
     * @param mol
     * @param props
     * @param transferableID
     */
    public static void putMoleculeToClipboard(final Molecule mol, final Properties props, final String transferableID) {
        clearClipboardConditionally();
        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new MoleculeToClipboardTask(mol, transferableID, props)));
        }
        else {
            putMoleculeToClipboardImpl(mol, props, transferableID);
        }
    }

    private static void putMoleculeToClipboardImpl(final Molecule mol, final Properties props, final String transferableID) {
           Transferables.getInstance().init();
        // An ID equal to the OLE ID exports only the OLE form. A null ID exports the default
        // transferable and then also adds the OLE form. Any other ID exports only the transferable
        // found for it.
        if (transferableID != null && transferableID.equals(Transferables.getInstance().getOLEId())) {
            putOLEToClipboardImpl(mol, props); // OLE molecule
            return;
        }

        final Transferable transferable = getTransferableFor(mol, props, transferableID);

        getClipboard().setContents(transferable, null);

        if (transferableID == null) {
            putOLEToClipboardImpl(mol, props); // OLE molecule
        }
    }

    /**
     * Puts a molecule to the system clipboard using OLE transferable.
     *
     * @param mol
     * @param props
     */
    public static void putOLEToClipboard(final Molecule mol, final Properties props) {
        if(getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new OLEToClipboardTask(mol, props)));
        }
        else {
            putOLEToClipboardImpl(mol, props);
        }
    }

    private static void putOLEToClipboardImpl(final Molecule mol, final Properties props) {
        // When OLE is unavailable this returns without exporting. That also ends the fallback path
        // below: after OLEFailedOnCopy removes OLE support, its nested null-ID export comes back
        // here and stops at this check once isOLESupported reports false.
        if (!Transferables.getInstance().isOLESupported()) {
            return;
        }

        final MarvinOLETransfer transferable;
        try {
            // Failures while building the transfer and failures while putting it to the clipboard
            // both fall back to the plain transferables through OLEFailedOnCopy.
            transferable = new MarvinOLETransfer(mol, props);
        } catch (MissingResourceException e) {
            OLEFailedOnCopy(mol, props);
            return;
        } catch (IOException e) {
            OLEFailedOnCopy(mol, props);
            return;
        }

        try {
            transferable.putToClipboard();
        } catch (IllegalStateException e1) {
            OLEFailedOnCopy(mol, props);
        } catch (IllegalArgumentException e1) {
            OLEFailedOnCopy(mol, props);
        } catch (MissingResourceException e1) {
            OLEFailedOnCopy(mol, props);
        }

    }

    /**
     * The order matters. The clipboard is cleared if the clear flag is set, then OLE support is
     * removed and the cached clipboard reset, and only then is the molecule exported again with
     * the default transferables, so the retry does not attempt OLE.
     */
    private static void OLEFailedOnCopy(final Molecule mol, final Properties props) {
        if (isClearClipboardBeforeExport()) {
            clearClipboard();
        }
        OLEFailureHandler();
        putMoleculeToClipboardImpl(mol, props, null);
    }

    private static synchronized void OLEFailureHandler() {
        Transferables.getInstance().removeOLESupport();
        // Resetting the cache makes the next getClipboard fetch the system clipboard anew.
        mclipboard = null;
    }

    public static synchronized void removeOLESupport() {
        Transferables.getInstance().removeOLESupport();
    }

    /**
     * Gets a string from the system clipboard.
     *
     * @return String
     */
    public static String getStringFromClipboard() {
        // Waits for every pending background write so the read reflects them. Returns null when no
        // string flavor is offered or the data cannot be read.
        processFutures(true);
        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            final Transferable data = getClipboard().getContents(null);
            try {
                return (String) data.getTransferData(DataFlavor.stringFlavor);
            }
            catch (UnsupportedFlavorException e) {
                return null;
            }
            catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null after disabling OLE support when the OLE transfer cannot be built. Otherwise it
     * returns whatever the OLE transfer reads, which may itself be null.
     */
    private static Object getDataFromClipboardOLE0() {
        processFutures(true);
        final MarvinOLETransfer transferable;

        try {
            transferable = new MarvinOLETransfer();
        } catch (MissingResourceException e) {
            OLEFailureHandler();
            return null;
        } catch (IOException e) {
            OLEFailureHandler();
            return null;
        }

        return transferable.getDataFromClipboard();
    }

    /**
     * Gets an object from the clipboard either using OLE or a defined Marvin Transferable.
     *
     * @return Object An object of Molecule, Reader or null.
     */
    public static Object getObjectFromClipboard() throws IOException {
        return getObjectFromClipboard(null);
    }

    /**
     * Gets an object from the clipboard either using OLE or a defined Marvin Transferable.
     *
     * @param URL is the image import service's URL
     * @return Object An object of Molecule, Reader or null.
     */
    public static Object getObjectFromClipboard(final String URL) throws IOException {
        // The contents are captured before the OLE attempt. OLE data is returned when present;
        // otherwise the captured transferable is parsed with the input transferables.
        final Transferable transferable = getClipboardContents();
        final Object result = getDataFromClipboardOLE0();
        if (result != null) {
            return result;
        }
        return getObjectFromTransferable(transferable, URL);
    }

    /**
     * Gets the contents of clipboard.
     */
    public static Transferable getClipboardContents() {
        processFutures(true);
        Transferables.getInstance().init();
        return getClipboard().getContents(null);
    }




    /**
     * Extracts a molecule from a transferable.
     *
     * @param transferable
     * @return Object The object, or null
     */
    public static Object getObjectFromTransferable(final Transferable transferable)throws IOException {
        return getObjectFromTransferable(transferable, null);
    }

    /**
     * Extracts a molecule from a transferable.
     *
     * @param transferable
     * @param URL is the image import service's URL.
     * @return Object The object, or null
     */
    public static Object getObjectFromTransferable(final Transferable transferable, final String URL) throws IOException {
        processFutures(true);
        Transferables.getInstance().init();
        Object ob = null;
        // Works in two passes. First, each registered input transferable, in registry order, is
        // tried against each non-string flavor of the contents, and the first non-null result
        // wins. Only if none yields data is the string transferable tried with stringFlavor. A
        // transferable that throws UnsupportedFlavorException is skipped.
        final DataFlavor[] flavors = transferable.getTransferDataFlavors();

        final Collection<MTransferable> transferables = Transferables.getInstance().getInputTransferables();

        /* first, try flavors other than the string flavor */
        for (final Iterator<MTransferable> iter = transferables.iterator(); ob == null && iter.hasNext();) {
            final MTransferable t = iter.next();

            for (int j = 0; ob == null && j < flavors.length; j++) {
                if (DataFlavor.stringFlavor.equals(flavors[j])) {
                    continue;
                }
                if (t.isDataFlavorSupported(flavors[j]) && t.isInputAvailable()) {
                    t.setTransfer(transferable);
                    final Properties props = new Properties();
                    if(URL != null && !"http://".equals(URL)) props.setProperty("imageImportServiceURL", URL);
                    t.setProperties(props);
                    try {
                        ob = t.getTransferData(flavors[j]);
                    } catch (UnsupportedFlavorException e) {
                        // Go on: maybe another transferable can handle
                        // another trial.
                    }
                }
            }
        }

        if (ob == null) {
            final MTransferable t = Transferables.getInstance().getStringTransferable();
            t.setTransfer(transferable);
            try {
                ob = t.getTransferData(DataFlavor.stringFlavor);
            }
            catch (UnsupportedFlavorException e) {
                // Go on: maybe another transferable can handle
                // another trial.
            }
        }

        // Null when neither pass produced data.
        return ob;
    }


    /**
     * Gets a transferable representing the given molecule.
     */
    public static Transferable getTransferableFor(final Molecule mol, final Properties props) {
        return getTransferableFor(mol, props, null);
    }

    /**
     * Gets a transferable representing the given molecule.
     */
    public static Transferable getTransferableFor(final Molecule mol, final Properties props, final String transferableID) {
        final MTransferable t = Transferables.getInstance().getTransferable(transferableID);
        t.setMolecule(mol);
        t.setProperties(props);
        return t;
    }

    public static boolean isSupportedTransferFormat(final String transferableID) {
        // Any ID that the registry maps to a non-null transferable counts as supported.
        if (Transferables.getInstance().getTransferable(transferableID) != null) return true;

        return false;
    }

    /**
     * Retrieves the copy as menu item names.
     *
     * @return List<String>, the copy as menu item names
     */
    public static List<String> getCopyAsTransferableNames() {
        return Transferables.getInstance().getCopyAsTransferableNames();
    }

    /**
     * clears the clipboard.
     *
     */
    public static synchronized void clearClipboard() {
        // Clearing is done by setting an empty transferable as the new contents.
        getClipboard().setContents(new EmptyTransferable(), null);
    }

    private static void clearClipboardConditionally() {
        if (isClearClipboardBeforeExport()) {
            if (getWorkOnBackGround()) {
                // Queued as its own task, so it stays ahead of the put task that the caller
                // submits next.
                enQueueFuture(executor.submit(new ClipboardClearerTask()));
            }
            else {
                clearClipboard();
            }
        }
    }


    /**
     * gets the clipboard or an empty clipboard when the clipboard is not available.
     *
     * @return Clipboard
     */
    public static synchronized Clipboard getClipboard() {
        // Lazily cached. If the security manager denies access to the system clipboard, a private
        // clipboard named Marvin is used and cached instead, so data copied then is visible only
        // inside this JVM.
        Clipboard cb = mclipboard;
        if (cb == null) {
            try {
                cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (SecurityException e) {
                System.err.println("Warning: Cannot access system clipboard -> using local");
                cb = new Clipboard("Marvin");
            }
            mclipboard = cb;
        }
        return cb;
    }

    /*
     * Sets the clipboard used by this handler.
     */
    static synchronized void setClipboard(final Clipboard cb) {
        // A null value makes the next getClipboard fetch the system clipboard again.
        mclipboard = cb;
    }

    public static TransferableDescriptor removeTransferable(final TransferableDescriptor td) {
        // Removal goes by td.getName(); td is used for nothing else.
        return Transferables.getInstance().removeTransferableDescriptor(td.getName());
    }

    public static TransferableDescriptor removeTransferable(final String tdName) {
        return Transferables.getInstance().removeTransferableDescriptor(tdName);
    }

    public static void addTransferable(final TransferableDescriptor td) {
        Transferables.getInstance().addTransferableDescriptor(td);
    }

    @Deprecated
    public static void addTransferable(final String tdName, final String tdClassName, final Integer majorVersion,
                                       final Integer minorVersion, final boolean input, final boolean output) {
        Transferables.getInstance().addTransferableDescriptor(
            new TransferableDescriptor(tdName, tdClassName, majorVersion, minorVersion, input, output));
    }

    public static void addTransferable(final String tdName, final String tdClassName, final Integer majorVersion,
                                       final Integer minorVersion, final boolean input, final boolean output, final boolean copy) {
        Transferables.getInstance().addTransferableDescriptor(
            new TransferableDescriptor(tdName, tdClassName, majorVersion, minorVersion, input, output, copy));
    }

    public static synchronized void releasePermanentResources() {
        // The counter never drops below zero, so extra release calls leave it at zero. Teardown
        // runs only when the last holder releases after a full start.
        if(resourceReferenceCounter > 0) {
            resourceReferenceCounter--;
        }

        log.info("Releasing reference to native helper libraries and resources.");

        if(resourcesStarted && resourceReferenceCounter == 0) {

            // Background mode is stopped first, so queued clipboard tasks finish before the OLE
            // reference and the EMF generator are released.
            setWorkOnBackground(false);

            MarvinOLETransfer.removeOLEReference();

            ImageExportUtil.releaseNewEMFGenerator();

            resourcesStarted = false;
        }

        log.info("Native libraries and resources released.");
    }

    public static synchronized void startPermanentResources() {
        // The count rises even when native support is missing and the method returns early. In
        // that case resourcesStarted stays false, so a later release only decrements.
        resourceReferenceCounter++;
        log.entering("ClipboardHandler", "startPermanentResources");
        if (!resourcesStarted) {
            // Without native support, OLE and the new EMF generator are disabled and nothing is
            // started.
            if (!Jacob.getInstance().isSupported()){
                Transferables.getInstance().removeOLESupport();
                ImageExportUtil.disableNewEmfGenerator();
                return;
            }
            if (Transferables.getInstance().isOLESupported()) {
                try {
                    log.fine("Starting OLE Server");
                    // Building a transfer here is what starts the OLE server. Any throwable,
                    // including native link errors, disables OLE support, but the EMF generator is
                    // still started afterwards.
                    new MarvinOLETransfer();
                } catch (Throwable t) {
                    log.throwing("ClipboardHandler", "startPermanentResources", t);
                    Transferables.getInstance().removeOLESupport();
                    System.err.println("MarvinOLE initialization failed with the followning message:");
                    System.err.println(t.getMessage());
                }
            }
            log.fine("Starting new EMF generator on background.");
            ImageExportUtil.startEMFGenerator();
            resourcesStarted = true;
        }
        log.exiting("ClipboardHandler", "startPermanentResources");
    }

    /**
     * Each task retries its operation in a tight loop for as long as the clipboard throws
     * IllegalStateException because another program holds it. Any other exception ends the task
     * and is seen only through its future, which processFutures swallows.
     */
    private static final class ClipboardClearerTask implements Runnable {
        @Override
        public void run() {
            boolean ok = false;
            while(!ok) {
                try {
                    clearClipboard();
                    ok = true;
                } catch (IllegalStateException e) {
                    // clipboard is busy, retry
                }
            }
        }
    }

    /**
     * Same retry scheme as ClipboardClearerTask, applied to setting an image.
     */
    private static final class ImageToClipboardTask implements Runnable {
        private final Image image;

        private ImageToClipboardTask(final Image image) {
            super();
            this.image = image;
        }

        @Override
        public void run() {
            boolean ok = false;
            while(!ok) {
                try {
                    putImageToClipboardImpl(image);
                    ok = true;
                } catch (IllegalStateException e) {
                    // clipboard is busy, retry
                }
            }
        }
    }


    /**
     * Same retry scheme as ClipboardClearerTask, applied to setting a string.
     */
    private static final class StringToClipboardTask implements Runnable {
        private final String s;

        private StringToClipboardTask(final String s) {
            super();
            this.s = s;
        }

        @Override
        public void run() {
            boolean ok = false;
            while(!ok) {
                try {
                    putStringToClipboardImpl(s);
                    ok = true;
                } catch (IllegalStateException e) {
                    // clipboard is busy, retry
                }
            }
        }
    }

    private static final class MoleculeToClipboardTask implements Runnable {
        private final Molecule mol;
        private final String transferableID;
        private final Properties props;

        private MoleculeToClipboardTask(final Molecule mol, final String transferableID, final Properties props) {
            super();
            this.mol = mol;
            this.transferableID = transferableID;
            this.props = props;
        }

        @Override
        public void run() {
            boolean ok = false;
            while(!ok) {
                try {
                    // Includes any OLE export and its fallback, so these also run on the executor
                    // thread.
                    putMoleculeToClipboardImpl(mol, props, transferableID);
                    ok = true;
                } catch (IllegalStateException e) {
                    // clipboard is busy, retry
                }
            }
        }
    }

    /**
     * Same retry scheme as ClipboardClearerTask, applied to the OLE-only export.
     */
    private static final class OLEToClipboardTask implements Runnable {
        private final Molecule mol;
        private final Properties props;

        private OLEToClipboardTask(final Molecule mol, final Properties props) {
            super();
            this.mol = mol;
            this.props = props;
        }

        @Override
        public void run() {
            boolean ok = false;
            while(!ok) {
                try {
                    putOLEToClipboardImpl(mol, props);
                    ok = true;
                } catch (IllegalStateException e) {
                    // clipboard is busy, retry
                }
            }
        }
    }

    /**
     * Offers no flavors and rejects every request, so as clipboard contents it leaves nothing
     * readable.
     */
    private static class EmptyTransferable implements Transferable {

        @Override
        public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return false;
        }
    }

}
