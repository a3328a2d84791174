/*
 * Runs a JavaScript snippet in the browser page that hosts an applet and reports whether it ran.
 * evaluate gets an MJSObject from getEvaluatorObject. That method returns the static testing
 * instance when one was set through setTestingInstance. Otherwise it asks JSObject.getWindow for
 * the applet's window and wraps the result in a JavaScriptObjectComposit. A missing window or a
 * JSException gives false, while a null applet or a JSObject class without getWindow throws
 * instead.
 */
package beldetia.marvin.applet.javascript;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * A convenience wrapper to evaluate JavaScript snippets from Java code.
 *
 */
public final class JavaScriptEvaluator {

    private static MJSObject testingInstance;

    private JavaScriptEvaluator() {
    }

    /**
     * The applet is checked before the testing instance is consulted, so a non-null applet is
     * required even in tests.
     */
    public static boolean evaluate(Applet applet, String javaScriptSnippet) {
        if (applet == null) {
            throw new NullPointerException("JavaScript evaluation can not be done. "
                + "The given Applet is null, reference to the browser can not be gained.");
        }

        try {
            MJSObject javaScriptObject = getEvaluatorObject(applet);
            // Null when getWindow could not be reached, threw, or returned something other than a
            // JSObject.
            if (javaScriptObject == null) {
                return false;
            } else {
                javaScriptObject.eval(javaScriptSnippet);
                return true;
            }
        } catch (JSException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static MJSObject getEvaluatorObject(Applet applet) {
        // The testing instance is static and shared by every caller until setTestingInstance(null)
        // restores the browser lookup.
        if (testingInstance != null) {
            return testingInstance;
        } else {
            Object win = getBrowserJSObject(applet);
            if (win instanceof JSObject) {
                return new JavaScriptObjectComposit((JSObject) win);
            } else {
                return null;
            }
        }
    }

    /** Calls the public static JSObject.getWindow(Applet) in runtime via reflection. */
    private static Object getBrowserJSObject(Applet applet) {
        Object result = null;
        try {
            // Looking the method up at run time makes a JSObject class without getWindow show up
            // as NoSuchMethodException, which becomes the RuntimeException below.
            result = JSObject.class.getMethod("getWindow", Applet.class).invoke(null, applet);
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            // thrown by getWindow
            Throwable targetException = e.getTargetException();
            targetException.printStackTrace();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("The static JSObject.getWindow(Applet) method is "
                + "not available.\n"
                + "It is possible that the jfxrt.jar is before the plugin.jar in the Class"
                + "Path, and"
                + "therefore the JSObject in FX is loaded which does not contain this method."
                + ""
                + "Javascript code evaluation so communication from the Applet to JavaScript "
                + "will"
                + "not work until this issue is solved.\n"
                + "According to the documentations, in the browser context the ClassPath "
                + "contains the plugin.jar"
                + "prior to the jfxrt.jar.");
        }
        // Still null after any of the caught exceptions, which leads getEvaluatorObject to return
        // null and evaluate to return false.
        return result;
    }

    public static void setTestingInstance(MJSObject testingInstance) {
        JavaScriptEvaluator.testingInstance = testingInstance;
    }
}
