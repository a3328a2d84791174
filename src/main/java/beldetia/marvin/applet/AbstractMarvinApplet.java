/*
 * Base class for Swing applets that host a molecule panel. It ties the browser lifecycle (init,
 * start, stop, destroy) to the panel that a subclass supplies through createGUI and getPanel, and
 * sends the panel's property changes to a JavaScript propertyChange function. When an outer applet
 * is set through setParentApplet, the code base, parameters, applet context and JavaScript target
 * come from it instead. Selected calls run by reflection on a single-thread executor that init
 * obtains and destroy shuts down, so they work only between those two calls.
 */
package beldetia.marvin.applet;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.spi.jep.ChemicalTermsEvaluator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * 
 * Support class to construct Marvin applets.
 * It also forwards property change events of the panel to the browser.
 * 
 */
public abstract class AbstractMarvinApplet extends JApplet implements MAppletIface, MouseListener, PropertyChangeListener {

        /**
         * Workaround for Safari on Mac OSx security restrictions. 
         */
        private static final String APPLET_CONTEXT_CLASS_FOR_SAFARI_ON_MAC = "WebKitAppletContext";
        /**
         * The settings file name is the prefix, then the code base host, then the suffix; for host
         * "h" it is "applets/h.marvin.properties".
         */
        private static final String APPLET_SETTINGS_PREFIX = "applets/";
	private static final String APPLET_SETTINGS_SUFFIX = ".marvin.properties";

	private static final long serialVersionUID = -6920824087863987239L;

	/**
	 * When non-null, the code base, parameters, applet context and JavaScript window are all taken
	 * from this applet.
	 */
	private JApplet parentApplet = null;
	
	protected MolPanel panel = null;

	private UserSettings settings = null;
	/**
	 * Read from the panel's "appletid" parameter at the end of init; when set, it prefixes every
	 * property name sent to the browser.
	 */
	private transient String appletId = null;
	private ExecutorService executor;

	/**
	 * Parsed from the "debug" parameter: 0 keeps quiet, above 0 prints lifecycle traces and stack
	 * traces, above 1 also prints memory and panel counts after init.
	 */
	protected int debug = 0;

	/**
	 * The first start only sets this flag, because init has just built the panel; later starts
	 * rebuild the panel state.
	 */
	private boolean started = false;

	static {
		// LicenseHandler.getInstance is called before beldetia.marvin.util.Environment is used.
		LicenseHandler.getInstance();

		// skin is enabled for the applets
		Environment.setSkinEnabled(true);
	}
	
	
	/**
	 * Finds methodName on the target's class: first public methods including inherited ones, then
	 * methods declared on the class itself, then methods declared on its direct superclass. It
	 * invokes the method with access forced on the executor thread and blocks until the call
	 * returns. It returns defaultValue for a null target, a failed lookup or any failed
	 * invocation. varargs must alternate a Class and its value, so ("setMolbg", panel, null,
	 * Color.class, c) gives types [Color] and arguments [c].
	 */
	protected <T> T enqueueForPrivilegedProcessing(String methodName, final Object target, final T defaultValue, 
	                    final Object... varargs) {
	    if (target == null){
	        return defaultValue;
	    }
        final Class[] emptyTypes = new Class[0];
	    final List<Class> parameterTypes = new ArrayList<Class>();
	    final List<Object> argValues = new ArrayList<Object>();
	    int index_c = 0;
	    int i = 0;
	    // varargs holds (type, value) pairs
	    while (varargs != null && i < varargs.length) {
	        // index_c always equals the list size, so each add appends.
	        parameterTypes.add(index_c, (Class)varargs[i++]);
	        argValues.add(index_c++, varargs[i++]);
	    }
	    Method method = null;
        TryToGetMethod: {
            try {
                // getMethod finds only public methods, so the private isValidMoleculeSource0 is
                // reached through the getDeclaredMethod fallback below.
                method = target.getClass().getMethod(methodName, parameterTypes.toArray(emptyTypes));
                break TryToGetMethod;
             
            } catch (SecurityException ex) {
                ex.printStackTrace();
            
            } catch (NoSuchMethodException ex) {
                try {
                    method = target.getClass().getDeclaredMethod(methodName, parameterTypes.toArray(emptyTypes));
                } catch (SecurityException ex1) {
                    ex1.printStackTrace();
                
                } catch (NoSuchMethodException ex1) {
                    final Class superClass = target.getClass().getSuperclass();
                    if (superClass != null) {
                        try {
                            // Only one level up is searched; a non-public method declared higher
                            // in the hierarchy is not found, and defaultValue is returned.
                            method = superClass.getDeclaredMethod(methodName, parameterTypes.toArray(emptyTypes));
                        } catch (SecurityException ex2) {
                            ex2.printStackTrace();
                        
                        } catch (NoSuchMethodException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    else {
                        ex1.printStackTrace();
                    }
                }
            }
        }
	    if (method != null) {
	        final Method finalMethod = method;
	        Callable<T> callable = new Callable<T>() {
        	    @Override
        	    @SuppressWarnings("unchecked")
                public T call() {
                    try {
                        // Needed so that private methods, such as isValidMoleculeSource0, can be
                        // invoked.
                        finalMethod.setAccessible(true);
                        return (T)(finalMethod.invoke(target, argValues.toArray()));
        
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();

                    } catch (IllegalAccessException ex) {
                        ex.printStackTrace();

                    } catch (InvocationTargetException ex) {
                        ex.printStackTrace();
                  
                    } catch (ClassCastException ex) {
                        ex.printStackTrace();
                    }
                    return defaultValue;
                }
            };
            // The executor has one thread, so tasks run one at a time in submission order, and get
            // makes the caller wait for this one.
            Future<T> future = executor.submit(callable);
            try {
                return future.get();
            } 
            catch (InterruptedException ex){
                ex.printStackTrace();
                return defaultValue;
            }
            catch (ExecutionException ex) {
                ex.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
	}

	@Override
	public void setParentApplet(JApplet parent){
	    parentApplet = parent;
	}
	
	protected JApplet getAppletInBrowser(){
	    // Used as the target of every JavaScript call, so scripts reach the page that actually
	    // embeds the applet.
	    return parentApplet != null ? parentApplet : this;
	}
	
	@Override
	public URL getCodeBase(){
	    return parentApplet != null ? parentApplet.getCodeBase() : super.getCodeBase();
	}
	
    @Override
    public String getParameter(String name){
        return parentApplet != null ? parentApplet.getParameter(name) : super.getParameter(name);
    }
    
	protected abstract MolPanel getPanel();
	protected void setPanel(MolPanel pp){
	    panel = pp;
	}

	/* -------------------------- Applet functions -------------------------- */
	
    /**
     * Returns the applet information of the panel.
     */
    @Override
    public String getAppletInfo() {
        return panel.getAppletInfo();
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        // A null property name or value is sent as the text "null".
        String name = ev.getPropertyName();
        if (name == null) {
            name = "null";
        }
        if (debug > 0) {
            System.out.println("propertyChange: name=" + name + " value=" + ev.getNewValue());
        }
        String value = ev.getNewValue() != null ? ev.getNewValue().toString() : "null";
        if (panel != null) {
            if (appletId != null) {
                // With appletId "s1", name "mol" and value "C", the browser gets
                // propertyChange('s1.mol=C').
                name = appletId + "." + name;
            }
            // The whole name=value text is escaped as one string, so quotes inside it cannot end
            // the single-quoted JavaScript literal.
            final String script = "js:propertyChange('" + escapeJavaScriptString(name + "=" + value) + "')";
            JavaScriptEvaluator.evaluate(getAppletInBrowser(), script);
        }
    }

    private static String escapeJavaScriptString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c < 0x20
                    || c == '\u2028' || c == '\u2029' || c == 0x7f) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Initializes the applet.
	 * 
	 */
    @Override
    public void init() {
        // The context is taken from the parent applet when one is set, so the Safari check looks
        // at the context the browser really uses.
        AppletContext appletContext = null;
        if (parentApplet != null) {
            appletContext = parentApplet.getAppletContext();
        } else {
            appletContext = this.getAppletContext();
        }
        if (appletContext != null) {
            /**
             * Workaround for Safari on Mac OSx security restrictions.
             */
            if (appletContext.getClass().getName().contains(APPLET_CONTEXT_CLASS_FOR_SAFARI_ON_MAC)) {
                Environment.setSafariOnMac(true);
            }
        }
        
        // Get debug parameter
        try {
            // A missing "debug" parameter makes parseInt throw NumberFormatException, and debug
            // stays 0.
            debug = Integer.parseInt(getParameter0("debug"));
        } catch (NumberFormatException ex) {
        }
        
        // The executor must exist before createGUI runs, because subclasses may queue reflective
        // calls while they build the GUI.
        executor = AppletExecutorProvider.getExecutorService();
        
        // The code base is set once per JVM; the first applet to reach this point wins, and the
        // lock stops two applets from racing here.
        synchronized (Environment.class) {
            if (beldetia.common.util.BasicEnvironment.getCodeBase() == null){
                beldetia.common.util.BasicEnvironment.setCodeBase(getCodeBase());
            }
        }
        
        try {
            LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
            // createGUI always runs on the event dispatch thread, and invokeAndWait makes init
            // wait until the GUI is built. Errors inside the Runnable are reported there; the
            // outer catch covers the license call and the exceptions thrown by invokeAndWait.
            if (SwingUtilities.isEventDispatchThread()){
                createGUI();
            } else {
                SwingUtilities.invokeAndWait(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            createGUI();
                        } catch(Throwable t){
                            reportInitializationError(t);
                        }
                    }
                    
                });
            }
        } catch(Throwable t){
            reportInitializationError(t);
        }
        

    	if (debug > 1) {
    		Environment.printMem();
    		System.err.println("Number of SketchPanel objects (total/live):" + 
    				SketchPanel.getTotalInstanceNumber() + "/" + SketchPanel.getLiveInstanceNumber());
    	}

    	// Runs after createGUI because it needs the panel; the listener is added only when
    	// "listenpropertychange" is true.
    	appletId = getPanel().getParameter("appletid");
        if (MolPanel.isTrue(getPanel().getParameter("listenpropertychange"))) {
            getPanel().addPropertyChangeListener(this);
        }
    }

    private String getParameter0(String name) {
        String param = getParameter(name);
        if (param != null && param.startsWith("@javascript-URI-encoded@")) {
            param = param.substring("@javascript-URI-encoded@".length());
        }

        if (param != null) {
            try {
                param = URLDecoder.decode(param, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                System.err.println("Error reading parameter " + name + ".");
            } catch (IllegalArgumentException e) {
                // Not valid URL encoding, such as a format string with %s, so the value is used as given.
            }
        }
        return param;
    }

    /**
     * Always prints the error. Only when "alertError" is "true" or "onError" is non-empty does it
     * build a script and run it through netscape.javascript.JSObject, which is loaded by
     * reflection.
     */
    private void reportInitializationError(Throwable t){
        final String message = "JMSketch initalization has failed.";
        
        System.err.println(message);
        t.printStackTrace();
        
        final String alert = getParameter0("alertError");
        final String onError = getParameter0("onError");
        if ("true".equals(alert) || (onError != null && !onError.isEmpty())) {
            String str = null;
            try {
                Class<?> JSObjectClass = Class.forName("netscape.javascript.JSObject");
                Object win = JSObjectClass.getMethod("getWindow", new Class[] {Applet.class}).invoke(null, new Object[]{getAppletInBrowser()});
                Method evalMethod = JSObjectClass.getMethod("eval", new Class[] { String.class });
                if ("true".equals(alert)){
                    str = "alert(\"" + message + "\");";
                }
                if (onError != null && !onError.isEmpty()) {
                    str = (str != null) ? str : "";
                    // onError is used as a format string, so "h('%s')" becomes h('<message>') with
                    // the failure message filled in.
                    str += String.format(onError, message);
                    // A trailing semicolon is added so that the appended fragment ends as a
                    // complete statement.
                    if (!str.endsWith(";")) {
                        str += ";";
                    }
                }
                evalMethod.invoke(win, str);
            } catch (ClassNotFoundException ex) {
                System.err.println("Could not load JavaScript communication library.");
                ex.printStackTrace();
            } catch (SecurityException ex) {
                reportJSErrorToConsole(str, ex);
            } catch (NoSuchMethodException ex) {
                reportJSErrorToConsole(str, ex);
            } catch (IllegalArgumentException ex) {
                reportJSErrorToConsole(str, ex);
            } catch (IllegalAccessException ex) {
                reportJSErrorToConsole(str, ex);
            } catch (InvocationTargetException e) {
                reportJSErrorToConsole(str, e);
            }
        }
    }

    /**
     * Prints nothing when debug is 0; a null str means the failure happened before any script was
     * built.
     */
    private void reportJSErrorToConsole(String str, Exception ex) {
        if (debug == 0){
            return;
        }
        if (str == null) {
            System.err.println("Could not use JavaScript communication library.");
        } else {
            System.err.println("Could not run javascript call:" + str);
        }
        ex.printStackTrace();
    }

    @Override
    public void start() {
        // A start after a stop reinitializes panel phases 0 and 1 on the event dispatch thread,
        // re-adds the listener that stop removed, and restarts the panel.
        if (started) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getPanel().init(0);
                    getPanel().init(1);
                    if (MolPanel.isTrue(getPanel().getParameter("listenpropertychange"))) {
                        getPanel().addPropertyChangeListener(AbstractMarvinApplet.this);
                    }
                    getPanel().startstop(false);
                    repaint();
                }
            });
        } else {
        	started = true;
        }
    }

    @Override
    public void stop() {
        // Settings are saved first, while the panel is still running.
        saveSettings();
        
    	if (debug > 0) {
    		System.err.println(appletId + "#" + hashCode() +  ".stop()");
    	}
        // The listener is removed so that the stopped panel sends nothing to the browser; start
        // adds it back.
        getPanel().removePropertyChangeListener(this);
        getPanel().startstop(true);
        // Wakes any threads that are waiting on this applet's monitor.
        synchronized (this) {
            notifyAll();
        }
        getPanel().exit(false);
    }

    @Override
    public void destroy() {
        // After shutdown, the executor accepts no new tasks, so later reflective calls cannot be
        // queued.
        executor.shutdown();
    	if (debug > 0) {
    		System.err.println(appletId + "#" + hashCode() +  ".destroy()");
    	}
        getPanel().closeWindows();
        setJMenuBar(null);
        removeAll();
        // A fresh root pane drops the references held by the old component tree.
        setRootPane(createRootPane());
        getPanel().destroy();
        setPanel(null);

        MarvinModule.shutdownLoader();
        beldetia.marvin.modules.datatransfer.ClipboardHandler.releasePermanentResources();

        Runtime.getRuntime().gc();
        if (debug > 0) {
            System.err.println(appletId + "#" + hashCode() +  " is DESTROYED");
        }
    }

    protected abstract void createGUI();

    /**
     * Returns the user settings of the applet, loaded lazily from a file
     * named after the host of the applet code base.
     * 
     * @return user settings
     */
    protected final UserSettings getSettingsForApplet() {
        // The settings are created on the first call; a non-null field is also what makes
        // saveSettings run.
        if (settings == null) {
            settings = new UserSettings(APPLET_SETTINGS_PREFIX + getCodeBase().getHost()
                                        + APPLET_SETTINGS_SUFFIX);
        }
		return settings;
	}

    private void saveSettings(){
        if (settings != null) {
            try {
            	// Saves the panel's own user settings; the field only decides whether anything is
            	// saved.
            	getPanel().getUserSettings().save("Marvin applet parameters for the applet on "
						+ getCodeBase().getHost() + " web page.");
                System.out.println("Applet preferences saved.");
                System.out.println();
			} catch (IOException e) {
                System.err.println("Applet preferences could not be saved.");
			}
		}
    }

    /* ----------------------------  Mouse handling ------------------------- */


	@Override
	public void mouseEntered(MouseEvent mouseevent) {
	}

	@Override
	public void mouseExited(MouseEvent mouseevent) {
	}

	@Override
	public void mouseClicked(MouseEvent mouseevent) {
	}

	@Override
	public void mousePressed(MouseEvent mouseevent) {
	}

	@Override
	public void mouseReleased(MouseEvent mouseevent) {
	}
	
    /**
     * Chemical terms evaluation service.
     */
    private ChemicalTermsEvaluator evaluator = null;


    /**
     * Loads the evaluator on first use and resets the failure flag before each call. Any
     * exception, including one raised when no provider was found and the evaluator is still null,
     * sets the flag and returns "".
     */
    protected String evaluateChemicalTerms0(final String str, final Molecule m) {
        if (evaluator == null) {
            loadEvaluatorInstance();
        }
        chemicalTermsFailed = false;
        try {
            return evaluator.evaluate(str, m);
        } catch (Exception ex) {
            chemicalTermsFailed = true;
            return "";
        }
    }

    private void loadEvaluatorInstance() {
        // The first ChemicalTermsEvaluator provider found on the class path is used.
        ServiceLoader<ChemicalTermsEvaluator> loader = ServiceLoader.load(ChemicalTermsEvaluator.class);
        if (loader.iterator().hasNext()) {
            evaluator = loader.iterator().next();
        }
    }

	/**
	 * Reflects only the most recent evaluateChemicalTerms0 call.
	 */
	private transient boolean chemicalTermsFailed = false;

	@Override
	public boolean isChemicalTermsExpressionSyntaxError(){
	    return chemicalTermsFailed;
	}

	@Override
	public int validateMoleculeStr(String moleculeStr) {
	    return validateMoleculeStr(moleculeStr, null);
	}
	
	@Override
	public int validateMoleculeStr(final String ms, final String format){
	    // Returns 0 when the string imports and 1 when it fails; a failed reflective call also
	    // returns 0, the default.
	    return enqueueForPrivilegedProcessing("isValidMoleculeSource0", this, 0, String.class, ms, String.class, format);
	}

    /**
     * Private, and reached only through reflection on the executor thread.
     */
    private int isValidMoleculeSource0(final String ms, String format) {
        int v = 0;
        try {
            MolImporter.importMol(ms, format);
        } catch (Exception e) {
            v = 1;
            if (debug != 0){
                e.printStackTrace();
            }
        }
        return v;
    }
	
	@Override
	public void setBackgroundColor(String colorstr){
		String cs = colorstr;
		// Accepts "#RRGGBB" or "RRGGBB"; the "0x" prefix makes Color.decode read the value as hex,
		// so "#FF8000" gives RGB(255,128,0).
		if (cs.startsWith("#")){
			cs = cs.substring(1);
		}
		enqueueForPrivilegedProcessing("setMolbg", getPanel(), null, Color.class, Color.decode("0x" + cs));		
	}
	
	@Override
	public String getBackgroundColor(){
		Color c = getPanel().getMolbg();
		int col = c.getRGB();
		// The mask removes the alpha byte, so an opaque orange with getRGB 0xFFFF8000 becomes
		// 0xFF8000 and is returned as "#FF8000".
		col = col & 0xFFFFFF;
		return String.format("#%06X", col); 
	}	
}
