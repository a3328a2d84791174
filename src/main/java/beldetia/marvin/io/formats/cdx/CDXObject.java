package beldetia.marvin.io.formats.cdx;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the object tree that {@link CDXParser} builds from a CDX file: an object tag as its
 * type, the object id, the properties read under descriptive names, and links to its parent, its
 * first child and its siblings.
 */
public class CDXObject {

    /**
     * Object tag of the node; 0 until set.
     */
    private int type;
    /**
     * Object id read from the file.
     */
    private int id;
    /**
     * Properties by name.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private CDXObject parent;
    private CDXObject firstChild;
    private CDXObject next;
    private CDXObject prev;

    public CDXObject() {
    }

    /**
     * Creates a node of the given type.
     * @param type object tag
     */
    public CDXObject(int type) {
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int Type() {
        return type;
    }

    public void setID(int id) {
        this.id = id;
    }

    /**
     * Sets the id; the same as {@link #setID(int)}.
     */
    public void ID(int id) {
        this.id = id;
    }

    /**
     * Returns the id as a decimal string, the form in which ids are used as keys.
     */
    public String ID() {
        return Integer.toString(id);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /**
     * @return the property, or null when it is not set
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public boolean hasProp(String name) {
        return properties.containsKey(name);
    }

    public void setParent(CDXObject parent) {
        this.parent = parent;
    }

    public void setFirstChild(CDXObject child) {
        this.firstChild = child;
    }

    public CDXObject firstChild() {
        return firstChild;
    }

    public boolean hasChild() {
        return firstChild != null;
    }

    public void setNext(CDXObject next) {
        this.next = next;
    }

    public CDXObject Next() {
        return next;
    }

    public void setPrev(CDXObject prev) {
        this.prev = prev;
    }

    @Override
    public String toString() {
        return "CDXObject " + Integer.toHexString(type) + " id=" + id + " " + properties;
    }
}
