/*
 * Holds an ordered list of properties, which may themselves be lists or other collection props and
 * may include null entries. Items are read and written by index. Both replace and the copy
 * constructor walk nested collection items recursively, and the copy constructor passes the same
 * clonedSet down so that shared items stay shared. Serialization writes the item count followed by
 * each item as an object, and readObject rebuilds the list in that order.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * {@code MProp}erty class to store an ordered List of {@code MProp}s
 * MListProps are to hold items of any {@code MProp} type, including
 * MListProps.
 * 
 */
public class MListProp extends MCollectionProp {

    private static final long serialVersionUID = 5360371881677476960L;

	private transient ArrayList<MProp>	propList;


	public MListProp() {
		super();
		propList = new ArrayList<MProp>();
	}
    
    
    /**
     * Copy constructor to implement deep clone of MListPropS (used by
     * cloneCollectionProp()).
     */
    protected MListProp(MListProp prop, Set clonedSet) {
        int n = prop.propList.size();
        propList = new ArrayList<MProp>();
        for (int i = 0; i < n; i++) {
            MProp pv = prop.propList.get(i);
            // Null items and items already in clonedSet are added as the very same reference.
            // Every other item is cloned, and collections go through cloneCollectionProp so that
            // their own items follow the same rule.
            if (pv != null && (clonedSet == null || !clonedSet.contains(pv))) {
                if (pv instanceof MCollectionProp) {
                    pv = ((MCollectionProp) pv).cloneCollectionProp(clonedSet);
                } else {
                    pv = pv.cloneProp();
                }
            }
            propList.add(pv);
        }
    }


    /**
     * @return the number of item in the List, do not counts the size of the
     *         items
     */
	public int getPropArraySize() {
		return propList.size();
	}

	/**
	 * @deprecated not to implement
	 */
	public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil"))
				.convertToString(this, type, mode);
	}


	/**
	 * @return a reference to the list itself is returned
	 */
	public Object getPropValue() {
	    // Callers that modify the returned list change this property directly.
	    return propList;
	}

	public final List<MProp>	getList() {
		return propList;
	}


	public final int size() {
		return propList.size();
	}


	public final MProp get(int index) {
		return propList.get(index);
	}


	public final void set(int index, MProp prop) {
		propList.set(index, prop);
	}


	public final void remove(int index) {
		propList.remove(index);
	}


	public final void add(MProp prop) {
		propList.add(prop);
	}

	
	/**
	 * @return ordered enumeration of internal collection of {@code MProp}s
	 */
	public Iterator<MProp> unorderedIterator() {
	    return propList.iterator();
	}


	public void replace(MProp oldProp, MProp newProp) {
	    for (int i = 0; i < size(); i++) {
			MProp val = get(i);
			// Matches by identity, not equals, so an equal but distinct item is left alone; a
			// replaced item is not searched any further.
			if (val == oldProp) {
				if (newProp != null) {
					propList.set(i, newProp);
				} else {
					propList.remove(i);
					// Stepping back re-checks the item that shifted into slot i: in [a, x, x, b]
					// with x removed, i goes from 1 to 0 and the loop increment revisits slot 1,
					// catching the second x.
					i--;
				}
			} else {
				if (val instanceof MCollectionProp) {
					((MCollectionProp) val).replace(oldProp, newProp);
				}
			}
	    }
	}


	public String getPropType() {
	    return "MListProp";
	}

    public MCollectionProp cloneCollectionProp(Set clonedSet) {
        return new MListProp(this, clonedSet);
    }


	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		int size = in.readInt();
		// Presized with the count that writeObject writes first; that count tells the loop how
		// many objects follow.
		ArrayList<MProp> l = new ArrayList<MProp>(size);
		for (int i = 0; i < size; i++) {
			l.add((MProp) in.readObject());
		}
		propList = l;
	}


	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		ArrayList<MProp> l = propList;
		out.writeInt(l.size());
		for (int i = 0; i < l.size(); i++) {
			out.writeObject(l.get(i));
		}
	}

	
	public boolean equals(Object other) {
		if (other instanceof MListProp) {
			MListProp otherListProp = (MListProp) other;
			// Compares item by item through ArrayList.equals, so order matters and [a, b] differs
			// from [b, a].
			if ((propList.equals(otherListProp.propList))) {
				return true;
			}
		}
		return false;
	}


	public int hashCode() {
		// Equal lists have equal sizes, so size alone stays consistent with equals.
		return propList.size();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < propList.size(); ++i) {
			MProp prop = propList.get(i);
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append("[");
			// Null entries print as empty brackets, for example "[1], [], [2]".
			if (prop != null) {
				buffer.append(prop.toString());
			}
			buffer.append("]");
		}
		return buffer.toString();
	}

}
