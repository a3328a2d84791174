package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;
import beldetia.marvin.io.formats.skc.skcimport.SkcParserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This {@code SkcTreeNode} class represents a node of the
 * SKC file elements tree. It keeps references to its' parent node and
 * to its children. The node has an arbitrary number of attributes,
 * which hold the actual data, e.g. coordinates, labels, etc.
 *
 */
public class SkcTreeNode {

    /**
     * Parent node.
     */
    private transient SkcTreeNode parent;
    /**
     * Child nodes.
     */
    private final transient List<SkcTreeNode> children = new ArrayList<SkcTreeNode>(1);
    /**
     * Container for CXN properties
     */
    private final transient Map<Object, Object> cxnProperties = new HashMap<Object, Object>();
    /**
     * Type of the element.
     */
    private int type;

    /**
     * Mapping between the tag of the property and
     * the value of the property as an array of bytes
     */
    private final transient Map<Integer, byte[]> properties = new HashMap<Integer, byte[]>();


    public SkcTreeNode() {
        // empty constructor
    }

    /**
     * Creates a SkcTreeNode instance with set type.
     * @param type Type of the node
     */
    public SkcTreeNode(int type) {
        this.type = type;
    }

    //******  Getters & Setters ***************************************//

    /**
     * Sets type of node.
     * @param type Type of node
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the node type.
     * @return Type of node
     */
    public int getType() {
        return type;
    }

    /**
     * Adds new propertye to node.
     * @param type Type of property
     * @param value Array of bytes, which represents the value of the property
     */
    public void addProperty(final int type, final byte[] value) {
        // A later property with the same type replaces the earlier one. The array is stored as
        // given, not copied.
        properties.put(type, value);
    }

    /**
     * Sets new child node to node. The parent node is also set to the
     * child node.
     * @param n Child node
     */
    public void addChild(final SkcTreeNode n) {
        // The child is appended even if it already has a parent. Only its parent reference moves,
        // and the old parent's list still holds it.
        children.add(n);
        n.parent = this;
    }

    /**
     * Returns the parent node to this node.
     * @return Parent node to this node, if exists, otherwise {@code null}
     */
    public SkcTreeNode getParent() {
        return parent;
    }

    /**
     * Checks if node has children.
     * @return True if node has child, otherwise false
     */
    public boolean hasChild() {
        return !children.isEmpty();
    }

     /**
     * Returns the number of attached child node to this node.
     * @return Number of attached child node to this node
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns a child node by index.
     * @param index Child index
     * @return Child {@code SkcTreeNode} node
     */
    public SkcTreeNode getChild(final int index) {
        return children.get(index);
    }

    /**
     * Returns all defined child nodes.
     * @return List of child nodes
     */
    public List<SkcTreeNode> getChildren() {
        // Returns the internal list, so nodes added through it do not get their parent set.
        return children;
    }

    /**
     * Returns all the defined child nodes with a certain type.
     * @param type Type of child nodes
     * @return List of child nodes with the defined type
     */
    public List<SkcTreeNode> getChildrenWithType(final int type) {
        // Returns a new list that keeps the children's order and is empty when none match.
        final List<SkcTreeNode> result = new ArrayList<SkcTreeNode>(children.size());
        for (final SkcTreeNode node : children) {
            if (node.getType() == type) {
                result.add(node);
            }
        }
        return result;
    }


    /**
     * Returns the number of properties of node.
     * @return Number of properties
     */
    public int getPropertyCount() {
        return properties.size();
    }

    /**
     * Returns the value of a property specified by its type.
     * @param type Type of property
     * @return Array of bytes of the property value
     */
    public byte[] getProperty(final int type) {
        // Returns the stored array itself, or null for an absent type. hasProperty tells an absent
        // type apart from a stored null.
        return properties.get(type);
    }

    /**
     * Checks if node has a property of certain type.
     * @param type Type of property
     * @return {@code true}, if has a property with the given type, otherwise {@code false}.
     */
    public boolean hasProperty(int type) {
        return properties.containsKey(type);
    }

    @Override
    public String toString() {
        // Prints this node and its properties only, with the index reported by SkcParserUtil.
        return print(0, SkcParserUtil.getNodeIndex(this), false); // Print only one level by default
    }

    public String print() {
        // The root is printed with index 0, and children are indexed by their position in the
        // parent's list.
        return print(0, 0, true); // Print the whole subtree
    }

    /**
     * Prints the node and its properties as a string.
     * @param depth Depth of tree structure
     * @param index Index of node in SKC object tree
     * @param recursive If {@code true} then prints the node recursively
     * @return A tree of nodes starting from this as a string
     */
    public String print(final int depth, final int index, final boolean recursive) {
        final StringBuilder buffer = new StringBuilder();
        for (int t = 0; t < depth; t++) {
            buffer.append("\t");
        }
        buffer.append("Object type: ").append(Constants.getTypeName(type))
                .append(" index: ").append(index).append("\n");

        // Properties print in HashMap order, not in the order they were added.
        for (Map.Entry<Integer, byte[]> entry : properties.entrySet()) {
            for (int t = 0; t < depth + 1; t++) {
                buffer.append("\t");
            }
            buffer.append(Constants.getConstantName(type, entry.getKey()))
                    .append(" : ").append(Arrays.toString(entry.getValue())).append("\n");

        }

        if (recursive) {
            int i = 0;
            for (SkcTreeNode n : getChildren()) {
                buffer.append(n.print(depth + 1, i, true));
                i++;
            }
        }

        return buffer.toString();
    }

    public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator() {
        return properties.entrySet().iterator();
    }

    /**
     * Removes a property specified by its type.
     * @param type Type of property
     */
    public void removeProperty(final int type) {
        properties.remove(type);
    }

    /**
     * Set a property as key value pair. Key is an object, because property keywords set and name are defines inside
     * other classes
     * @param key
     * @param value
     */
    public void setCXNPoperty(Object key, Object value) {
        // CXN properties are kept apart from the byte properties and are never printed.
        cxnProperties.put(key, value);
    }

    public Object getCXNProperty(Object key) {
        return cxnProperties.get(key);
    }
}
