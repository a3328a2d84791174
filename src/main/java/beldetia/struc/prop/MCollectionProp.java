package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Base for properties that hold references to other MProp objects.
 */
public abstract class MCollectionProp extends MProp {
    
    private static final long serialVersionUID = -7479938988131387052L;

    /**
     * Returns an unordered iterator for the referenced objects.
     *
     * @return an unordered iterator for the referenced objects
     * 
     */
    public abstract Iterator unorderedIterator();

    /**
     * Checks if <code>p</code> is referenced in this property either directly or indirectly.
     * (Reference is valid if <code>p</code> is contained in a function or a list for example).
     *
     * @param p the connectable object in question
     * @return true if <code>p</code> is referenced in this property
     */
    public final boolean contains(MProp p){
	// Matches by identity, not equals, and searches nested collections recursively.
	Iterator unorderedIter = unorderedIterator();
	while(unorderedIter.hasNext()) {
	    MProp pp = (MProp)unorderedIter.next();
	    if (pp == p){
		// contains directly
		return true;
	    }
	    if (pp instanceof MCollectionProp &&
		((MCollectionProp)pp).contains(p)) {
		// pp is a collection prop, check if it contains p
		return true;
	    }
	}

	return false;
    }

    /**
     * Replaces <code>oldp</code> reference with <code>newp</code>,
     * hence it does not handle indirect references.
     *
     * Simple change in the stored reference.
     *
     * @param oldp old MProp reference
     * @param newp new MProp reference
     */  

    public abstract void replace(MProp oldp, MProp newp);

    public String getPropXSDType(){
        return "ENTITY";
    }

    /**
     * Returns a clone of the property. 
     *
     * @return a clone of the property
     * 
     */
    public abstract MCollectionProp cloneCollectionProp(Set pm);

    /**
     * Both cloning paths pass a null set, so every cloneCollectionProp implementation must accept
     * null.
     */
    public final MProp cloneProp(){
        return cloneCollectionProp(null);
    }

    public final Object clone(){
	return cloneCollectionProp(null);
    }

    public boolean equals(Object o) {
        if (o instanceof MCollectionProp) {
            MCollectionProp p = (MCollectionProp)o;
            if (sameReferences(unorderedIterator(), p.unorderedIterator())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameReferences(Iterator a, Iterator b) {
        List rest = new ArrayList();
        while (b.hasNext()) {
            rest.add(b.next());
        }
        while (a.hasNext()) {
            Object x = a.next();
            int i = 0;
            while (i < rest.size() && rest.get(i) != x) {
                i++;
            }
            if (i == rest.size()) {
                return false;
            }
            rest.remove(i);
        }
        return rest.isEmpty();
    }
    
    public int hashCode(){
        // Relies on subclasses for getPropArraySize.
        return getPropArraySize();
    }
}
