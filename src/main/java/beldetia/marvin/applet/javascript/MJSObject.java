package beldetia.marvin.applet.javascript;

/**
 * The calls the applets make on a JavaScript object of the page, as the browser's JSObject offers
 * them. A test or an applet host may stand in for the browser with its own implementation.
 */
public interface MJSObject {

    Object call(String methodName, Object... args);

    Object eval(String script);

    Object getMember(String name);

    Object getSlot(int index);

    void removeMember(String name);

    void setMember(String name, Object value);

    void setSlot(int index, Object value);
}
