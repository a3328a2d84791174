/*
 * Arranges strings into a tree whose nodes hold strings or child StringTree nodes. The array
 * constructor sorts the labels case-insensitively, ignoring a lowercase-letter-and-dash lead, and
 * appends them to the root. It then calls split, which groups the entries of an over-full node by
 * their next character and recurses into the new groups, and collapse, which inlines the smallest
 * subtrees again while the node stays within capacity. Items live in a growable array maintained
 * by insertAt, removeAt and append. split also sets each node's label to the common prefix of its
 * items.
 */
package beldetia.marvin.util.text;

import java.util.Hashtable;

public class StringTree {
    /**
     * Item-count threshold: split groups entries only when a node holds more than this, and
     * collapse stops before exceeding it. Both constructors replace the default.
     */
    private int capacity = 16;
    private String label;
    private int size;
    /**
     * Only slots below size are meaningful; each one is a String or a child StringTree.
     */
    private Object[] items;

    /**
     * capacity0 is both the split threshold and the initial array length.
     */
    public StringTree(String label, int capacity0) {
        this.label = label;
        this.capacity = capacity0;
        size = 0;
        items = new Object[capacity0];
    }

    public StringTree(String[] labels, int capacity0) {
        this("", capacity0);

        // sort labels
        boolean[] used = new boolean[labels.length];
        // Selection sort: each pass appends the unused label with the smallest derived key and
        // marks it used.
        for (int i = 0; i < labels.length; ++i) {
            String key, newKey, min = null;
            int minIndex = -1, cut;
            for (int j = 0; j < labels.length; ++j) {
                if (!used[j]) {
                    key = newKey = labels[j];

                    newKey = removePrefix(key);
                    cut = key.length() - newKey.length();
                    newKey = newKey.toLowerCase();
                    if (cut != 0) {
                        // Example: "x-Yz" gets key "yz%%%%x-", so it sorts directly after a plain
                        // "Yz" (key "yz"), because a string sorts after its own prefix.
                        newKey = newKey.concat("%%%%").concat(key.substring(0, cut));
                    }
                    // The strict comparison keeps the earlier label when keys are equal, so
                    // duplicates are both appended in input order.
                    if (min == null || min.compareTo(newKey) > 0) {
                        min = newKey;
                        minIndex = j;
                        key = labels[j];
                    }
                }
            }
            append(labels[minIndex]);
            used[minIndex] = true;
        }

        // split runs first because collapse only inlines the subtrees that split created.
        split();
        collapse();
    }

    /**
     * Returns the label of the tree node.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the number of the subtrees.
     */
    public int length() {
        return size;
    }

    /**
     * Returns a subtree or a string.
     */
    public Object get(int i) {
        return items[i];
    }

    /**
     * Splits large subtrees.
     */
    private void split() {
        if (length() > capacity) {
            String key, prefix;
            StringTree sub;
            Hashtable table = new Hashtable();
            // Walks backward so that inserting each key at index 0 of its group keeps the sorted
            // order, and removals or insertions at i leave the unvisited lower indices unchanged.
            // Those lower items are still Strings, because subtrees are only created in this pass.
            for (int i = length() - 1; i >= 0; --i) {
                key = (String) get(i);

                prefix = removePrefix(key);
                // Keys too short to extend the label by one character stay as direct strings.
                // Example: under label "" the keys "yz" and "Ya" both go to subtree "Y"; under
                // label "Y" they would split into "YZ" and "YA".
                if (prefix.length() >= label.length() + 1) {
                    removeAt(i);

                    prefix = prefix.substring(0, label.length() + 1).toUpperCase();
                    sub = (StringTree) table.get(prefix);
                    if (sub == null) {
                        table.put(
                                prefix,
                                sub = new StringTree(prefix, capacity));
                        insertAt(sub, i);
                    }
                    sub.insertAt(key, 0);
                }
            }

            // Each new group is split recursively, and a group holding a single item is replaced
            // by that item through expand.
            for (int i = 0; i < length(); ++i) {
                Object o = get(i);
                if (o instanceof StringTree) {
                    sub = (StringTree) o;
                    if (sub.length() > 1) {
                        sub.split();
                        sub.collapse();
                    }
                    if (sub.length() == 1) {
                        expand(i);
                    }
                }
            }
        }
        label = commonPrefix();
    }

    /**
     * Collapses the small subtrees.
     */
    private void collapse() {
        int min, cnt;
        // Repeats until no direct subtree is left (minSubtreeSize gives Integer.MAX_VALUE) or the
        // capacity test breaks out.
        while ((min = minSubtreeSize()) != Integer.MAX_VALUE) {
            cnt = 0;
            for (int i = 0; i < length(); ++i) {
                Object o = get(i);
                if (o instanceof StringTree) {
                    cnt += ((StringTree) o).length() == min ? 1 : 0;
                }
            }
            // Inlining every subtree of the minimal size adds min-1 items per subtree. Example:
            // length 10 with two subtrees of 3 gives 10 + 2*2 = 14, which is allowed with capacity
            // 16.
            if (length() + (min - 1) * cnt > capacity) {
                break;
            }
            // Backward, so that an expand at i does not shift the unvisited lower indices; larger
            // subtrees are collapsed inside instead.
            for (int i = length() - 1; i >= 0; --i) {
                Object o = get(i);
                if (o instanceof StringTree) {
                    StringTree sub = (StringTree) o;
                    if (sub.length() == min) {
                        expand(i);
                    } else {
                        sub.collapse();
                    }
                }
            }
        }
    }

    /**
     * Expands a subtree.
     */
    private void expand(int i) {
        Object o = get(i);

        if (o instanceof StringTree) {
            StringTree sub = (StringTree) o;
            removeAt(i);
            // Inserting the children from last to first at the same index keeps their order.
            for (int j = sub.length() - 1; j >= 0; --j) {
                insertAt(sub.get(j), i);
            }
        }
        // If the node is left with one item, index 0 is expanded again, so a lone subtree
        // remaining there is inlined too.
        if (length() == 1) {
            expand(0);
        }
    }

    /**
     * Returns the longest common prefix.
     */
    private String commonPrefix() {
        String prefix = null, label;
        for (int i = 0; i < length(); ++i) {
            Object o = get(i);
            label = (o instanceof StringTree)
                    ? ((StringTree) o).label : removePrefix((String) o);
            if (prefix == null) {
                prefix = label;
            }
            // Case-insensitive: the prefix keeps the first item's casing and drops trailing
            // characters until it matches. Example: "Alpha" then "alps" gives "Alp". An empty node
            // gives "".
            while (!label.toLowerCase().startsWith(prefix.toLowerCase())) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
        }
        return prefix == null ? "" : prefix;
    }

    /**
     * Drops the first two characters only when the string is longer than two, its second character
     * is '-', its third is an ASCII uppercase letter and its first an ASCII lowercase letter. So
     * "x-Yz" becomes "Yz", while "x-yz", "X-Yz" and "x-" are returned unchanged.
     */
    public static String removePrefix(String s) {
        char ch;
        if (s.length() > 2 && s.charAt(1) == '-') {
            ch = s.charAt(2);
            if (ch >= 'A' && ch <= 'Z') {
                ch = s.charAt(0);
                if (ch >= 'a' && ch <= 'z') {
                    return s.substring(2);
                }
            }
        }
        return s;
    }

    /**
     * Returns the minimal subtree size.
     */
    private int minSubtreeSize() {
        // Counts direct children only.
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < length(); ++i) {
            Object o = get(i);
            if (o instanceof StringTree) {
                StringTree sub = (StringTree) o;
                if (sub.length() < min) {
                    min = sub.length();
                }
            }
        }
        return min;
    }

    //--------------------------------------------------------------

    /**
     * Removes the item at the given position.
     */
    private void removeAt(int i) {
        // Shifts the tail left over slot i; the former last slot now lies beyond size.
        System.arraycopy(items, i + 1, items, i, size - i - 1);
        --size;
    }

    /**
     * Adds an item to the given position.
     */
    private void insertAt(Object o, int i) {
        // Requires 0 <= i <= size. A full array doubles, and the items are copied around the gap
        // at i in the same step; otherwise the tail shifts right by one.
        Object[] a = items;
        if (size == a.length) {
            a = new Object[2 * a.length];
            System.arraycopy(items, 0, a, 0, i);
            System.arraycopy(items, i, a, i + 1, size - i);
            items = a;
        } else {
            System.arraycopy(a, i, a, i + 1, size - i);
        }
        a[i] = o;
        ++size;
    }

    /**
     * Appends an item.
     */
    private void append(Object o) {
        Object[] a = items;
        if (size == a.length) {
            a = new Object[2 * a.length];
            System.arraycopy(items, 0, a, 0, size);
            items = a;
        }
        a[size] = o;
        ++size;
    }
}
