package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is a subclass of {@link MPoint},
 * representing a point object connected to
 * a set of atoms. This point is calculated as the
 * geometrical center (center of gravity) of the connected
 * atoms.
 */
public class MAtomSetPoint extends MPoint {
    
    private static final long serialVersionUID = 5932389976054063500L;

    /**
     * Helper class: an atom which can have more than one face, e.g. when it
     * belongs to a superatom S-group.
     */
    static class MultiFaceAtom implements Externalizable {
        private static final long serialVersionUID = 386032604029320936L;
        /**
         * The faces of the atom: the atom itself first and, for an atom of a
         * superatom S-group, the attach atom or the super atom of the S-group.
         */
        private transient List<MolAtom> faces;
        
        public MultiFaceAtom() {
            faces = new ArrayList<MolAtom>(2);
        }
        
        public MultiFaceAtom(MolAtom atom) {
            SuperatomSgroup sgroup = getSgroupOf(atom);
            if (sgroup != null) {
                initSgroupAtom(atom, sgroup);
            } else {
                faces = new ArrayList<MolAtom>(1);
                faces.add(atom);
            }
        }
        
        public MultiFaceAtom(List<MolAtom> atoms) {
            faces = new ArrayList<MolAtom>(atoms.size());
            faces.addAll(atoms);
        }

        /**
         * The first face with a parent molecule wins. Failing that, the S-group atom of a
         * contracted group is appended to faces, so later calls find it in the loop. With neither,
         * this throws.
         */
        public MolAtom getVisible() {
            for (MolAtom atom : faces) {
                if (atom.getParent() != null) {
                    return atom;
                }
            }
            
            MolAtom atom;
            if ((atom = checkIfAnyFaceIsInAContractedSGroup()) != null) {
                faces.add(atom);
                return atom;
            }
            
            throw new RuntimeException("MultiFaceAtom does not have any visible face");
        }

        private MolAtom checkIfAnyFaceIsInAContractedSGroup() {
            // Scans every atom of the parent molecule, so the cost grows with molecule size.
            for (MolAtom face : faces) {
                if (face.getAttachParentSgroup() != null) {
                    Molecule mol = face.getAttachParentSgroup().getParentMolecule();
                    for (int i = 0; i < mol.getAtomCount(); i++) {
                        if (mol.getAtom(i) instanceof SgroupAtom) {
                            if (((SgroupAtom) mol.getAtom(i)).getSgroup() == face.getAttachParentSgroup()) {
                                return mol.getAtom(i);
                            }
                        }
                    }
                }
            }
            return null;
        }
        
        public boolean contains(MolAtom atom) {
            for (MolAtom a : faces) {
                if (a == atom) {
                    return true;
                }
            }
            return false;
        }
        
        public void replace(MolAtom oldAtom, MolAtom newAtom) {
            int i;
            
            // Only the first occurrence of oldAtom is replaced. The paired face of an S-group atom
            // follows it: it is swapped for the new group's pair, removed when newAtom is a plain
            // atom, or added when a plain atom becomes an S-group atom.
            if ((i = faces.indexOf(oldAtom)) >= 0) {
                faces.set(i, newAtom);
                if (oldAtom instanceof SgroupAtom) {
                    MolAtom pair = findAttachAtom(((SgroupAtom) oldAtom).getSgroup());
                    if (newAtom instanceof SgroupAtom) {
                        replace(pair, findAttachAtom(((SgroupAtom) newAtom).getSgroup()));
                    } else {
                        faces.remove(pair);
                    }
                } else {
                    if (newAtom instanceof SgroupAtom) {
                        faces.add(findAttachAtom(((SgroupAtom) newAtom).getSgroup()));
                    }
                }
            }
        }

        /**
         * Order-insensitive: the sizes must match and each face here must be found in other by
         * reference. MolAtom.equals is not used.
         */
        public boolean equals(MultiFaceAtom other) {
            if (faces.size() != other.faces.size()) {
                return false;
            } else {
                for (MolAtom thisAtom : faces) {
                    boolean b = false;
                    for (MolAtom otherAtom : other.faces) {
                        if (otherAtom == thisAtom) {
                            b = true;
                            break;
                        }
                    }
                    if (!b) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Constant hash code, consistent with equals.
         */
        @Override
        public int hashCode() {
            // All instances share one hash bucket, so hashed lookups compare against each entry
            // with equals.
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj != null && obj instanceof MultiFaceAtom && equals((MultiFaceAtom)obj);
        }
        
        private void initSgroupAtom(MolAtom atom, SuperatomSgroup sgroup) {
            faces = new ArrayList<MolAtom>(2);
            faces.add(atom);
            faces.add(findAttachAtom(sgroup));
        }

        private MolAtom findAttachAtom(SuperatomSgroup sgroup) {
            MolAtom result = null;
            // A contracted group yields its attach atom, or its first atom when there is none; an
            // expanded group yields the super atom.
            if (sgroup.isContracted()) {
                result = sgroup.findAttachAtom();
                
                if (result == null) {
                    result = sgroup.getAtom(0);
                }
            } else {
                result = sgroup.getSuperAtom();
            }
            return result;
        }

        private static SuperatomSgroup getSgroupOf(MolAtom atom) {
            SuperatomSgroup result = null;
            
            MoleculeGraph mol = atom.getParent();
            if (mol instanceof Molecule) {
                Sgroup group = ((Molecule) mol).findSgroupOf(atom);
                if (group instanceof SuperatomSgroup) {
                    result = (SuperatomSgroup) group;
                }
            }
            
            return result;
        }
        
        
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Format: version byte 0, the face count as one signed byte, then each face. The count
            // round-trips only up to 127.
            out.writeByte(0);
            out.writeByte((byte) faces.size());
            for (MolAtom atom : faces) {
                out.writeObject(atom);
            }
            
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            byte sv = in.readByte();
            // Rejects any version above 0, the only one written.
            if (sv > 0) {
                throw new IOException("Cannot deserialize MultiFacePoint object with future version (" + sv + ")"); 
            }
            
            byte size = in.readByte();
            faces = new ArrayList<MolAtom>(size);
            
            for (int i = 0; i < size; ++i) {
                faces.add((MolAtom) in.readObject());
            }
        }

        /**
         * Tells whether MultiFaceAtom has any face that is visible, i.e. a face
         * that has a parent molecule and belongs to a document.
         * 
         * @return <code>true</code> if there is a visible face
         */
        public boolean hasVisible() {
            for (MolAtom face : faces) {
                // Stricter than getVisible: the face must also be in a document, and contracted
                // S-group atoms are not searched.
                if (face != null && face.getParent() != null && MDocumentUtil.getDocumentOfAtom(face) != null) {
                    return true;
                }
            }
            
            return false;
        }

        /**
         * Adds the super atom of the S-group as another face of this MultiFaceAtom.
         * @param sgrp the superatom S-group
         */
        public void connectToSgroup(SuperatomSgroup sgrp) {
            // Appended after the existing faces, so getVisible still prefers those when they have
            // a parent.
            faces.add(sgrp.getSuperAtom());
        }
    }
    
    /**
     * The atoms this point belongs to.
     */
    private transient MultiFaceAtom[] atoms;
    
    /**
     * Weight factor for each atom. Without weights the point is the plain
     * geometrical center of the atoms. With weights it is calculated as:
     * <br>
     * x = sum(weights[i]*x_i) / sum(weights[i]) <br>
     * y = sum(weights[i]*y_i) / sum(weights[i]) <br>
     * z = sum(weights[i]*z_i) / sum(weights[i]) <br>
     * i: atom index (0..atoms.length) <br>
     * x_i: x coordinate of atoms[i] <br>     
     * weight[i] is taken as 0 when i >= weights.length.
     */
    private transient double[] weights = null;
    
    /**
     * The sum of the weights.
     */
    private transient double sumWeights = 0;
    
    /**
     * Creates an empty point object.
     */
    public MAtomSetPoint() {
        super(0,0,0);
        // With zero atoms the unweighted location stays at the origin.
        atoms = new MultiFaceAtom[0];
    }
    
    /**
     * Creates a point object connected to given set of atoms.
     * @param atms atoms this point is connected to.
     */     
    public MAtomSetPoint(MolAtom[] atms) {
        super(0,0,0);
        setAtoms(atms);     
    }
    
    /**
     * Copy constructor of point object.
     * @param newpoint the original object to be copied.
     */      
    public MAtomSetPoint(MAtomSetPoint newpoint) {
        super(newpoint);
        // Each entry is rebuilt from a copied faces list, so copies never share a list. setWeights
        // copies the weights and recomputes their sum.
        atoms = new MultiFaceAtom[newpoint.atoms.length];
        for (int i=0;i<atoms.length;i++) {
            atoms[i] = new MultiFaceAtom(newpoint.atoms[i].faces);
        }        
        this.setWeights(newpoint.weights);
    }

    /**
     * Tests this point object against another.
     * @return <code>true</code> if x,y,z coordinates and all
     * atoms this point is connected to are equals of the passed object,
     * <code>false</code> otherwise.
     */    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MAtomSetPoint) {
            MAtomSetPoint po = (MAtomSetPoint)obj;
            // Atoms are compared position by position, then coordinates via super.equals.
            if (atoms.length != po.atoms.length) {
                return false;
            }
            for (int i=0;i<atoms.length;i++) {
                if (!atoms[i].equals(po.atoms[i])) {
                    return false;
                }
            }
            return super.equals(obj);
        } else {
            return false;
        }
    }

    /**
     * Creates a cloned object of this point.
     */     
    @Override
    public MAtomSetPoint clone() {
        MAtomSetPoint np = (MAtomSetPoint)super.clone();
        // super.clone would leave the atoms array and the weights reference shared; both are
        // replaced with copies.
        np.atoms = new MultiFaceAtom[atoms.length];
        for (int i=0;i<atoms.length;i++) {
            np.atoms[i] = new MultiFaceAtom(atoms[i].faces);
        }        
        np.setWeights(weights);
        return np;
    }

    
    /**
     * Using this method you can connect this object to a set of atoms.
     * The given atom array is copied into a new one.
     * @param atms the set of the atoms.
     */    
    public void setAtoms(MolAtom[] atms) {
        // Each atom is wrapped and picks up its superatom S-group face if it lies in one.
        atoms = new MultiFaceAtom[atms.length];
        for (int i=0;i<atoms.length;i++) {
            atoms[i] = new MultiFaceAtom(atms[i]);
        }
    }

    /** Returns the atoms connected to the object.
     * The returned atom set is useable in the
     * {@link #setAtoms(MolAtom[])} method. 
     * @return atom set connected to this object as array.
     */    
    public MolAtom[] getAtoms() {
        MolAtom[] ret = new MolAtom[atoms.length];
        for (int i = 0; i < ret.length; ++i) {
            // Throws RuntimeException when an entry has no visible face.
            ret[i] = atoms[i].getVisible();
        }
        
        return ret;
    }

    //@{inherit}
    @Override
	public boolean containsAtom(MolAtom atom) {
        for (int i=0;i<atoms.length;i++) {
            if (atoms[i].contains(atom)) {
                return true;
            }
        }        
        return false;
    }
    
    //@{inherit}
    @Override
	public void connectToSgroupOfAtom(SuperatomSgroup sgrp, MolAtom atom) {
        for (int i=0;i<atoms.length;i++) {
            if (atoms[i].contains(atom)) {
                atoms[i].connectToSgroup(sgrp);
            }
        }        
    }
    //@{inherit}
    @Override
	public void replaceAtom(MolAtom oldatom, MolAtom newatom) {
        for (int i=0;i<atoms.length;i++) {
            atoms[i].replace(oldatom, newatom);
        }
    }

    //@{inherit}
    @Override
	public void getLocation(DPoint3 pp, CTransform3D t) {
        double tx = 0, ty = 0, tz = 0;
        double weights[] = this.weights;        
        if (weights != null) {
            for (int i=0;i<atoms.length;i++) {
                MolAtom atom = atoms[i].getVisible();
                // Weights are divided by the cached sum, which only setWeights and readObject
                // update. For example, weights {1,3} with x values 0 and 4 give x = (1*0 + 3*4)/4
                // = 3. A weight sum of 0 makes the result non-finite. Unlike the branch below,
                // every atom here must have a visible face.
                double weight = (i >= weights.length ? 0 : weights[i]/sumWeights); 
                tx += weight*atom.getX();
                ty += weight*atom.getY();
                tz += weight*atom.getZ();
            }
        } else {
            int num = 0;
            for (int i=0;i<atoms.length;i++) {
                // Atoms without a face in a document are skipped and not counted; with 3 atoms and
                // 1 skipped, the other 2 are averaged.
                if (atoms[i].hasVisible()) {
                    num++;
                    MolAtom atom = atoms[i].getVisible();                    
                    tx += atom.getX();
                    ty += atom.getY();
                    tz += atom.getZ();
                }
            }
            // If no atom was counted, the point stays at the origin before t is applied.
            if (num > 0) {
                tx /= (double)num;
                ty /= (double)num;
                tz /= (double)num;
            }
        }
        pp.x = tx;
        pp.y = ty;
        pp.z = tz;
        if (t != null) {
            t.transform(pp);
        }
    }
    
    //@{inherit}
    @Override
	public void setLocation(DPoint3 pp, CTransform3D t) {
        // Moves every atom by the same offset so that the computed center lands on pp; relative
        // positions and weights are unchanged.
        DPoint3 cp = getLocation(null);
        DPoint3 np = new DPoint3(pp);
        // Inverts a copy so the caller's transform is left as is; pp is copied for the same
        // reason.
        if (t != null) {
            t = new CTransform3D(t);
            t.invert();
            t.transform(np);
        }

        double dx = np.x-cp.x;
        double dy = np.y-cp.y;
        double dz = np.z-cp.z;
        for (int i=0;i<atoms.length;i++) {
            MolAtom atom = atoms[i].getVisible();
            atom.setXYZ(atom.getX()+dx,
                        atom.getY()+dy,
                        atom.getZ()+dz);
        }
    }

    //@{inherit}
    @Override
	public MPoint getPoint(int i) {
        // The index is ignored; this always returns a fresh copy of this point.
        return new MAtomSetPoint(this);
    }
    
    /**
     * Returns the set of weights used when calculating
     * atom center position.
     * @return atom weights.
     */
    public double[] getWeights() {
        double wght[] = this.weights;
        if (wght != null) {
            double newwght[] = new double[wght.length];
            System.arraycopy(wght,0,newwght,0,wght.length);
            return newwght;
        } else {
            return null;
        }
    }

    /**
     * Sets weights for the case when this point is
     * used for atom group center representation. When no
     * weights are hold, the atom group center is calculated
     * using the plain geometrical center (COG).
     * @param arr atom weights.
     */
    public void setWeights(double[] arr) {
        if (arr != null) {
            double wghtsum = 0;
            this.weights = new double[arr.length];
            System.arraycopy(arr,0,this.weights,0,arr.length);
            for (int i=0;i<arr.length;i++) {
                wghtsum += arr[i];
            }
            this.sumWeights = wghtsum;
        } else {
            this.weights = null;
            this.sumWeights = 0;
        }
    }


    //@{inherit}    
    @Override
	public void transform(CTransform3D trans, int mod,CTransform3D revtrans) {
        // nothing
    }

    //@{inherit}    
    @Override
	public boolean isTransformable() {
        // The position follows the atoms, so transforming the point itself does nothing.
        return false;
    }
    
    //@{inherit}
    @Override
	public boolean checkValidity(MDocument doc, Collection<MolAtom> atoms) {
        boolean valid = true;
        for (int i=0;i<this.atoms.length;i++) {
            boolean found = false;
            MolAtom atom = this.atoms[i].getVisible();
            // Searches every MChemicalStruct of doc and stops at the first one that contains the
            // atom.
            for (int j=0;j<doc.getObjectCount() && !found;j++) {
                MObject mobj = doc.getObject(j);
                found = (mobj instanceof MChemicalStruct &&
                             ((MChemicalStruct)mobj).containsAtom(atom));
            }
            if (!found) {
                // Keeps scanning so that all missing atoms are collected. A null collection is
                // allowed, and an atom already in it is not added again.
                if (atoms != null && !atoms.contains(atom)) {
                    atoms.add(atom);
                }
                valid = false;
            }
        }
        return valid;
    }

    //@{inherit}
    @Override
	public void finishCloning(MDocument sdoc, MDocument doc) {
        for (int i=0;i<atoms.length;i++) {
            // get the original atom
            int idx = sdoc.getMChemicalStruct().getMoleculeGraph().getGraphUnion().indexOf(atoms[i].getVisible());
            // Matching is by index in the source graph union, so both documents must list atoms in
            // the same order. An atom that is not found keeps its old reference.
            if (idx >= 0) {
                // get the new atom
                MoleculeGraph gu = doc.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
                // Rebuilt rather than patched, so S-group faces are recomputed from the new atom.
                atoms[i] = new MultiFaceAtom(gu.getAtom(idx));
            }
        }        
    }   
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Stream version 2: version byte, flags (0x01 means weights follow), atom count, each
        // MultiFaceAtom, then the weight count and weights.
        out.writeByte(2);
        int flags = 0;
        if (weights != null) {
            flags |= 0x01; 
        }
        out.writeByte(flags);
        out.writeInt(atoms.length);
        for (int i=0;i<atoms.length;i++) {
            out.writeObject(atoms[i]);
        }
        if ((flags & 0x01) != 0) {
            int num = weights.length;
            out.writeInt(num);
            for (int i=0;i<num;i++) {
                out.writeDouble(weights[i]);
            }
        }
    }
    
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Version 0 stored plain MolAtoms. Version 1 has no flags byte and so no weights. The
        // weight sum is recomputed from what is read.
        int ver = in.readByte(); //version check
        if (ver > 2) {
            throw new IOException("Cannot deserialize point object "+
                                  "with future version ("+ver+")"); 
        }
        int flags = 0;
        if (ver >= 2) {
            flags = in.readByte();
        }
        int num = in.readInt();
        this.atoms = new MultiFaceAtom[num];
        for (int i=0;i<num;i++) {
            if (ver == 0) {
                atoms[i] = new MultiFaceAtom((MolAtom) in.readObject());
            } else {
                atoms[i] = (MultiFaceAtom) in.readObject();
            }
        }

        if ((flags & 0x01) != 0) {
            num = in.readInt();
            double[] ws = new double[num];
            double sum = 0;
            for (int i=0;i<num;i++) {
                ws[i] = in.readDouble();
                sum += ws[i];
            }
            this.weights = ws;
            this.sumWeights = sum;
        } else {
            this.weights = null;
            this.sumWeights = 0;
        }
    }
    
    protected MolAtom[] getAtomArray() {
        // Collects every face of every atom, skipping nulls and removing duplicates; order is not
        // kept.
        Set<MolAtom> result = new HashSet<MolAtom>();
        
        for (MultiFaceAtom multiFaceAtom : atoms) {
            if (multiFaceAtom != null) {
                for (MolAtom face : multiFaceAtom.faces) {
                    if (face != null) {
                        result.add(face);
                    }
                }
            }
        }
        
        return result.toArray(new MolAtom[0]);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append("[").append(atoms.length).append(":");
        
        // Only the first two atoms are listed.
        if (atoms.length > 0) {
            appendAtoms(sb, atoms[0].faces);
            
            if (atoms.length > 1) {
                appendAtoms(sb, atoms[1].faces);
            }
        }
        sb.append("]");
        
        return sb.toString();
        
    }

    private void appendAtoms(StringBuilder sb, List<MolAtom> atoms) {
        sb.append("[");
        for (MolAtom atom : atoms) {
            sb.append(atom.toString()).append(",");
        }
        
        // Drops the trailing comma.
        sb.delete(sb.length() - 1, sb.length());
        sb.append("]");
    }
    
    
    
}
