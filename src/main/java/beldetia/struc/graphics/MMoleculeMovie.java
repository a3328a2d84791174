package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Container of a sequence of molecules associated with an
 * animation sequence.
 */
public class MMoleculeMovie extends MObject {
    private static final long serialVersionUID = 6476041884742537582L;

    /**
     * The sequence of molecules that constitutes the animation form.
     */
    private transient Molecule[] molecules;
    /**
     * The index of the molecule currently displayed.
     */
    private transient int currentFrameIndex = 0;

    /**
     * Creates a new <code>MMoleculeMovie</code> instance.
     * @param molecules the molecule sequence in the animation.
     */
    public MMoleculeMovie(Molecule[] molecules) {
        super(null,null,null);
        // Only the array is copied; the Molecule objects are still shared with the caller. A null
        // or empty array gives one empty molecule, so there is always a frame 0.
        if (molecules != null && molecules.length!=0) {
            int molCount = molecules.length;
            this.molecules = new Molecule[molCount];
            System.arraycopy(molecules,0,this.molecules,0,molCount);
        } else {
            this.molecules = new Molecule[1];
            this.molecules[0] = new Molecule();
        }
    }

    /**
     * Clone constructor.
     * @param m the movie to clone
     */
    protected MMoleculeMovie(MMoleculeMovie m) {
        super(m);
        this.currentFrameIndex = m.currentFrameIndex;
        // Frames are deep-copied here and in clone, so a copy never shares molecules with its
        // source.
        int moleculeCount = m.molecules.length;
        this.molecules = new Molecule[moleculeCount];
        for (int i=0;i<moleculeCount;i++) {
            molecules[i] = m.molecules[i].clone();
        }
    }

    /**
     * Returns the number of molecules in this object.
     * @return the number of molecules.
     */
    public int getMoleculeCount() {
        return (molecules.length);
    }

    /**
     * Returns the individual molecule instances.
     */
    public Molecule getMolecule(int index) {
        return (molecules[index]);
    }

    /**
     * Returns the array of molecules stored.
     * @return array containing the molecules.
     */
    public Molecule[] getMolecules() {
        // The returned array is new, but its elements are the stored molecules themselves.
        Molecule[] m = new Molecule[molecules.length];
        System.arraycopy(molecules,0,m,0,m.length);
        return (m);
    }

    /**
     * The index of the molecule currently in display.
     * @return index of the molecule on display.
     */
    public int getCurrentFrameIndex() {
        return (currentFrameIndex);
    }

    /**
     * Sets the index of the molecule to display.
     * @param idx index of the molecule to display.
     */
    public void setCurrentFrameIndex(int idx) {
        // The index is not checked. An index outside 0..count-1 makes getCurrentMolecule, getPoint
        // and distanceFrom throw ArrayIndexOutOfBoundsException.
        currentFrameIndex = idx;
    }

    /**
     * Returns the instance of the molecule currently displayed.
     * @return the active molecule instance.
     */
    public Molecule getCurrentMolecule() {
        return (molecules[currentFrameIndex]);
    }

    /**
     * Duplicates the animation properties and all the molecule instances of this object.
     * @return the cloned animation object.
     */
    public MMoleculeMovie clone() {
        MMoleculeMovie clone = (MMoleculeMovie)super.clone();
        clone.currentFrameIndex = this.currentFrameIndex;
        clone.molecules = new Molecule[this.molecules.length];
        for (int i=0;i<clone.molecules.length;i++) {
            clone.molecules[i] = this.molecules[i].cloneMolecule();
        }
        return (clone);
    }

    /**
     * True only for a single empty frame, which is what the constructor creates from null or empty
     * input.
     */
    public boolean isEmpty() {
        return (molecules.length==1 && molecules[0].isEmpty());
    }

    public int getPointCount() { // only in one frame
        return getCurrentMolecule().getAtomCount();
    }

    public MPoint getPoint(int i) {
        Molecule mol = getCurrentMolecule();
        return new MPoint(mol.getAtom(i).getLocation());
    }

    public boolean containsAtom(MolAtom atom) {
        for (int i=0;i<molecules.length;i++) {
            if (molecules[i].contains(atom)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Every frame is transformed, not only the one on display.
     */
    public void transform(CTransform3D transformer,int type,CTransform3D contVector) {
        for (int i=0;i<molecules.length;i++) {
            molecules[i].transform(transformer);
        }
    }

    /**
     * Adds into center without clearing it, so center must start at zero. The result is the
     * unweighted mean of the frame centers: centers (0,0,0) and (2,4,0) give (1,2,0). t is applied
     * after averaging.
     */
    public void calcCenter(DPoint3 center,CTransform3D t) {
        DPoint3 eltCenter = new DPoint3(0,0,0);
        int moleculeCount = molecules.length;
        for (int i=0;i<moleculeCount;i++) {
            molecules[i].calcCenter(eltCenter);
            center.x += eltCenter.x;
            center.y += eltCenter.y;
            center.z += eltCenter.z;
        }
        center.x /= (double)moleculeCount;
        center.y /= (double)moleculeCount;
        center.z /= (double)moleculeCount;
        if (t!=null) {
            t.transform(center);
        }
    }

    public double distanceFrom(double x,double y,CTransform3D t) {
        return (MChemicalStruct.distanceFrom(molecules[currentFrameIndex],x,y,t));
    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
        for (int i=0;i<molecules.length;i++) {
            MChemicalStruct.setSelected(molecules[i],selected);
        }
    }

    public boolean hasSelection() {
        for (int i=0;i<molecules.length;i++) {
            if (MChemicalStruct.hasSelection(molecules[i])) {
                return (true);
            }
        }
        return (false);
    }

    public void unselectContents() {
        for (int i=0;i<molecules.length;i++) {
            MChemicalStruct.setSelected(molecules[i],false);
        }
    }

    public void removeAtom(MolAtom atom) {
        for (int i=0;i<getMoleculeCount();i++) {
            getMolecule(i).removeAtom(atom);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        int revision = 0;

        out.writeByte(revision);
        // The frame count precedes the molecules, and readObject sizes its array from it.
        out.writeInt(molecules.length);
        for (int i = 0;i < molecules.length;++i) {
            out.writeObject(molecules[i]);
        }
    }

    /**
     * currentFrameIndex is not written, so a movie read back shows frame 0.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {

        int revision = in.readByte();

        switch (revision) {
        default:
            if (revision > 0) {
                throw new IOException("Cannot deserialize molecule animation "+
                                      "with future version ("+revision+")");
            }
            final int n = in.readInt();
            molecules = new Molecule[n];
            for (int i = 0;i < n;++i) {
                molecules[i] = (Molecule)in.readObject();
            }
            break;
        }
    }
}
