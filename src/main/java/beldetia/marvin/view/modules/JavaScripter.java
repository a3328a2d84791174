/*
 * Lets an applet call JavaScript through a separately loaded NetscapeJavaScripter module,
 * configured by values passed to modfunc by type: a callback, an error display, the applet, and
 * then script strings. The applet must arrive before any script so the helper module exists, and
 * the error display must arrive before the applet so a missing JSObject class can be reported.
 * With a callback set, each script runs on its own thread; otherwise it runs on the caller's
 * thread.
 */
package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

public class JavaScripter extends MarvinModule implements Runnable {

    /**
     * Set once at class load: the JSObject class if it could be loaded, or else null, with the
     * load failure kept in nsJSObjectFailed for the error message.
     */
    private static final Class nsJSObjectClass;
    private static final Throwable nsJSObjectFailed;

    static {
        Class nsJSObjectClassTmp = null;
        Throwable nsJSObjectFailedTmp = null;
        try {
            // Any Throwable is caught, not only ClassNotFoundException, so a linkage error also
            // leaves the class null instead of failing class initialisation.
            nsJSObjectClassTmp = Class.forName("netscape.javascript.JSObject");
        } catch (Throwable e) {
            nsJSObjectFailedTmp = e;
        }

        nsJSObjectClass = nsJSObjectClassTmp;
        nsJSObjectFailed = nsJSObjectFailedTmp;
    }

    private MarvinModule netscapeScripter = null;
    /**
     * The last script queued while a callback was set; run() replays it.
     */
    private String pendingScript = null;
    private CallbackIface callback = null;
    private ErrorDisplay errorDisplay;

    @Override
    public void run() {
        if (netscapeScripter != null) {
            netscapeScripter.modfunc(pendingScript);
        }
    }

    @Override
    public Object modfunc(Object data) {
        if (data instanceof CallbackIface) {
            //set from 'callback' data
            callback = (CallbackIface) data;
        } else if (data instanceof ErrorDisplay) {
            //set from 'ErrorDisplay' argument
            errorDisplay = (ErrorDisplay) data;
        } else if (data instanceof Applet) {
            //set from 'Applet' data
            if (netscapeScripter == null) {
                if (nsJSObjectClass == null) {
                    errorDisplay.error("Sorry, applets cannot call JavaScript functions in this\nweb browser.\n\nPlease try another. These are known to work:\n- Netscape Navigator 3 or later\n- MS Explorer 4 or later", nsJSObjectFailed);
                } else {
                    // Loaded once per instance; later Applet values are ignored once the helper
                    // exists.
                    netscapeScripter = (MarvinModule) MarvinModule.load("view.NetscapeJavaScripter",
                            null);
                    netscapeScripter.modfunc(data);
                }
            }
        } else if (data instanceof String) {
            //set from 'String' data, start scripting
            String s = (String) data;
            if (callback != null) {
                // The first three characters are dropped before evaluation; a string shorter than
                // three characters throws StringIndexOutOfBoundsException.
                final String script = s.substring(3);
                pendingScript = script;
                // Evaluated asynchronously on a new "evalThread", so modfunc returns null before
                // the script has run.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (netscapeScripter != null) {
                            netscapeScripter.modfunc(script);
                        }
                    }
                }, "evalThread").start();
            } else {
                // Without a callback the call is synchronous, and it needs the applet to have been
                // passed first.
                netscapeScripter.modfunc(s.substring(3));
            }
        }

        return null;
    }

}
