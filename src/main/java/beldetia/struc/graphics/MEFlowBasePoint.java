/*
 * Positions the start of an electron-flow arrow on a molecule atom, with otherEnd as the point the
 * arrow runs toward. getLocation tries these sources in order: an electron container picked by the
 * transient base indices, then an entry of the electron array cached on the atom under
 * electronLabel, then the radical or lone-pair position nearest to otherEnd, then the charge
 * position of a negative atom, and last the bare atom coordinates. setLocation moves the atom
 * itself, so the point follows the atom and ignores transforms. Atom queries and replacements go
 * to both the atom wrapper and otherEnd. Serialization writes a version byte, the atom and
 * otherEnd, so the electron selection is reset on read.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * Electron flow base point, can be an electron or atom.
 *
 */
public class MEFlowBasePoint extends MPoint {

    /**
     * Keys for coordinate arrays stored among an atom's temporary objects; getLocation reads the
     * radical and lone-pair keys.
     */
    public static final String radicalCoordsLabel = "radicalCoords";
    public static final String lonePairCoordsLabel = "lonePairCoords";
    public static final String lonePairRealCoordsLabel = "lonePairRealCoords";
    public static final String electronRadious = "electronRadious";

    private static final long serialVersionUID = 1053944912020926984L;

    /**
     * Transient, yet writeObject writes it explicitly; getVisible gives the atom whose coordinates
     * and cached electrons are used.
     */
    private transient MAtomSetPoint.MultiFaceAtom atom;

    private transient MPoint otherEnd;

    /**
     * Index into the array cached under electronLabel; -1 turns this lookup off.
     */
    private int electronIndex = -1;
    private String electronLabel = "";
    /**
     * Container index among the atom's electron containers, -1 when unused; an in-container index
     * of -1 selects the container centre.
     */
    private transient int baseElectronContainerIndex = -1;
    private transient int baseElectronIndexInContainer = 0;

    public MEFlowBasePoint() {
        super(0, 0, 0);
        atom = null;
        otherEnd = null;
    }

    public MEFlowBasePoint(MolAtom atom0, MPoint otherEnd0) {
        super(0, 0, 0);
        setStartEnd(atom0, otherEnd0);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Shares the atom wrapper but clones otherEnd, so moving the copy's end leaves the source's
     * end alone.
     */
    public MEFlowBasePoint(MEFlowBasePoint src) {
        super(src);
        atom = src.atom;
        otherEnd = src.otherEnd.clone();

        electronIndex = src.electronIndex;
        electronLabel = src.electronLabel;
        baseElectronContainerIndex = src.baseElectronContainerIndex;
        baseElectronIndexInContainer = src.baseElectronIndexInContainer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MEFlowBasePoint) {
            MEFlowBasePoint flowBasePointOther = (MEFlowBasePoint) obj;
            // Equality looks only at the atom and the other end, so the electron selection fields
            // do not matter.
            return atom.equals(flowBasePointOther.atom)
                    && otherEnd.equals(flowBasePointOther.otherEnd);
        }
        return false;
    }

    @Override
    public MEFlowBasePoint clone() {
        MEFlowBasePoint res = (MEFlowBasePoint) super.clone();
        res.atom = atom;
        // otherEnd is cloned deeply while the atom wrapper is shared.
        res.otherEnd = otherEnd.clone();
        return res;
    }

    public void setStartEnd(MolAtom atom0, MPoint otherEnd0) {
        // The atom is wrapped so that getVisible can be used wherever coordinates are read.
        atom = new MAtomSetPoint.MultiFaceAtom(atom0);
        otherEnd = otherEnd0;
    }

    public MolAtom getAtom() {
        return atom.getVisible();
    }

    public MPoint getOtherEnd() {
        return otherEnd;
    }



    @Override
    public boolean containsAtom(MolAtom a) {
        return atom.contains(a) || otherEnd.containsAtom(a);
    }

    @Override
    public void connectToSgroupOfAtom(SuperatomSgroup sg, MolAtom a) {
        if (atom.contains(a)) {
            atom.connectToSgroup(sg);
        }

        if (otherEnd.containsAtom(a)) {
            otherEnd.connectToSgroupOfAtom(sg, a);
        }

    }

    @Override
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        atom.replace(oldAtom, newAtom);
        otherEnd.replaceAtom(oldAtom, newAtom);
    }

    /**
     * Works in untransformed coordinates and applies c once at the end, except on the container
     * path, which passes c on and returns early.
     */
    @Override
    public void getLocation(DPoint3 loc, CTransform3D c) {
        // If the first and other end is in any way an electron
        if (baseElectronContainerIndex > -1) {

            // If it could be located then go with that
            if (tryTofindElectronLocation(loc, c)) {
                return;
            }
        }

        // Example: label set and electronIndex 2 with a 3-entry array uses entry 2; index 3 or a
        // missing array falls through to the atom.
        DPoint3[] electron = getCoordsOfElectron();
        if (null != electron && electronIndex > -1 && electronIndex < electron.length) {
            loc.x = electron[electronIndex].x;
            loc.y = electron[electronIndex].y;
            loc.z = electron[electronIndex].z;

        } else if (atom == null) {
            loc.x = 0;
            loc.y = 0;
            loc.z = 0;
        } else {
            MolAtom a = atom.getVisible();
            //take the atom's coords
            loc.x = a.getX();
            loc.y = a.getY();
            loc.z = a.getZ();
            DPoint3[] dp = null;
            //if the atom has radical electrons, use the radicalCoords
            if (a.getRadicalCount() > 0) {
                // Radical positions take priority; lone pairs are read only when no radical array
                // was found.
                dp = (DPoint3[]) a.getTemporaryObject(radicalCoordsLabel);
            }
            //if the atom has no radical electrons (or radicalCoords not found) but has lonepairs- use lonePairCoords
            if (dp == null && (a.getLonePairCount() != 0 || a.getElectronProp() > 0)) {
                dp = (DPoint3[]) a.getTemporaryObject(lonePairCoordsLabel);
            }
            if (dp != null) {
                // The end is read untransformed so that it matches the cached coordinates.
                DPoint3 end = otherEnd.getLocation(null);
                double dis = Double.MAX_VALUE;
                int index = 0;
                // Picks the non-null entry nearest to the end by squared distance; the 1E-8 margin
                // keeps the earlier entry on near ties. Example: entries (0,0,0) and (1,0,0), end
                // (2,0,0): distances 4 and 1, so index 1.
                for (int k = 0; k < dp.length; k++) {
                    if (dp[k] != null) {
                        double dx = end.x - dp[k].x;
                        double dy = end.y - dp[k].y;
                        double dz = end.z - dp[k].z;
                        double d = dx * dx + dy * dy + dz * dz;
                        if (d + 1E-8 < dis) {
                            dis = d;
                            index = k;
                        }
                    }
                }
                // If every entry is null, index stays 0, the check fails and the atom coordinates
                // remain.
                if (dp[index] != null) {
                    loc.x = dp[index].x;
                    loc.y = dp[index].y;
                    loc.z = dp[index].z;
                }
            } else {
                // Charge coordinates are used only for a negative charge, as the electron source.
                DPoint3 chargeLoc = (DPoint3) a.getTemporaryObject("chargeCoords");
                if (chargeLoc != null) {
                    if (a.getCharge() < 0) {
                        loc.x = chargeLoc.x;
                        loc.y = chargeLoc.y;
                        loc.z = chargeLoc.z;
                    }
                }
            }
        }
        if (c != null) {
            c.transform(loc);
        }
    }

    /**
     * Containers are collected afresh on each call. On a miss both indices are set to -1, so later
     * getLocation calls skip this path.
     */
    private boolean tryTofindElectronLocation(DPoint3 loc, CTransform3D c) {
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(getAtom());

        if (baseElectronContainerIndex > -1 && baseElectronContainerIndex < containers.size()) {
            MElectronContainer elCont = containers.get(baseElectronContainerIndex);

            if (baseElectronIndexInContainer == -1) {
                elCont.calcCenter(loc, c);
                return true;
            } else {
                if (elCont.getPointCount() > baseElectronIndexInContainer) {
                    elCont.getPointRef(baseElectronIndexInContainer, null).getLocation(loc, c);
                    return true;
                }
            }
        }
        baseElectronContainerIndex = -1;
        baseElectronIndexInContainer = -1;
        return false;
    }

    /**
     * Uses the flow's container index, not this point's; returns null when the list is null or too
     * short.
     */
    private MElectronContainer getBaseMElectronContainer(MEFlow flow) {
        List<MElectronContainer> containers = MElectronContainer.collectMElectronContainersOfAtom(getAtom());

        MElectronContainer elCont = null;
        if (containers != null && containers.size() > flow.getBaseElectronContainerIndex()) {
            elCont = containers.get(flow.getBaseElectronContainerIndex());
        }
        return elCont;
    }

    /**
     * Gets the electron coordinates cached on the atom under the electron label.
     * 
     * @return the electron locations, or null if there is no visible atom
     */
    private DPoint3[] getCoordsOfElectron() {
        if (atom != null && atom.hasVisible()) {
            return (DPoint3[]) getAtom().getTemporaryObject(electronLabel);
        }
        return null;
    }

    /**
     * Without an atom, the point's own coordinates are set.
     */
    @Override
    public void setLocation(DPoint3 p, CTransform3D c) {
        if (atom == null) {
            super.setLocation(p, c);
            return;
        }
        DPoint3 pp = getLocation(null);
        if (c != null) {
            // A copy of c is inverted and applied to a copy of p, so neither argument is changed.
            CTransform3D tmp = new CTransform3D(c);
            tmp.invert();
            p = new DPoint3(p);
            tmp.transform(p);
        }
        // The atom moves by the offset between target and current location. Example: current
        // (1,0,0), target (3,0,0) gives a shift of (2,0,0), so the electron position lands on the
        // target.
        double dx = p.x - pp.x;
        double dy = p.y - pp.y;
        double dz = p.z - pp.z;

        MolAtom a = atom.getVisible();
        a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ() + dz);
    }

    @Override
    public MPoint getPoint(int i) {
        // Any index returns a clone, as this is a single point.
        return clone();
    }

    /**
     * Empty because the location comes from the atom; isTransformable reports false to match.
     */
    @Override
    public void transform(CTransform3D original, int mask, CTransform3D cumulative) {
    }

    @Override
    public boolean isTransformable() {
        return false;
    }

    /**
     * Valid only when the visible atom belongs to a chemical structure in doc and otherEnd is
     * valid or null. A missing atom is added to the collector once, and a null atom is invalid.
     */
    @Override
    public boolean checkValidity(MDocument doc, Collection<MolAtom> collector) {
        if (atom != null) {
            boolean ret = true;

            boolean contains = false;
            for (int i = 0; i < doc.getObjectCount() && !contains; i++) {
                MObject mo = doc.getObject(i);
                contains = mo instanceof MChemicalStruct && mo.containsAtom(atom.getVisible());
            }
            if (!contains) {
                if (collector != null) {
                    if (!collector.contains(atom.getVisible())) {
                        collector.add(atom.getVisible());
                    }
                }
                ret = false;
            }

            if (ret) {
                ret = otherEnd != null ? otherEnd.checkValidity(doc, collector) : ret;
            }
            return ret;
        }
        return false;
    }

    @Override
    public void finishCloning(MDocument source, MDocument target) {
        // Maps the atom by its index in the source graph union to the atom at the same index in
        // the target; if not found, the old wrapper is kept.
        int index = source.getMChemicalStruct().getMoleculeGraph().getGraphUnion().indexOf(atom.getVisible());
        if (index >= 0) {
            MoleculeGraph mg = target.getMChemicalStruct().getMoleculeGraph().getGraphUnion();
            atom = new MAtomSetPoint.MultiFaceAtom(mg.getAtom(index));
        }
        otherEnd.finishCloning(source, target);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Version 1 stores the wrapper; version 0 streams held a bare atom.
        out.writeByte(1);  // Version.

        // Write out the rest of the content        
        out.writeObject(atom);
        out.writeObject(otherEnd);
    }

    private void readObject(ObjectInputStream in) throws java.lang.ClassNotFoundException, java.io.IOException {
        // Electron selection is not stored, so it is reset; versions above 1 are rejected.
        byte ver0 = in.readByte();  // If the version info is good
        baseElectronContainerIndex = -1;
        electronIndex = -1;
        electronLabel = "";
        if (ver0 == 0) {
            // Read from mem
            atom = new MAtomSetPoint.MultiFaceAtom((MolAtom) in.readObject());
            otherEnd = (MPoint) in.readObject();
        }
        else if (ver0 == 1) {

            // Read from mem
            atom = (MAtomSetPoint.MultiFaceAtom) in.readObject();
            otherEnd = (MPoint) in.readObject();
        } else {
            // If incompatible version then throw exception
            throw new java.io.IOException(
                    "Cannot deserialize point object with future version (" + ver0 + ")");
        }
    }

    /**
     * The label names the temporary object on the atom, and index picks an entry from it.
     */
    public void setElectronIndex(String label, int index) {
        this.electronLabel = label;
        this.electronIndex = index;
    }

    public void setBaseElectronContainerIndex(int baseElectronContainerIndex) {
        this.baseElectronContainerIndex = baseElectronContainerIndex;
    }

    public void setBaseElectronIndexInContainer(int baseElectronIndexInContainer) {
        this.baseElectronIndexInContainer = baseElectronIndexInContainer;
    }
}
