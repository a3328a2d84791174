package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An electron stored as an offset from its atoms' location, so it moves together with them.
 */
public class MElectron extends MAtomSetPoint {

    private transient double radius = 1.0;
    private DPoint3 difLoc = new DPoint3();
    private boolean isPointed = false;

    public MElectron(DPoint3 locationOfElectron, MolAtom a) {
        //for a single electron the MolAtom "a" is the parent(base) atom.
        super(new MolAtom[]{a});
        // The offset is taken relative to the given atom's current location.
        updateDifLoc(locationOfElectron, a.getLocation());
    }


    public MElectron() {
    }

    /**
     * This method returns all the MElectrons from the given atom.
     * @param atom the atom from which the MElectrons will be collected
     * @return a List which contains all MElectrons.
     */
    public static List<MElectron> collectMElectronsOfAtom(MolAtom atom) {
        List<MElectron> desiredElectrons = new ArrayList<MElectron>();
        for(MElectronContainer container : MElectronContainer.collectMElectronContainersOfAtom(atom)) {
            for (int i = 0; i < container.getPointRefCount(); ++i) {
                // Every point in an electron container is assumed to be an MElectron.
                desiredElectrons.add(container.getPointRef(i, null));
            }
        }
        return desiredElectrons;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MElectron)) {
            return false;
        }

        MElectron e2 = (MElectron) obj;
        List<MolAtom> myContainingAtoms = Arrays.asList(getAtomArray());
        List<MolAtom> ec2containingAtoms = Arrays.asList(e2.getAtomArray());
        // Atoms are compared as sets of equal size, so their order does not matter.
        return difLoc.equals(e2.difLoc) && (myContainingAtoms.size() == ec2containingAtoms.size())
                && myContainingAtoms.containsAll(ec2containingAtoms) && ec2containingAtoms.containsAll(myContainingAtoms);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + difLoc + ", " + (hasAtom() ? getAtom() : null) + "]";
    }

    public void setPointed(boolean isPointed) {
        this.isPointed = isPointed;
    }

    public boolean isPointed() {
        return isPointed;
    }

    /**
     * If this MElectron is not in an electron pair, but for example is an electron from a radical then the atom which
     * holds this electron gives back here the atom. If the electron is in an electron pair then for example the atom
     * of an ION can be null in case of a nitro group. At these cases you should call {@link #getAtoms()} which returns
     * all the atoms which holds the pair of this electron.
     *
     * @return the first atom which has not null value in the atom pair. null if all the atoms are null.
     *
     * @see #getAtoms()
     * @see #getAtomArray()
     * @see #MElectron()
     */
    public MolAtom getAtom() {
        MolAtom[] atoms = getAtoms();
        for (int i = 0; i < atoms.length; ++i) {
            if (atoms[i] != null) {
                return atoms[i];
            }
        }
        return null;
    }

    public boolean hasAtom() {
        return null != getAtom();
    }

    @Override
    public MPoint getPoint(int index) {
        if (index == 0) {
            // getPoint returns a copy, while getPointRef returns this instance.
            return this.clone();
        }
        throw new IllegalArgumentException("A MElectron only has 1 point, you can not request point: " + index);
    }

    @Override
    public MElectron clone() {
        MElectron clone = (MElectron) super.clone();
        // The offset is copied so that setDifLoc on the clone leaves the original unchanged.
        clone.difLoc = new DPoint3(difLoc);
        return clone;
    }

    @Override
    public MPoint getPointRef(int index, CTransform3D c) {
        if (index == 0) {
            return this;
        }
        throw new IllegalArgumentException(
                "A MElectron only has 1 point. You can not request point: " + index);
    }

    public void setRadius(double radius) {
        // The radius is never below 1, so setRadius(0.5) stores 1.
        this.radius = Math.max(1, radius);
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public void getLocation(DPoint3 p, CTransform3D c) {
        // The atom location plus the offset. For example, an atom at (1,2,0) with offset (0.5,0,0)
        // gives (1.5,2,0).
        DPoint3 loc = getAtomLocation();
        loc.add(difLoc);
        if (c != null) {
            c.transform(loc);
        }
        p.set(loc);
    }

    /* Exposes difLoc as a string attribute of the point. */
    @Override
    public void addAttributeKeys(List<String> result) {
        super.addAttributeKeys(result);
        result.add("difLoc");
    }

    @Override
    public String getAttribute(String key) {
        if ("difLoc".equals(key)) {
            // Written as three space-separated numbers, the format convertStringToDoubleArray
            // reads back.
            return Double.toString(difLoc.x) + " " + Double.toString(difLoc.y) + " " + Double.toString(difLoc.z);
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String v) {
        if ("difLoc".equals(key)) {
            double[] cd = convertStringToDoubleArray(v);
            difLoc = new DPoint3(cd[0], cd[1], cd[2]);
        }
        // The value is also passed to the parent after difLoc is set.
        super.setAttribute(key, v);
    }

    private double[] convertStringToDoubleArray(String v) {
        StringTokenizer st = new StringTokenizer(v);
        double[] c = new double[3];
        int i = 0;
        while (st.hasMoreTokens() && i < 3) {
            c[i++] = Double.parseDouble(st.nextToken());
        }
        // Exactly three tokens are required, so "1 2" and "1 2 3 4" both throw.
        if (st.hasMoreTokens() || i < 3) {
            throw new IllegalArgumentException("difLoc should have exactly 3 double parameters");
        }
        return c;
    }

    public void setDifLoc(double... doubles) {
        if (null == doubles || doubles.length != 3) {
            throw new IllegalArgumentException("This method can only bea clled with esactly 3 doubles");
        }
        difLoc.x = doubles[0];
        difLoc.y = doubles[1];
        difLoc.z = doubles[2];
    }


    public void updateDifLoc(DPoint3 locationOfElectron) {
        // Uses the current atom location, so the stored offset changes but the electron lands at
        // the given point.
        updateDifLoc(locationOfElectron, getAtomLocation());
    }

    private void updateDifLoc(DPoint3 locationOfElectron, DPoint3 atomLocation) {
        // A new point is created, so the caller's point is not aliased.
        this.difLoc = new DPoint3(locationOfElectron);
        difLoc.x -= atomLocation.x;
        difLoc.y -= atomLocation.y;
        difLoc.z -= atomLocation.z;
    }

    private DPoint3 getAtomLocation() {
        DPoint3 loc = new DPoint3();
        // The untransformed location from the parent class; the offset is added to it.
        super.getLocation(loc, null);
        return loc;
    }

    @Override
    public int hashCode() {
        if (!hasAtom()) {
            return 0;
        }
        // Depends only on the atom count, so equal electrons always hash alike, though many
        // unequal ones collide.
        return getAtoms().length; // depends only on the number of atoms
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException {
        radius = 1.0;
        long version = in.readLong();
        // Only version 0 is understood, and higher versions are rejected.
        if (version > 0) {
            throw new IOException(
                    "We can not import objects with future version. (curretn version: 0, read version: " + version + ")");
        } else if (version == 0) {
            double difx = in.readDouble();
            double dify = in.readDouble();
            double difz = in.readDouble();

            difLoc = new DPoint3(difx, dify, difz);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // A long version followed by three doubles; readObject reads them in the same order.
        out.writeLong(0); // version
        out.writeDouble(difLoc.x);
        out.writeDouble(difLoc.y);
        out.writeDouble(difLoc.z);
    }

    @Override
    public void removeAtom(MolAtom a) {
        MolAtom[] oldAtomArray = getAtomArray();
        List<MolAtom> newAtomList = new ArrayList<MolAtom>();
        for(MolAtom mol : oldAtomArray) {
            // Null entries are dropped along with the removed atom, so the array can shrink by
            // more than one.
            if(mol != null && mol != a) {
                newAtomList.add(mol);
            }
        }
        this.setAtoms(newAtomList.toArray(new MolAtom[]{}));
    }


    @Override
    public boolean isSelected() {
        MolAtom[] atoms = getAtomArray();
        for (MolAtom a: atoms) {
            if (a != null && a.isSelected()) {
                return true;
            }
        }
        return false;
    }
}
