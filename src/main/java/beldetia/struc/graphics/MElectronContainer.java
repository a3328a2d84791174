/*
 * Holds one or two MElectron markers that belong to a single atom, with one occupation flag per
 * electron and a radical flag, so the group can act as a lone pair or a radical.
 * createMElectronContainer chooses between the two from the number of points and the host atom's
 * radical state. addNotify and removeNotify register and unregister the container with the
 * document's chemical structure, and on removal they keep electron-flow base indices in step.
 * Geometry, selection and atom changes are passed on to each electron in turn. Occupation and
 * radical state are exchanged as string attributes and through a versioned custom serialization.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

public class MElectronContainer extends MObject {

    /**
     * The constructors store clones of the electrons they are given. Lookups by identity
     * (contains, indexOf, isOccupied and setOccupied by electron) therefore match only references
     * from getPointRef or getClosestMElectronRef, never the clones that getPoint returns.
     */
    private MElectron[] electrons;
    /**
     * Parallel to electrons: entry i marks electron i as occupied. Index checks use
     * electrons.length, so both arrays must have the same length, which ensureValidity enforces.
     */
    private boolean[] electronOccupation;
    /**
     * writeObject skips this field and readObject does not restore it, so a deserialized container
     * reads false here.
     */
    private transient boolean lonepairsAsLines = false;
    /**
     * Only consulted for two-electron containers, because isRadical counts a single electron as a
     * radical whatever this flag holds.
     */
    private boolean radical;

    /**
     * Empty container meant to be filled once through setMElectrons. Until then getAtom,
     * getRadius, indexOf and getClosestMElectronRef throw.
     */
    public MElectronContainer() {
        super(null, null, null);

        electrons = new MElectron[0];
        electronOccupation = new boolean[0];
        radical = false;
    }

    public MElectronContainer(MElectron center) {
        super(null, null, null);

        electrons = new MElectron[1];
        electrons[0] = center.clone();
        electronOccupation = new boolean[1];
        radical = true;
    }

    public MElectronContainer(MElectron e1, MElectron e2) {
        super(null, null, null);

        // Atoms are compared by identity, so the two electrons must refer to the very same MolAtom
        // object for getAtom to be meaningful.
        if (e1.getAtom() != e2.getAtom()) {
            throw new IllegalArgumentException("Every MElectronContainer must hold MElectrons of the same atom.");
        }

        electrons = new MElectron[2];
        electrons[0] = e1.clone();
        electrons[1] = e2.clone();
        electronOccupation = new boolean[2];
        radical = false;
    }

    public MElectronContainer(MElectron e1, MElectron e2, boolean radical) {
        super(null, null, null);

        if (e1.getAtom() != e2.getAtom()) {
            throw new IllegalArgumentException("Every MElectronContainer must hold MElectrons of the same atom.");
        }

        electrons = new MElectron[2];
        electrons[0] = e1.clone();
        electrons[1] = e2.clone();
        electronOccupation = new boolean[2];
        this.radical = radical;
    }

    /**
     * One point always gives a radical. Two points give a radical only when radicalAllowed is true
     * and the host's getRadical() is 3, 6 or 7; otherwise they give a lone pair. Example: two
     * points, radicalAllowed true, radical value 3 → createRadical → two-electron container with
     * radical=true.
     */
    public static MElectronContainer createMElectronContainer(DPoint3[] radicalPlaces, MolAtom host, boolean radicalAllowed) {
        if ((radicalPlaces.length != 1 && radicalPlaces.length != 2) || host == null) {
            throw new IllegalArgumentException("We can only handle one or two coords, and existing atoms.");
        }

        MElectronContainer ret;
        // a single coordinate is always a radical; two coordinates form a radical only for the matching radical states
        if(radicalPlaces.length != 1 && (!radicalAllowed || radicalPlaces.length != 2 ||
              !(host.getRadical() == 6 || host.getRadical() == 3 || host.getRadical() == 7))){
            ret = createLonePair(radicalPlaces, host);
        } else {
            ret = createRadical(radicalPlaces, host);
        }

        return ret;
    }

    private static MElectronContainer createLonePair(DPoint3[] lonePairContainerLocations, MolAtom host){
        MElectron e1 = new MElectron(lonePairContainerLocations[0], host);
        MElectron e2 = new MElectron(lonePairContainerLocations[1], host);

        MElectronContainer ret = new MElectronContainer(e1, e2);
        
        return ret;
    }

    private static MElectronContainer createRadical(DPoint3[] lonePairContainerLocations, MolAtom host){
        MElectronContainer ret;
        if (lonePairContainerLocations.length == 1){
            MElectron e1 = new MElectron(lonePairContainerLocations[0], host);
            ret = new MElectronContainer(e1);
        } else {
            MElectron e1 = new MElectron(lonePairContainerLocations[0], host);
            MElectron e2 = new MElectron(lonePairContainerLocations[1], host);

            ret = new MElectronContainer(e1, e2, true);
        }

        return ret;
    }

    @Override
    public void addNotify(MDocument md) {
        assert electrons != null;

        super.addNotify(md);
        // The container is registered under the atom of its first electron, so it must already
        // hold electrons when it is added to a document.
        md.getMChemicalStruct().setElectronToAtomMapping(getAtom(), this);
    }

    @Override
    public void removeNotify(MDocument md) {
        super.removeNotify(md);

        // The atom is taken from the structure's mapping rather than from getAtom, so a container
        // not mapped to any atom is skipped.
        MolAtom a =  md.getMChemicalStruct().getAtomOf(this);
        if(a != null){
            // Called before the mapping is removed, so the container's index is read while it is
            // still registered to the atom.
            changeEflowBaseContainerIndex(a, md);

            md.getMChemicalStruct().removeElectronToAtomMapping(a, this);
        }
    }

    /**
     * Flows whose base index lies above the removed container's index shift down by one. Example:
     * removing index 1 turns base 3 into 2 and leaves bases 0 and 1 unchanged. An index of -1
     * leaves every flow untouched.
     */
    private void changeEflowBaseContainerIndex(MolAtom a, MDocument md) {
        int containerIndex = md.getMChemicalStruct().getMElectronContainerIndexInAtom(a, this);
        if(containerIndex != -1){
            for(MEFlow eflow : MEFlow.getEFlowsFromAtom(a)){
                if(eflow.getBaseElectronContainerIndex() > containerIndex){
                    eflow.setBaseElectronContainerIndex(eflow.getBaseElectronContainerIndex() - 1);
                }
            }
        }
    }

    public boolean contains(MElectron e) {
        assert electrons != null;

        for (MElectron currentE : electrons) {
            if (currentE == e) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkValidity(MDocument md, Collection<MolAtom> atoms) {
        assert electrons != null;

        boolean ret = true;
        for (MElectron e : electrons) {
            // &= rather than an early return, so every electron's checkValidity runs even after
            // one fails.
            ret &= e.checkValidity(md, atoms);
        }
        return ret;
    }

    @Override
    public int getPointCount() {
        return electrons.length;
    }

    @Override
    public MElectron getPoint(int i) {
        // Returns a copy, whereas getPointRef returns the stored electron that later edits act on.
        return electrons[i].clone();
    }

    @Override
    public int getPointRefCount() {
        return getPointCount();
    }

    @Override
    public MElectron getPointRef(int i, CTransform3D transform) {
        return electrons[i];
    }

    @Override
    public MElectronContainer clone() {
        MElectronContainer ret = (MElectronContainer) super.clone();
        // Deep copy: the clone gets its own electrons and occupation flags. finishCloning must
        // still run so the copied electrons can be rebound to the new document.
        ret.electrons = new MElectron[electrons.length];
        for (int i = 0; i < electrons.length; ++i) {
            ret.electrons[i] = electrons[i].clone();
        }
        ret.electronOccupation = new boolean[electronOccupation.length];
        for (int i = 0; i < electronOccupation.length; ++i) {
            ret.electronOccupation[i] = electronOccupation[i];
        }
        return ret;
    }

    @Override
    public void finishCloning(MDocument newdoc, MDocument olddoc) {
        for (MElectron e : electrons) {
            e.finishCloning(newdoc, olddoc);
        }
    }

    @Override
    public boolean isInternalSelectable() {
        return true;
    }

    @Override
    public void transform(CTransform3D transform, int flags, CTransform3D centerTransform) {
        for (MElectron electron : electrons) {
            electron.transform(transform, flags, centerTransform);
        }
    }

    @Override
    public void calcCenter(DPoint3 result, CTransform3D ct) {
        // Averages the electron locations under ct. Example: (0,0,0) and (2,4,0) give (1,2,0).
        // With no electrons, result is set to a fresh DPoint3 without any division.
        DPoint3 temp = new DPoint3();
        for (MElectron e : electrons) {
            DPoint3 loc = e.getLocation(ct);
            temp.x += loc.x;
            temp.y += loc.y;
            temp.z += loc.z;
        }
        if (electrons.length > 0) {
            temp.x /= electrons.length;
            temp.y /= electrons.length;
            temp.z /= electrons.length;
        }
        result.set(temp);
    }

    @Override
    public double distanceFrom(double x, double y, CTransform3D transform) {
        // Distance to the nearest electron; an empty container reports Double.MAX_VALUE.
        double min = Double.MAX_VALUE;
        for (MElectron e : electrons) {
            double d = e.distanceFrom(x, y, transform);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    @Override
    public void updateBoundingRect(double[] boundingRect, CTransform3D transform) {
        // The rectangle is read as [minX, minY, maxX, maxY] and only grows, padded by each
        // electron's radius. Example: an electron at (5,5) with radius 1 widens [0,0,4,4] to
        // [0,0,6,6].
        for (MElectron e : electrons) {
            DPoint3 loc = e.getLocation(transform);
            if (loc.x - e.getRadius() < boundingRect[0]) {
                boundingRect[0] = loc.x - e.getRadius();
            }
            if (loc.y - e.getRadius() < boundingRect[1]) {
                boundingRect[1] = loc.y - e.getRadius();
            }
            if (loc.x + e.getRadius() > boundingRect[2]) {
                boundingRect[2] = loc.x + e.getRadius();
            }
            if (loc.y + e.getRadius() > boundingRect[3]) {
                boundingRect[3] = loc.y + e.getRadius();
            }
        }
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (!(anObject instanceof MElectronContainer)) {
            return false;
        }
        MElectronContainer mec = (MElectronContainer) anObject;
        // Compares electrons in order using their equals; occupation and the radical flag are
        // ignored.
        if (electrons.length != mec.electrons.length) {
            return false;
        }
        for (int i = 0; i < electrons.length; ++i) {
            if (!electrons[i].equals(mec.electrons[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the electron count, which equal containers always share, so it stays
        // consistent with equals.
        return electrons.length;
    }

    public MolAtom getAtom() {
        if (electrons.length > 0) {
            // Relies on every electron sharing one atom, which the two-electron constructors
            // check.
            return electrons[0].getAtom();
        } else {
            throw new IllegalStateException("You can not request the atom of an Empty container");
        }
    }

    @Override
    public boolean containsAtom(MolAtom ma) {
        // Only the first electron is checked, on the same same-atom assumption.
        if (electrons.length <= 0 || !electrons[0].containsAtom(ma)) {
            return false;
        }
        return true;
    }

    public int indexOf(MElectron e) {
        if (electrons.length > 0) {
            int searchIndex = -1;
            // Identity search that stops at the first match; -1 means the electron is not held
            // here.
            for (int i = 0; i < electrons.length && searchIndex == -1; ++i) {
                if (e == electrons[i]) {
                    searchIndex = i;
                }
            }
            return searchIndex;
        } else {
            throw new IllegalStateException("You can not request index of an electron in an Empty container");
        }
    }

    /**
     * Always returns a new list, empty when the atom has no document or no registered containers,
     * so callers can modify it.
     */
    public static List<MElectronContainer> collectMElectronContainersOfAtom(MolAtom ma) {
        List<MElectronContainer> ret = new ArrayList<MElectronContainer>();
        if (MDocumentUtil.getDocumentOfAtom(ma) != null) {
            MDocument md = MDocumentUtil.getDocumentOfAtom(ma);
            if (md.getMChemicalStruct().hasElectronContainer(ma)) {
                ret.addAll(md.getMChemicalStruct().getElectronContainersOf(ma));
            }
        }
        return ret;
    }

    public void setRadius(double size) {
        for (MElectron e : electrons) {
            e.setRadius(size);
        }
    }

    public double getRadius() {
        if (electrons.length > 0) {
            return electrons[0].getRadius();
        } else {
            throw new IllegalStateException("Empty container does not have radius.");
        }
    }

    /**
     * The index bound comes from electrons, not electronOccupation, so the arrays must match (see
     * ensureValidity).
     */
    public boolean isOccupied(int i) {
        if (i >= 0 && i < electrons.length) {
            return electronOccupation[i];
        } else {
            throw new IllegalArgumentException("We have " + electrons.length + " electron, and you have requested: " + i);
        }
    }

    public boolean isFree(int i) {
        return !isOccupied(i);
    }

    /**
     * Identity lookup; an electron not held here throws instead of returning false.
     */
    public boolean isOccupied(MElectron e) {
        for (int i = 0; i < electrons.length; ++i) {
            if (electrons[i] == e) {
                return isOccupied(i);
            }
        }
        throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
    }

    public boolean isFree(MElectron e) {
        return !isOccupied(e);
    }

    public void setOccupied(int i) {
        if (i >= 0 && i < electrons.length) {
            electronOccupation[i] = true;
        } else {
            throw new IllegalArgumentException("We have " + electrons.length + " electron, and you tried to occupy: " + i);
        }
    }

    private int findMElectronIndex(MElectron e) {
        for (int i = 0; i < electrons.length; ++i) {
            if (electrons[i] == e) {
                return i;
            }
        }
        return -1;
    }

    public void setOccupied(MElectron e) {
        int index = findMElectronIndex(e);
        if (index >= 0) {
            setOccupied(index);
        } else {
            throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
        }
    }

    public void setFree(int i) {
        if (i >= 0 && i < electrons.length) {
            electronOccupation[i] = false;
        } else {
            throw new IllegalArgumentException("We have " + electrons.length + " electron, and you tried to occupy: " + i);
        }
    }

    public void setFree(MElectron e) {
        int index = findMElectronIndex(e);
        if (index >= 0) {
            setFree(index);
        } else {
            throw new IllegalArgumentException("This MElectron is not part of this MElectronContainer");
        }
    }

    public boolean hasContainerFreeMElectron() {
        if (electrons.length < 1) {
            return false;
        }
        // True as soon as any flag is false; the empty check above covers an empty occupation
        // array as well.
        for (boolean contains : electronOccupation) {
            if (!contains) {
                return true;
            }
        }
        return false;
    }

    public int getFreeElectronCount(){
        int ret = 0;
        for(boolean b : electronOccupation){
            if(!b)
                ++ret;
        }
        return ret;
    }

    /**
     * An empty container counts as neither full nor free.
     */
    public boolean isContainerFull() {
        if (electrons.length < 1) {
            return false;
        }
        return !hasContainerFreeMElectron();
    }

    public boolean isContainerFree() {
        if (electrons.length < 1) {
            return false;
        }
        boolean ret = true;
        for (boolean b : electronOccupation) {
            ret &= !b;
        }
        return ret;
    }

    public void setContainerFree() {
        if (electrons.length < 1) {
            throw new RuntimeException("You can not set an electronless container free!");
        }
        for (int i = 0; i < electronOccupation.length; ++i) {
            electronOccupation[i] = false;
        }
    }

    public void setContainerFull() {
        if (electrons.length < 1) {
            throw new RuntimeException("You can not set an electronless container full!");
        }
        for (int i = 0; i < electronOccupation.length; ++i) {
            electronOccupation[i] = true;
        }
    }

    public boolean isLonePairsAsLines() {
        return lonepairsAsLines;
    }

    public void setLonePairsAsLines(boolean lonepairsasline) {
        this.lonepairsAsLines = lonepairsasline;
    }

    @Override
    public void replaceAtom(MolAtom _old, MolAtom _new) {
        for (MElectron e : electrons) {
            e.replaceAtom(_old, _new);
        }
    }

    @Override
    public void removeAtom(MolAtom ma) {
        for (MElectron e : electrons) {
            e.removeAtom(ma);
        }
    }

    /**
     * Sets the MElectrons of a not yet initialised (empty) container. A container that already holds MElectrons
     * cannot be changed this way.
     */
    public void setMElectrons(MElectron[] newContainer) {
        // Replaces the array reference without copying. Flags are created only when none exist;
        // occupation parsed earlier from an attribute is kept even if its length differs.
        if (this.electrons.length == 0) {
            this.electrons = newContainer;
            if (this.electronOccupation.length == 0) {
                this.electronOccupation = new boolean[this.electrons.length];
            }
        } else {
            throw new UnsupportedOperationException("This method can only be called on a not initialised MElectronContainer");
        }
    }

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("occupation");
        keys.add("radical");
    }

    @Override
    public String getAttribute(String s) {
        if ("occupation".equals(s)) {
            if (electrons.length == 0) {
                return null;
            }
            // Format is space-separated 0/1 flags. Example: {true,false} gives "1 0".
            return buildOcupationRepresentationString();
        } else if ("radical".equals(s)) {
            return "" + booleanToInt(radical);
        } else {
            return super.getAttribute(s);
        }
    }

    private String buildOcupationRepresentationString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < electronOccupation.length - 1; ++i) {
            sb.append(booleanToInt(electronOccupation[i]));
            sb.append(" ");
        }
        sb.append(booleanToInt(electronOccupation[electronOccupation.length - 1]));
        return sb.toString();
    }

    private int booleanToInt(boolean b) {
        if (b) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("occupation".equals(key)) {
            processOccupationstring(value);
        } else if ("radical".equals(key)) {
            radical = stringToBoolean(value);
        } else {
            super.setAttribute(key, value);
        }
    }

    /**
     * Inverse of the occupation attribute: "1 0 1" becomes {true,false,true}. The array is
     * replaced only after every token parses, so a bad token leaves the old flags. Its length
     * follows the token count, not the electron count.
     */
    private void processOccupationstring(String description) {
        StringTokenizer tok = new StringTokenizer(description);
        List<Boolean> bs = new ArrayList<Boolean>();
        while (tok.hasMoreTokens()) {
            bs.add(stringToBoolean(tok.nextToken()));
        }
        this.electronOccupation = new boolean[bs.size()];
        for (int i = 0; i < electronOccupation.length; ++i) {
            electronOccupation[i] = bs.get(i);
        }
    }

    /**
     * Any token other than exactly "0" or "1" throws, including "true" or an empty string.
     */
    private Boolean stringToBoolean(String tok) {
        if ("0".equals(tok)) {
            return false;
        } else if ("1".equals(tok)) {
            return true;
        } else {
            throw new IllegalArgumentException("We can only parse 0s and 1s.");
        }
    }

    /**
     * Checks the invariants that the index-based accessors depend on: one flag per electron and no
     * null electrons.
     */
    public void ensureValidity() {
        if (electronOccupation.length != electrons.length) {
            throw new IllegalStateException("MElectronContainers should have as many occupation informations as many MElectron objects.");
        }
        for (int i = 0; i < electrons.length; ++i) {
            if (electrons[i] == null) {
                throw new IllegalStateException("MElectronContainer should not hold null MElectrons");
            }
        }
    }

    /**
     * @serialData version (int); radical (boolean); electrons count (int); electrons (MElectron[]), occupationInfo count (int); occupationInfo (boolean[])
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Layout: version 0, radical flag, electron count and electrons, then flag count and
        // flags.
        out.writeInt(0); //version
        out.writeBoolean(radical);
        out.writeInt(electrons.length);
        for (MElectron e : electrons) {
            out.writeObject(e);
        }
        out.writeInt(electronOccupation.length);
        for (boolean b : electronOccupation) {
            out.writeBoolean(b);
        }
    }

    /**
     * @serialData version (int); radical (boolean); electrons count (int); electrons (MElectron[]), occupationInfo count (int); occupationInfo (boolean[])
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readInt(); //version
        // Versions up to 0 are read; higher ones are refused rather than misparsed.
        if(version > 0){
            throw new IOException("We can not import objects with future version number ("+version+")");
        }
        radical = in.readBoolean();
        int length = in.readInt();
        electrons = new MElectron[length];
        for (int i = 0; i < length; ++i) {
            electrons[i] = (MElectron) in.readObject();
        }

        length = in.readInt();
        electronOccupation = new boolean[length];
        for (int i = 0; i < length; ++i) {
            electronOccupation[i] = in.readBoolean();
        }
    }

    /**
     * One electron is always a radical; two count as one only with the flag set. Empty or larger
     * containers are neither radical nor lone pair.
     */
    public boolean isRadical() {
        return electrons.length == 1 || ( electrons.length == 2 && radical);
    }

    public boolean isLonePair(){
        return electrons.length == 2 && !radical;
    }

    /**
     * Selects by electron count alone, so two-electron radicals are included, unlike
     * collectLonePairContainersOfAtom.
     */
    public static List<MElectronContainer> collectLonePairsLikeContainersOfAtom(MolAtom ma) {
        List<MElectronContainer> ret = collectMElectronContainersOfAtom(ma);
        List<MElectronContainer> lonePairsLikeContainers = new ArrayList<MElectronContainer>();
        for(MElectronContainer mec : ret){
            if(mec.getPointRefCount() == 2)
                lonePairsLikeContainers.add(mec);
        }
        return lonePairsLikeContainers;
    }

    public static List<MElectronContainer> collectLonePairContainersOfAtom(MolAtom ma) {
        List<MElectronContainer> ret = collectMElectronContainersOfAtom(ma);
        List<MElectronContainer> lonePairsLikeContainers = new ArrayList<MElectronContainer>();
        for(MElectronContainer mec : ret){
            if(mec.isLonePair())
                lonePairsLikeContainers.add(mec);
        }
        return lonePairsLikeContainers;
    }

    public static List<MElectronContainer> collectRadicalContainersOfAtom(MolAtom ma) {
        List<MElectronContainer> ret = collectMElectronContainersOfAtom(ma);
        List<MElectronContainer> radicals = new ArrayList<MElectronContainer>();
        for(MElectronContainer mec : ret){
            if(mec.isRadical())
                radicals.add(mec);
        }
        return radicals;
    }

    /**
     * Only single-electron containers; two-electron radicals are found by
     * collectRadicalContainersOfAtom instead.
     */
    public static List<MElectronContainer> collectRadicalsLikeContainersOfAtom(MolAtom ma) {
        List<MElectronContainer> ret = collectMElectronContainersOfAtom(ma);
        List<MElectronContainer> radicalLikeContainers = new ArrayList<MElectronContainer>();
        for(MElectronContainer mec : ret){
            if(mec.getPointRefCount() == 1)
                radicalLikeContainers.add(mec);
        }
        return radicalLikeContainers;
    }

    public MElectron getClosestMElectronRef(DPoint3 startPoint) {
        return getClosestMElectronRef(startPoint, null);
    }

    /**
     * Compares 2D distances under ct. Ties keep the earlier electron, and the stored reference is
     * returned, not a copy.
     */
    public MElectron getClosestMElectronRef(DPoint3 startPoint, CTransform3D ct) {
        if(electrons.length == 0){
            throw new IllegalStateException("This is an empty container, you can not request MElectrons from it.");
        }
        MElectron minimal = electrons[0];
        double mindist = minimal.getLocation(ct).distance2D(startPoint);
        for(int i = 1;i<electrons.length;++i){
            MElectron currentMin = electrons[i];
            double currentMinDist = currentMin.getLocation(ct).distance2D(startPoint);
            if(currentMinDist < mindist){
                minimal = currentMin;
                mindist = currentMinDist;
            }
        }
        return minimal;
    }

    public void updateDifLoc(DPoint3[] distVectors) {
        // One vector per electron, applied in array order.
        if(distVectors.length != electrons.length){
            throw new IllegalArgumentException("We can only update all MElectrons together " +
                    "with the equal number of coords. We have "+ electrons.length + " MElectrons " +
                                                   "and "+distVectors.length + " coords");
        }
        for(int i = 0; i < electrons.length; ++i){
            electrons[i].updateDifLoc(distVectors[i]);
        }
    }

    /**
     * Searches the containers of the electron's atom by identity and returns null if none holds
     * this exact object.
     */
    public static MElectronContainer getContainerOfMelectron(MElectron electron) {
        List<MElectronContainer> containers = collectMElectronContainersOfAtom(electron.getAtom());
        for(MElectronContainer container : containers){
            if(container.contains(electron)){
                return container;
            }
        }
        return null;
    }

    @Override
    public boolean isSelected (){
        // The container counts as selected when any one of its electrons is selected.
        for(MElectron e : electrons){
            if(e.isSelected())
                return true;
        }
        return false;
    }
}
