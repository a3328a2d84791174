package beldetia.marvin.view.modules;

import beldetia.marvin.applet.javascript.JavaScriptEvaluator;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;

/**
 * Runs scripts in the page of an applet through {@link JavaScriptEvaluator}. {@link JavaScripter}
 * loads it by name, passes it the applet first, then each script.
 */
public class NetscapeJavaScripter extends MarvinModule {

    private static final long serialVersionUID = 4426811508036214177L;

    private transient Applet applet = null;

    /**
     * An Applet sets the page the scripts run in; a String is run there and gives whether it
     * could be run. A script that comes before the applet is not run.
     */
    @Override
    public Object modfunc(Object data) {
        if (data instanceof Applet) {
            applet = (Applet) data;
        } else if (data instanceof String && applet != null) {
            return Boolean.valueOf(JavaScriptEvaluator.evaluate(applet, (String) data));
        }
        return null;
    }
}
