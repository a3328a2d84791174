/*
 * Implements MJSObject by forwarding each operation to one of two targets: a browser JSObject or
 * another MJSObject. Every method uses the browser object when it is non-null and falls back to
 * the delegate otherwise. The public constructors each set exactly one target and leave the other
 * null.
 */
package beldetia.marvin.applet.javascript;

import netscape.javascript.JSObject;

/**
 * A simple wrapper to allow testing without a real applet.
 *
 */
public class JavaScriptObjectComposit implements MJSObject {

    /**
     * Takes priority over the delegate in every method.
     */
    private final JSObject browserObject;
    private final MJSObject delegate;

    /**
     * Passing null to the JSObject constructor leaves both targets null, so every forwarded call
     * then throws NullPointerException.
     */
    private JavaScriptObjectComposit(JSObject browserObject, MJSObject delegate) {
        this.browserObject = browserObject;
        this.delegate = delegate;
    }

    public JavaScriptObjectComposit(JSObject javaScriptObject) {
        this(javaScriptObject, null);
    }

    public JavaScriptObjectComposit(MJSObject delegate) {
        this(null, delegate);
    }

    @Override
    public Object call(String methodName, Object... args) {
        if (browserObject != null) {
            return browserObject.call(methodName, args);
        } else {
            return delegate.call(methodName, args);
        }
    }

    @Override
    public Object eval(String methodName) {
        if (browserObject != null) {
            return browserObject.eval(methodName);
        } else {
            return delegate.eval(methodName);
        }
    }

    @Override
    public Object getMember(String section) {
        if (browserObject != null) {
            return browserObject.getMember(section);
        } else {
            return delegate.getMember(section);
        }
    }

    @Override
    public Object getSlot(int i) {
        if (browserObject != null) {
            // The slot index is passed through unchanged; this class does no range check.
            return browserObject.getSlot(i);
        } else {
            return delegate.getSlot(i);
        }
    }

    @Override
    public void removeMember(String string) {
        if (browserObject != null) {
            browserObject.removeMember(string);
        } else {
            delegate.removeMember(string);
        }
    }

    @Override
    public void setMember(String string, Object o) {
        if (browserObject != null) {
            browserObject.setMember(string, o);
        } else {
            delegate.setMember(string, o);
        }
    }

    @Override
    public void setSlot(int i, Object o) {
        if (browserObject != null) {
            browserObject.setSlot(i, o);
        } else {
            delegate.setSlot(i, o);
        }
    }
}
