package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * This class represents an assigner in the document object model.
 */
public class MAssigner extends MPolyline {
    
    /**
     * Defaults to 0 and is carried over by the copy constructor and clone.
     */
    private int order = 0;
    
    /**
     * This constructor creates an assigner instance.
     * @param beg a starting point of type {@link MPoint}.
     * @param end an end point of type {@link MPoint}.
     */
    public MAssigner(MPoint beg, MPoint end) {
        // Both public constructors set the same arrow head sizes; keep them in sync.
        super(beg,end);
        this.setArrowWidth(1,0.3);
        this.setArrowLength(1,0.5);
    }

    /**
     * This constructor creates an assigner instance.
     */
    public MAssigner() {
        this.setArrowWidth(1,0.3);
        this.setArrowLength(1,0.5);
    }

    /**
     * Protected constructor. Only for internal use.
     */
    protected MAssigner(MAssigner asrc) {
        super(asrc);
        this.order = asrc.order;        
    }

    /**
     * Clones this assigner.
     */
    @Override
	public MAssigner clone() {
        MAssigner a = (MAssigner)super.clone();
        a.order = this.order;        
        return a;
    }
    
    /**
     * This method sets the numeric order code of this assigner.
     * @param order numeric order code.
     */
    public void setOrder(int order) {
        this.order = order;        
    }

    /**
     * This method returns the numeric order code of this assigner.
     * @return numeric order code.
     */
    public int getOrder() {
        return order;
    }

    /**
     * This method returns all the atoms assigned by this assigner.
     * @return the array of atoms.
     */
    public MolAtom[] getAssignedAtoms() {
		// Only MAtomSetPoint points contribute. Atoms keep point order, and an atom shared by two
		// points appears twice. With no such points the array is empty.
		ArrayList<MolAtom> atomVec = new ArrayList<MolAtom>();
		for (int i=0;i<getPointCount();i++) {
			MPoint pp = getPoint(i);
			if (pp instanceof MAtomSetPoint) {
				MolAtom[] alist = ((MAtomSetPoint)pp).getAtoms();
				for (int j=0;j<alist.length;j++) {
					atomVec.add(alist[j]); 
				}
			}
		}
		MolAtom[] atoms = new MolAtom[atomVec.size()];
		atomVec.toArray(atoms);
		return atoms;
	}

    /**
     * Copies the properties between this assigner and <code>source</code>;
     * the order of this assigner is written to <code>source</code>.
     * @param source source <code>MAssigner</code> object
     */
    public void copyProperties(MAssigner source) {
        super.copyProperties(source);
        source.order = order;
    }


}
