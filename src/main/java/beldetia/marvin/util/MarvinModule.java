package beldetia.marvin.util;

import beldetia.common.util.BasicEnvironment;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Abstract superclass of Marvin modules.
 *
 * Marvin can dynamically load Java classes
 * which implement application-specific extensions at runtime.
 * A module is created from an expression whose first token is the
 * module name and whose remaining tokens are passed as String
 * arguments to the module's constructor.
 */
public abstract class MarvinModule implements Serializable {
    /**
     * Shared loader state exists only in an applet not running under Safari on Mac; elsewhere
     * these stay null, and createClass checks the same flags before it touches them.
     */
    private static final long serialVersionUID = 2763330874643316763L;

    private static ExecutorService service = null;
    private static Set<String> loadedClasses = null;
    private static List<Future<Class<?>>> futureTaskList = null;
    private static Object lock = null;
    private static boolean dialogVisible = false;
    private static JDialog dialog = null;
    private static JProgressBar progress = null;

    static {
        if (BasicEnvironment.APPLET && !BasicEnvironment.isSafariOnMac()) {
        	service = Executors.newCachedThreadPool();
        	loadedClasses = Collections.synchronizedSet(new HashSet<String>());
        	lock = new Object();
        	futureTaskList = Collections.synchronizedList(new ArrayList<Future<Class<?>>>());
        }
    }

    public abstract Object modfunc(Object input);

    /**
     * Parses the expression and creates an object corresponding to the 1st token
     * in the string, passing through the rest of the string
     * as String arguments to the module's constructor.
     * Relies on the current ClassLoader
     *
     * @param expr   complete expression of the method
     * @return The object created. null if it is not found
     * @throws SecurityException
     */
    public static Object load(String expr) throws SecurityException {
        return load(expr, null);
    }

    /**
     * The first token names the class and the remaining whitespace-separated tokens become String
     * constructor arguments. For example, "Foo a b" calls Foo(String, String) with "a" and "b".
     * ClassNotFoundException yields null, a SecurityException is rethrown unwrapped, and any other
     * failure is wrapped in RuntimeException.
     */
    public static Object load(String expr, HourglassHandler handler) throws SecurityException {
        String name = getName( expr );
        String[] args = getArgs( expr );
        Class[] argClasses = getArgClasses( args );
        try {
            return load(name, argClasses, args, handler);
        } catch (ClassNotFoundException ex) {
            return null;
        } catch (Throwable ex) {
        	// The cause is checked first so that a SecurityException wrapped by reflection, for
        	// example in InvocationTargetException, reaches the caller as itself.
        	if (ex.getCause() instanceof SecurityException) {
        		throw (SecurityException)ex.getCause();
        	} else if (ex instanceof SecurityException) {
        		throw (SecurityException)ex;
        	} else {
        		throw new RuntimeException(ex);
        	}
        }
    }

    /**
     * Globally loads a module.
     * If the given expression begins with "beldetia.",
     * it will be qualified as is, otherwise it will be prepended with the
     * beldetia.marvin.[...] string. If there is no dot in the expression,
     * will prepend to beldetia.marvin.modules.
     *
     * @param method  local or fully qualified method name
     * @param types   array  of the requested constructor's parameter types
     * @param args    array  of the arguments
     * @param handler  handler for component that shows the hourglass
     * @return The object created.
     * @throws LinkageError, NoSuchMethodException,   ClassNotFoundException,
     *         InstantiationException, IllegalAccessException, InvocationTargetException
     */
    public static Object load(String method, Class<?>[] types, Object[] args,
    						  HourglassHandler handler)
    		 throws ClassNotFoundException, NoSuchMethodException, LinkageError,
                    InstantiationException, IllegalAccessException, InvocationTargetException
    {
        // Name mapping: "Foo" becomes "beldetia.marvin.modules.Foo", "sketch.Foo" becomes
        // "beldetia.marvin.sketch.modules.Foo", and "beldetia.x.Foo" is used unchanged.
        method = method.trim();
        int ind = method.lastIndexOf('.');

        if (ind < 0)	{ // ...directly from beldetia.marvin.modules
            method = "beldetia.marvin.modules." + method;
        } else if (!method.startsWith("beldetia.")) // ...from a local submodule
            method = "beldetia.marvin." + method.substring(0, ind) +
                               ".modules." + method.substring(ind + 1);
        // else if it starts with 'beldetia.': assume full module name.
        return loadClass(method, types, args, handler);
    }

    /**
     * Loads a class dynamically. No dot-insertion occurs.
     * Parses the expression and creates an object corresponding to the 1st token
     * in the string, passing through the rest of the string
     * as String arguments to the module's constructor.
     * Relies on the current ClassLoader
     *
     * @param method   complete command line
     * @return The object created.
     * @throws SecurityException
     */
    public static Object loadClass(String method, HourglassHandler handler) throws SecurityException {
        String name = getName( method );
        String[] args = getArgs( method );
        Class[] argClasses = getArgClasses( args );
        try {
            return loadClass( name, argClasses, args, handler );
        } catch (Throwable ex) {
           	if (ex.getCause() instanceof SecurityException) {
        		throw (SecurityException)ex.getCause();
        	} else if (ex instanceof SecurityException) {
        		throw (SecurityException)ex;
        	} else {
        		throw new RuntimeException(ex);
        	}
        }
    }

    /**
     * The loading counter and the hourglass are both closed in finally, so
     * isModuleLoadingInProgress and the cursor stay balanced even when loading or construction
     * fails. Null types and args mean the no-arg constructor.
     */
    public static Object loadClass( String name, Class<?>[] types, Object[] args,
                                    HourglassHandler handler )
            throws ClassNotFoundException, NoSuchMethodException, LinkageError,
                   InstantiationException, IllegalAccessException, InvocationTargetException {
    	try {
            moduleLoadingStart();
            if (handler != null) {
                handler.beginHourglass();
            }
            return createClass(name, handler).getConstructor(types).newInstance(args);
    	} finally {
            moduleLoadingStop();
            if (handler != null) {
                handler.endHourglass();
            }
    	}
    }

    /**
     * The asynchronous path is taken only in an applet, for a showing JPanel handler, and only the
     * first time a class is loaded this way. If the class is not ready within 100 ms, a modal
     * progress dialog is shown while this thread keeps waiting.
     */
    private static Class<?> createClass(final String className, HourglassHandler handler) throws ClassNotFoundException{
    	if (BasicEnvironment.APPLET && handler instanceof JPanel && ((JPanel)handler).isShowing() && !BasicEnvironment.isSafariOnMac() && !loadedClasses.contains(className)) {
    		// shutdownLoader nulls the pool, so it is recreated on demand.
    		if (service == null || service.isTerminated()) {
    			service = Executors.newCachedThreadPool();
    		}
    		Future<Class<?>> future = service.submit(new Callable<Class<?>>(){
				@Override
				public Class<?> call() throws Exception {
					return Class.forName(className);
				}
			});
			// The timer polls this list to decide when to close the dialog. The entry is removed
			// in finally whatever the outcome.
			futureTaskList.add(future);
    		try {
    			Class<?> clazz = future.get(100, TimeUnit.MILLISECONDS);
    			loadedClasses.add(className);
    			return clazz;
    		} catch (TimeoutException e) {
    			boolean showDialog = false;
				// Only the first thread to time out creates the dialog and timer; any others
				// simply wait on their own future.
				synchronized (lock) {
	    			if (!dialogVisible) {
	    				showDialog = true;
	    				dialogVisible = true;
	    				createDialog((JPanel)handler);
	    				createAndStartTimer();
	    			}
				}
				if (showDialog) {
					// A modal setVisible blocks until closeDialog hides the dialog. It is called
					// outside the lock because the timer closes the dialog while holding that
					// lock.
					dialog.setVisible(true);
				}
    			try {
    				Class<?> clazz = future.get();
	    			loadedClasses.add(className);
	    			return clazz;
    			} catch (InterruptedException ee) {
    				Thread.currentThread().interrupt();
    				throw new RuntimeException(ee);
    			} catch (ExecutionException ee) {
    				if (ee.getCause() instanceof ClassNotFoundException) {
						throw ((ClassNotFoundException)ee.getCause());
					} else if (ee.getCause() instanceof Error) {
						throw ((Error)ee.getCause());
					} else {
						throw new RuntimeException(ee.getCause());
					}
    			}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				if (e.getCause() instanceof ClassNotFoundException) {
					throw ((ClassNotFoundException)e.getCause());
				} else if (e.getCause() instanceof Error) {
					throw ((Error)e.getCause());
				} else {
					throw new RuntimeException(e.getCause());
				}
			} finally {
				futureTaskList.remove(future);
			}
    	} else {
    		return Class.forName(className);
    	}
    }

    /**
     * The dialog is owned by the enclosing Frame or Dialog when there is one, so it stays attached
     * to the applet's window.
     */
    private static void createDialog(JPanel parent) {
    	Window ancestor = SwingUtilities.getWindowAncestor(parent);
		if (ancestor instanceof Frame) {
			dialog = new JDialog((Frame) ancestor, true);
		} else if (ancestor instanceof Dialog) {
			dialog = new JDialog((Dialog) ancestor, true);
		} else {
			dialog = new JDialog();
		}
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Module is loading, please wait...");
		dialog.setLayout(new BorderLayout());
		dialog.add(new JLabel("Module is loading, please wait..."), java.awt.BorderLayout.NORTH);
		progress = new JProgressBar();
		dialog.add(progress, java.awt.BorderLayout.CENTER);
		dialog.setLocationRelativeTo(parent);
		dialog.pack();
    }

    /**
     * The timer first fires after 200 ms and then every 500 ms. While any load is pending, the bar
     * moves 1/20 of the remaining distance toward its maximum. With a maximum of 100 that gives 0,
     * 5, 9, 13. If the list is empty, it counts as done.
     */
    private static void createAndStartTimer() {
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean allDone = true;
				synchronized (futureTaskList) {
					for (Future<Class<?>> future : futureTaskList) {
						if (!future.isDone()) {
							allDone = false;
						}
					}
				}
				if (!allDone) {
					int value = 5;
					if (progress != null) {
						value = progress.getValue() + (progress.getMaximum() - progress.getValue()) / 20;
					}
					if (value >= 99) {
						value = 0;
					}
    				final int finalValue = value;
					// Swing components are updated on the event thread, never on the timer thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (progress != null) {
								progress.setValue(finalValue);
							}
						}
					});
				} else {
					timer.cancel();
					timer.purge();
					try { 
						// Closing under the lock keeps dialogVisible and dialog consistent for any
						// thread that times out at the same moment.
						synchronized (lock) {
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									closeDialog();
								}
							});
						}	
					} catch (InterruptedException e) {
					} catch (InvocationTargetException e) {
					}
				}
			}
		}, 200, 500);
    }
    
    /**
     * This does nothing if the dialog is already closed. Clearing progress makes later timer ticks
     * skip the bar.
     */
    private static void closeDialog() {
    	if (dialogVisible) {
    		dialogVisible = false;
    		dialog.setVisible(false);
    		dialog.dispose();
    		dialog = null;
    		progress = null;
    	}
    }
    
    /**
     * shutdownNow interrupts the workers; the next asynchronous load builds a fresh pool.
     */
    public static void shutdownLoader() {
    	if (BasicEnvironment.APPLET) {
    		if (service != null) {
	        	service.shutdownNow();
	        	service = null;
	        }
    	}
    }

    /**
     * Always returns null.
     */
    @Deprecated
    public Object getSomething(Object mg) {
    	return null;
    }


    private static String getName(String expr) {
        // This splits on whitespace and throws NoSuchElementException for a blank expression.
        return new StringTokenizer(expr).nextToken();
    }

    /**
     * This returns null rather than an empty array when only the name is present.
     */
    private static String[] getArgs(String expr) {
        StringTokenizer st = new StringTokenizer(expr);
        int nArgs = st.countTokens() - 1;
        if (nArgs > 0) {
            st.nextToken();
            String[] args = new String[nArgs];
            for (int i = 0; i < nArgs; ++i)
                args[i] = st.nextToken();
            return args;
        } else
            return null;
    }

    /**
     * Every parameter is String, so the module needs a constructor with exactly that many String
     * parameters.
     */
    private static Class<?>[] getArgClasses(String[] args) {
        if (args != null) {
            Class<?>[] classes = new Class[args.length];
            for (int i = 0; i < args.length; ++i)
                classes[i] = String.class;
            return classes;
        } else
            return null;
    }
    
    // Number of dynamic module loads in progress
    private static int moduleLoadingCounter = 0;
    
    public static final Object moduleLoadingCounterLock = new Object();
    /**
     * True while any loadClass call is between its start and stop.
     */
    public static boolean isModuleLoadingInProgress() {
    	return moduleLoadingCounter > 0;
    }
    private static void moduleLoadingStart() {
    	synchronized(moduleLoadingCounterLock) {
    		moduleLoadingCounter++;
    	}
    }
    private static void moduleLoadingStop() {
    	synchronized(moduleLoadingCounterLock) {
    		moduleLoadingCounter--;
    	}
    }
}
