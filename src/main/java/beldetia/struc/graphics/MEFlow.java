package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.util.EFlowPlacementValidators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the arc-pushing arrow which describes electron flow
 * in a molecular structure. The electron flow starts in the "source" (a point
 * or atom or bond) and ends in the "sink" (a point or atom or bond) of the
 * arrow. Both source and sink are stored internally as MPoint references (the
 * arrow itself is a special polyline object with exactly two points).
 */
public class MEFlow extends MPolyline
{
    private static final String BASE_ELECTRON_INDEX_IN_CONTAINER = "baseElectronIndexInContainer";

    private static final String BASE_ELECTRON_CONTAINER_INDEX = "baseElectronContainerIndex";

    public static final String lonePairState = "lonePairState";
    
    public static final String radicalState = "radicalState";
    
    private static final long serialVersionUID = 891769518407563834L;

    public static final int E_SOURCE = 0;
    public static final int E_SINK = 1;

    /**
     * These are the direction selectors passed to getEFlowsByDirection.
     */
    private static final int FROMATOM = 0;
    private static final int TOATOM = 1;
    private static final int FROM_OR_TO_ATOM = 2;

    /**
     * Index of the electron container of the source atom which has been used
     * for this MEFlow. Value -1 means that no container of the source atom
     * has been used.
     */
    private int baseElectronContainerIndex = -1;

    /**
     * Index of the electron which has been used for the current EFlow in the
     * connected MElectronContainer.
     */
    private int baseElectronIndexInContainer = 0;

    public MEFlow()
    {
        this(null, null, 2);
    }

    public MEFlow(final int type)
    {
        this(null, null, type);
    }

    public MEFlow(final MPoint p1, final MPoint p2, final int type)
    {
        super(p1, p2, null, null);
        // Type E_SINK stores flags 2, which makes a one-electron flow. Any other type stores 0, so
        // MEFlow(), which passes type 2, gives a two-electron flow.
        setArrowFlags(E_SINK, type == E_SINK? 2 : 0);
        setArrowLength(E_SINK, 0.6);
        setArrowWidth(E_SINK, 0.5);
        setArcAngle(140.0);
    }

    /**
     * Retrieves the number of electrons which move along the EFlow, based on
     * the arrow flags of the sink end.
     * @return 1 if the sink arrow flags mark a single electron flow,
     * 2 otherwise.
     */
    public int getNumElectrons(){
        // Only bits 1 and 2 of the sink flags decide the count. A masked value of 2 or 4 means one
        // electron; 0 or 6 means two.
        int lineflags = this.getArrowFlags(E_SINK) & 0x6;
        if (lineflags == 2 || lineflags == 4) {
            return 1;
        }
        return 2;
    }

    @Override
    public MPoint getPoint(int i){
        MPoint p = super.getPoint(i);
        // This getter also rewrites the source. A single-atom MAtomSetPoint is replaced by an
        // MEFlowBasePoint that carries the current base container and electron indices. The new
        // pair is stored with setPoints, so later calls return the base point directly. Atom sets
        // of two or more are left unchanged.
        if(i == E_SOURCE && p instanceof MAtomSetPoint) {
            final MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
            if (atoms.length == 1) {
                final MPoint oSink = getPointRef(1, null);
                p = new MEFlowBasePoint(atoms[0], oSink);
                ((MEFlowBasePoint) p).setBaseElectronContainerIndex(getBaseElectronContainerIndex());
                ((MEFlowBasePoint) p).setBaseElectronIndexInContainer(getBaseElectronIndexInContainer());
                setPoints(new MPoint[]{p, oSink});
            }
        }
        return p;
    }

    protected MEFlow(MEFlow o){
        super(o);
        this.setBaseElectronContainerIndex(o.baseElectronContainerIndex);
        this.setBaseElectronIndexInContainer(o.baseElectronIndexInContainer);
    }

    @Override
    public MEFlow clone() {
        return (MEFlow)super.clone();
    }

    /**
     * Get the source or sink molecule object
     *
     * @param idx source or sink index; 0 = source, 1 = sink
     * @return Molecule object or {@code null}
     */
    public Object getMolObject(int idx)
    {
        // An index beyond the stored points gives null rather than an exception.
        MPoint p = (idx < getPointRefCount()) ? getPointRef(idx, null) : null;
        if (p != null && p instanceof MAtomSetPoint) {
            MolAtom[] atoms = ((MAtomSetPoint)p).getAtoms();
            // One atom makes an atom end. More atoms give the bond between the first two, or, when
            // they are not bonded, the atom array itself, which isIncipBond recognises.
            if (atoms.length == 1) {
                return atoms[0];
            }
            else {
                MolBond b = atoms[0].getBondTo(atoms[1]);
                return b != null ? b : atoms;
            }
        } else if (p != null && p instanceof MEFlowBasePoint){
            return ((MEFlowBasePoint) p).getAtom();
        }
        return null;
    }

    @Override
    public int getPointRefCount() {
        return points.length;
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException
    {
        // Version 1 writes the base electron container and electron indices after the version
        // byte; version 0 wrote the byte alone.
        oos.writeByte(1);
        oos.writeInt(baseElectronContainerIndex);
        oos.writeInt(baseElectronIndexInContainer);
    }

    private void readObject(ObjectInputStream s)
            throws IOException
    {

        // Any version above 1 is rejected with an IOException. A version 0 flow recorded no
        // container, so it reads as -1 and 0.
        int version = s.readByte();
        if (version > 1) {
            throw new IOException(
                    "Cannot deserialize EFlow object with future version ("
                            + version + ")");
        }
        setBaseElectronContainerIndex(version > 0 ? s.readInt() : -1);
        setBaseElectronIndexInContainer(version > 0 ? s.readInt() : 0);
    }

    public Object getSource()
    {
        return getMolObject(E_SOURCE);
    }

    public Object getSink()
    {
        return getMolObject(E_SINK);
    }

    public boolean sourceIsAtom()
    {
        return isAtom(getSource());
    }

    public boolean sinkIsAtom()
    {
        return isAtom(getSink());
    }

    public static boolean isAtom(Object o)
    {
        return o instanceof MolAtom || o instanceof  MEFlowBasePoint;
    }

    public boolean sourceIsBond()
    {
        return isBond(getSource());
    }

    public boolean sinkIsBond()
    {
        return isBond(getSink());
    }

    public static boolean isBond(Object o)
    {
        return o instanceof MolBond;
    }

    public boolean sinkIsIncipBond()
    {
        return isIncipBond(getSink());
    }

    public static boolean isIncipBond(Object o)
    {
        return o instanceof MolAtom[];
    }

    public MolAtom getSourceAtom()
    {
        return getAtom(getSource());
    }

    public MolAtom getSinkAtom()
    {
        return getAtom(getSink());
    }

    public static MolAtom getAtom(Object o)
    {
        MolAtom retVal;
        if (o instanceof MolAtom) {
            retVal = (MolAtom)o;
        } else if (o instanceof MEFlowBasePoint){
            retVal = ((MEFlowBasePoint) o).getAtom();
        } else {
            retVal = null;
        }
        return retVal;
    }

    public static MolBond getBond(Object o)
    {
        return (o instanceof MolBond)? (MolBond)o : null;
    }

    public MolBond getSourceBond()
    {
        return getBond(getSource());
    }

    public MolBond getSinkBond()
    {
        return getBond(getSink());
    }

    /**
     * Returns atoms represented by the source (an atom or a bond).
     * @return An array of {@link MolAtom}s or an empty array if the source is empty.
     */
    public MolAtom[] getSourceAtoms()
    {
        return getAtoms(getSource());
    }

    /**
     * Returns atoms represented by the sink (an atom or a bond).
     * @return An array of {@link MolAtom}s or an empty array if the sink is empty.
     */
    public MolAtom[] getSinkAtoms()
    {
        return getAtoms(getSink());
    }

    /**
     * Returns atoms referring by an {@code Object} (an atom or a bond).
     * @param o The object to take atoms from.
     * @return An array of {@link MolAtom}s or an empty array if the given object is not
     * an atom or not a bond.
     */
    public static MolAtom[] getAtoms(Object o)
    {
        MolAtom[] as;
        if (isAtom(o))
        {
            as = new MolAtom[]{getAtom(o)};

        } else if(isBond(o)){
            MolBond bond = (MolBond)o;
            as = new MolAtom[]{bond.getAtom1(), bond.getAtom2()};

        } else if(isIncipBond(o)){
            as = (MolAtom[])o;
        } else {
            as = new MolAtom[]{};
        }
        return  as;
    }

    /**
     * Retrieves the {@link MEFlow}s which are connected to the given
     * {@link MolAtom} in any way.
     * @param atom The atom the connected {@link MEFlow} are referred to.
     * @return A {@code List} of the connected {@link MEFlow}s, or an empty
     * list if there are no connected {@link MEFlow}s.
     */
    public static List<MEFlow> getEFlowsOfAtom(final MolAtom atom){
        return getEFlowsByDirection(atom, FROM_OR_TO_ATOM);
    }

    /**
     * Retrieves the {@link MEFlow}s which start from the given {@link MolAtom}.
     * @param atom The atom from which the {@link MEFlow}s are starting.
     * @return A {@code List} of the {@link MEFlow}s which are starting from the
     * given {@link MolAtom}, or an empty list if there are no {@link MEFlow}s
     * starting from the given atom.
     */
    public static List<MEFlow> getEFlowsFromAtom(final MolAtom atom){
        return getEFlowsByDirection(atom, FROMATOM);
    }

    /**
     * Retrieves the connected {@link MEFlow}s which go to the given {@link MolAtom}
     * end (e.g. to an end atom, as the final electron flow destination).
     * @param atom The atom to which the required {@link MEFlow}s are end (and so,
     * as electron flow destination).
     * @return A {@code List} of the {@link MEFlow}s which are arrive to the given
     * {@link MolAtom}, or an empty list if there are no {@link MEFlow}s finished
     * at the given atom.
     */
    public static List<MEFlow> getEFlowsToAtom(final MolAtom atom){
        return getEFlowsByDirection(atom, TOATOM);
    }

    private static List<MEFlow> getEFlowsByDirection(final MolAtom atom, final int direction) {
        // An atom with no parent or no document has no flows, and a new empty list is returned.
        if(null == atom.getParent() || null == MDocumentUtil.getDocumentOfAtom(atom)){
            return new ArrayList<MEFlow>();
        } else {
            return collectSuitableEFlows(atom, direction);
        }
    }

    private static List<MEFlow> collectSuitableEFlows(final MolAtom atom, final int direction){
        // Collect EFlows to keep:
        final List<MEFlow> eFlows = new ArrayList();
        final MDocument doc = MDocumentUtil.getDocumentOfAtom(atom);
        // Every object in the document is scanned, so the cost grows with the document size.
        for (int i=0; i<doc.getObjectCount();i++){
            if (doc.getObject(i) instanceof MEFlow &&
                    eFlowFitsDirection(atom, (MEFlow) doc.getObject(i), direction)){
                eFlows.add((MEFlow)doc.getObject(i));
            }
        }
        return eFlows;
    }

    private static boolean eFlowFitsDirection(MolAtom atom, MEFlow eF, int direction){
        assert direction == FROMATOM
                || direction == TOATOM
                || direction == FROM_OR_TO_ATOM;
        MPoint[] points = eF.getPoints();
        if (direction == FROMATOM){
            // A source already turned into an MEFlowBasePoint is matched by its atom, since it is
            // no longer an atom set.
            return points[E_SOURCE] instanceof MEFlowBasePoint
                    ? ((MEFlowBasePoint) points[E_SOURCE]).getAtom() == atom
                    : eF.sourceIsAtom() && points[E_SOURCE].containsAtom(atom);
        } else if (direction == TOATOM){
            // The length check covers a flow that holds only a source point.
            return eF.sinkIsAtom() && points.length >= 2 && points[E_SINK].containsAtom(atom);
        } else if (direction == FROM_OR_TO_ATOM){
            return (eF.sourceIsAtom() && points[E_SOURCE].containsAtom(atom))
                    || (points.length >= 2 && eF.sinkIsAtom() &&
                        points[E_SINK].containsAtom(atom));
        }
        return  false;
    }

    public void setSkipsToEndPoints() {
            EflowSkipCalculator.setSkipTo(this);
    }

    /**
     * Sets the {@link MElectron} which will get lost after executing this
     * EFlow (as the electron's {@link MElectronContainer}'s eletrons are
     * getting lost one by one with every further EFlows drawn, with this
     * we can select the electron in every case with which we would like
     * to make the EFlow with.
     * @param oStart A {@link MolAtom} which stands as the EFlow's
     * start point's atom.
     * @param doc The MDocument that contains the electron on the atom.
     */
    public void setBaseElectronContainer(MolAtom oStart, MDocument doc){
        // Only the current source atom can give electrons; any other atom is ignored.
        if (oStart != this.getSourceAtom()){
            return;
        }
        final List<MElectronContainer> eCs = MElectronContainer.
                collectMElectronContainersOfAtom(oStart);
        // An index that already falls inside the atom's container list is kept, so calling this
        // again does not occupy a second electron.
        if (this.getBaseElectronContainerIndex() > -1
                && this.getBaseElectronContainerIndex() < eCs.size()){
            return;
        }
        if (getNumElectrons() == 1){
            // Radical containers (one point, exactly one free electron) are tried first. The index
            // guard makes only the first match count, even though the loop keeps running.
            for (MElectronContainer eC : eCs){
                if (this.getBaseElectronContainerIndex() < 0
                        && eC.getPointRefCount() == 1
                        && eC.getFreeElectronCount() == 1){
                    eC.setContainerFull();
                    this.setBaseElectronContainerIndex(eCs.indexOf(eC));
                    this.setBaseElectronIndexInContainer(0);
                }
            }
            // This is the fallback when no radical was free. The first two-point container with at
            // least one free electron gives one electron: slot 0 when it is free, otherwise slot
            // 1.
            if (this.getBaseElectronContainerIndex() < 0){
                for (MElectronContainer eC : eCs){
                    if (this.getBaseElectronContainerIndex() < 0
                            && eC.getPointRefCount() == 2
                            && eC.getFreeElectronCount() >= 1){
                        // Here and in the two-electron branch the index comes from the document's
                        // chemical structure, while the radical branch uses the position in eCs.
                        this.setBaseElectronContainerIndex(doc.getMChemicalStruct()
                                .getMElectronContainerIndexInAtom(oStart, eC));
                        // Take the first free electron of the pair:
                        if (!eC.isOccupied(0)){
                            eC.setOccupied(0);
                            this.setBaseElectronIndexInContainer(0);
                        } else {
                            eC.setOccupied(1);
                            this.setBaseElectronIndexInContainer(1);
                        }
                    }
                }
            }
        } else if (this.getNumElectrons() == 2){
            // A two-electron flow takes only a two-point container whose two electrons are both
            // free, and then marks it full.
            for (MElectronContainer eC : eCs){
                if (this.getBaseElectronContainerIndex() < 0
                        && eC.getPointRefCount() == 2
                        && eC.getFreeElectronCount() == 2){
                    eC.setContainerFull();
                    this.setBaseElectronContainerIndex(doc.getMChemicalStruct()
                            .getMElectronContainerIndexInAtom(oStart, eC));
                    // This runs after setBaseElectronContainerIndex, which has just set the
                    // electron index to -1 for this two-electron flow, so the stored value ends up
                    // as 0.
                    this.setBaseElectronIndexInContainer(0);
                }
            }
        }
    }

    /**
     * Sets the index of the connected {@link MElectronContainer} back to -1,
     * if the given atom is the source atom.
     * @param oStart The given {@link MolAtom}
     * @param doc The MDocument that contains the given source atom.
     */
    public void resetBaseElectronContainer(MolAtom oStart, MDocument doc){
        // There is nothing to release when no container is recorded or the atom is not the source.
        if (this.getBaseElectronContainerIndex() < 0
                || oStart != getSourceAtom()){
            return;
        }
        // The index is looked up in the document's container list for the atom. A null list skips
        // the freeing, but the indices are still reset below.
        final List<MElectronContainer> eCs = doc.getMChemicalStruct().
                getElectronContainersOf(oStart);
        if (eCs != null) {
            // One electron frees only the recorded slot; two electrons free the whole container.
            if (getNumElectrons() == 1) {
                MElectronContainer connEC = eCs.get(getBaseElectronContainerIndex());
                connEC.setFree(getBaseElectronIndexInContainer());
            } else if (getNumElectrons() == 2) {
                eCs.get(this.getBaseElectronContainerIndex()).setContainerFree();
            }
        }
        // For two electrons this call also sets the electron index to -1. The next line must stay
        // after it so the flow ends with the pair (-1, 0).
        this.setBaseElectronContainerIndex(-1);
        this.setBaseElectronIndexInContainer(0);
    }

    public int getBaseElectronContainerIndex() {
        return baseElectronContainerIndex;
    }

    /**
     * Sets the index of the {@link MElectronContainer} which stores the
     * electron used for this EFlow. If this EFlow is already drawn, then it
     * updates the index of the used electron container in the EFlowBasePoint
     * too.
     * @param baseElectronContainerIndex The new index of the electron
     * container which stores the used electron for this EFlow.
     */
    public void setBaseElectronContainerIndex(int baseElectronContainerIndex) {
        this.baseElectronContainerIndex = baseElectronContainerIndex;
        if (ifBasePointCanBeUpdated()){
            ((MEFlowBasePoint)points[0]).setBaseElectronContainerIndex(
                    this.baseElectronContainerIndex);
        }
        // For a two-electron flow the whole container is used, so the electron index is forced to
        // -1 here. A caller that wants a specific electron index must set it after this call, as
        // setBaseElectronContainer, resetBaseElectronContainer, releaseBaseMElectrons and
        // copyProperties do.
        if (getNumElectrons() == 2){
            this.setBaseElectronIndexInContainer(-1);
        }
    }

    /**
     * Get which electron of the base point's container is used for this EFlow.
     * @return The index of the electron.
     */
    public int getBaseElectronIndexInContainer() {
        return baseElectronIndexInContainer;
    }

    /**
     * Sets which electron of the base point's container is used for this EFlow.
     * If this EFlow is already drawn, then it updates the EFlowBasePoint too.
     * @param baseElectronIndexInContainer The new index of the electron.
     */
    public void setBaseElectronIndexInContainer(int baseElectronIndexInContainer) {
        this.baseElectronIndexInContainer = baseElectronIndexInContainer;
        if (ifBasePointCanBeUpdated()){
            ((MEFlowBasePoint)points[0]).setBaseElectronIndexInContainer(
                    this.baseElectronIndexInContainer);
        }
    }

    private boolean ifBasePointCanBeUpdated(){
        // Base point fields are kept in sync only for a two-point flow whose source getPoint has
        // already replaced with an MEFlowBasePoint.
        return points != null && points.length == 2 && points[0] instanceof MEFlowBasePoint;
    }

    @Deprecated
    public static MolAtom[] getValidSourceAtomsForMolecule(Molecule mol)
    {
        return EFlowPlacementValidators.getValidSourceAtoms(mol);
    }

    @Deprecated
    public static MolBond[] getValidSourceBondsForMolecule(Molecule mol)
    {
        return EFlowPlacementValidators.getValidSourceBonds(mol);
    }

    @Deprecated
    public static MolAtom[][] getValidSourceAtomPairsForMolecule(Molecule mol)
    {
        return EFlowPlacementValidators.getValidSourceAtomPairs(mol);
    }

    @Deprecated
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule mol, MolAtom src)
    {
        return EFlowPlacementValidators.getValidSinkAtoms(mol, src);
    }

    @Deprecated
    public static MolAtom[] getValidSinkAtomsForMolecule(Molecule mol, MolBond src)
    {
        return EFlowPlacementValidators.getValidSinkAtoms(mol, src);
    }

    @Deprecated
    public static MolBond[] getValidSinkBondsForMolecule(Molecule mol, MolAtom src)
    {
        return EFlowPlacementValidators.getValidSinkBonds(mol, src);
    }

    @Deprecated
    public static MolBond[] getValidSinkBondsForMolecule(Molecule mol, MolBond src)
    {
        return EFlowPlacementValidators.getValidSinkBonds(mol, src);
    }

    @Deprecated
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule mol, MolAtom src)
    {
        return EFlowPlacementValidators.getValidSinkAtomPairs(mol, src);
    }

    @Deprecated
    public static MolAtom[][] getValidSinkAtomPairsForMolecule(Molecule mol, MolBond src)
    {
        return EFlowPlacementValidators.getValidSinkAtomPairs(mol, src);
    }

    @Deprecated
    public static boolean isValidSourceForMolecule(Object src, Molecule mol)
    {
        if (src instanceof MolAtom)
        {
            return EFlowPlacementValidators.isValidSource((MolAtom)src, mol);
        }
        if (src instanceof MolBond)
        {
            return EFlowPlacementValidators.isValidSource((MolBond)src, mol);
        }
        if (src instanceof MolAtom[])
        {
            return EFlowPlacementValidators.isValidSource((MolAtom[])src, mol);
        }
        return false;
    }

    @Deprecated
    public static boolean isValidSourceAndSinkForMolecule(Object src, Object dst, Molecule mol)
    {
        if (src instanceof MolAtom && dst instanceof MolAtom)        return EFlowPlacementValidators.isValidFlow((MolAtom)src,    (MolAtom)dst, mol);
        if (src instanceof MolAtom && dst instanceof MolBond)        return EFlowPlacementValidators.isValidFlow((MolAtom)src,    (MolBond)dst, mol);
        if (src instanceof MolAtom && dst instanceof MolAtom[])      return EFlowPlacementValidators.isValidFlow((MolAtom)src,    (MolAtom[])dst, mol);
        if (src instanceof MolBond && dst instanceof MolAtom)        return EFlowPlacementValidators.isValidFlow((MolBond)src,    (MolAtom)dst, mol);
        if (src instanceof MolBond && dst instanceof MolBond)        return EFlowPlacementValidators.isValidFlow((MolBond)src,    (MolBond)dst, mol);
        if (src instanceof MolBond && dst instanceof MolAtom[])      return EFlowPlacementValidators.isValidFlow((MolBond)src,    (MolAtom[])dst, mol);
        if (src instanceof MolAtom[] && dst instanceof MolAtom)      return EFlowPlacementValidators.isValidFlow((MolAtom[])src,  (MolAtom)dst, mol);
        if (src instanceof MolAtom[] && dst instanceof MolBond)      return EFlowPlacementValidators.isValidFlow((MolAtom[])src,  (MolBond)dst, mol);
        if (src instanceof MolAtom[] && dst instanceof MolAtom[])    return EFlowPlacementValidators.isValidFlow((MolAtom[])src,  (MolAtom[])dst, mol);
        return false;
    }

    /**
     * Distance of a point from this arc-typed EFlow. The logic is as follows:
     * - Collect the center, radius, and relevant points for the arc,
     * - Calculate the angles of the arc endpoints, the arc midpoint and the
     * given point, seen from the arc center.
     * - If the given point and the arc midpoint are on the same side of the
     * endpoint angles, return the distance from the arc,
     * - otherwise return the distance of the nearest endpoint of the arc.
     *
     * @param x X coordinate of a point.
     * @param y Y coordinate of a point.
     * @param tran The transformation to use on parameter coordinates.
     * @return The distance between this arc-typed EFlow and the point.
     */
    @Override
    public double distanceFrom(double x, double y, CTransform3D tran)
    {
        double gAngle = getArcAngle();

        DPoint3 tmp1 = new DPoint3(x, y, 0.0);
        DPoint3 tmp2 = getPointRef(0, null).getLocation(tran);
        DPoint3 tmp3 = getPointRef(1, null).getLocation(tran);

        DPoint3 mid = getMidPointLocation(E_SOURCE, tran);

        DPoint3 cent = getArcCenter(tmp2, tmp3, -gAngle);
        double radius = getArcRadius(tmp2, tmp3, -gAngle);

        double gST = Math.atan2(tmp3.y - cent.y, tmp3.x - cent.x);
        double gSM = Math.atan2(mid.y - cent.y, mid.x - cent.x);
        double gSE = Math.atan2(tmp2.y - cent.y, tmp2.x - cent.x);
        double gMP = Math.atan2(tmp1.y - cent.y, tmp1.x - cent.x);
        // atan2 gives angles in (-pi, pi], so the drawn arc is either the interval between the two
        // endpoint angles or its complement across the wrap. Testing the arc midpoint with the
        // same interval tells which one it is. If the point lies on the same side as the midpoint,
        // its distance is the gap to the circle, |distance to center - radius|. Otherwise it is
        // the distance to the nearer endpoint.
        return (inBetween(gST, gSE, gMP) && inBetween(gST, gSE, gSM))
                || (!inBetween(gST, gSE, gMP) && !inBetween(gST, gSE, gSM))
                ? Math.abs(cent.distance2D(tmp1) - radius)
                : Math.min(tmp2.distance2D(tmp1), tmp3.distance2D(tmp1));
    }

    /**
     * The comparisons are strict for either order of the two bounds, so an angle exactly on an
     * endpoint counts as outside.
     */
    private boolean inBetween(double gST, double gSE, double gMP){
        return gST < gSE ? gST < gMP && gMP < gSE
                : gSE < gMP && gMP < gST;
    }

    @Override
    public void copyProperties(MPolyline obj2copy)
    {
        MEFlow mEFlow = (MEFlow) obj2copy;
        // This copies from this flow into obj2copy, which must be an MEFlow or the cast throws.
        // The electron index is set after the container index, so the -1 reset for two-electron
        // flows does not survive the copy.
        super.copyProperties(mEFlow);
        mEFlow.setBaseElectronContainerIndex(this.baseElectronContainerIndex);
        mEFlow.setBaseElectronIndexInContainer(this.baseElectronIndexInContainer);
    }

    @Override
    public String getAttribute(String key)
    {
        if (BASE_ELECTRON_CONTAINER_INDEX.equals(key)){
            return Integer.toString(this.getBaseElectronContainerIndex());
        }
        if (BASE_ELECTRON_INDEX_IN_CONTAINER.equals(key)){
            return Integer.toString(this.getBaseElectronIndexInContainer());
        }
        return super.getAttribute(key);
    }

    @Override
    public void addAttributeKeys(List<String> keys)
    {
        super.addAttributeKeys(keys);
        // The container key is listed before the electron key, so attributes replayed in this
        // order set the electron index last.
        keys.add(BASE_ELECTRON_CONTAINER_INDEX);
        keys.add(BASE_ELECTRON_INDEX_IN_CONTAINER);
    }

    @Override
    public void setAttribute(String key, String value)
    {
        if (BASE_ELECTRON_CONTAINER_INDEX.equals(key))
        {
            // Integer.parseInt throws NumberFormatException for a non-numeric value. If this key
            // is applied after BASE_ELECTRON_INDEX_IN_CONTAINER, a two-electron flow's electron
            // index becomes -1 again.
            setBaseElectronContainerIndex(Integer.parseInt(value));
        }
        else if (BASE_ELECTRON_INDEX_IN_CONTAINER.equals(key))
        {
            setBaseElectronIndexInContainer(Integer.parseInt(value));
        }
        else
        {
            super.setAttribute(key, value);
        }
    }

    /**
     * Get a clone of the used {@link MElectron} if it is an EFlow connected
     * to a general radical {@link MElectron} instead of a {@link MolAtom}
     * or a {@link MolBond}.
     * @return A clone of the used {@link MElectron} in MolAtom/MolBond but
     * not in MEFlow, {@code null} otherwise.
     */
    public MElectron getMElectron(){
        MElectron refToUsedMElectron = this.getMElectronRef();
        return refToUsedMElectron != null ? refToUsedMElectron.clone() : null;
    }

    /**
     * Return the reference of the used {@link MElectron} if it is an EFlow
     * connected to a general radical {@link MElectron} instead of a
     * {@link MolAtom} or a {@link MolBond}.
     * @return A reference to the used {@link MElectron} in MolAtom/MolBond but
     * not in MEFlow, {@code null} otherwise.
     */
    public MElectron getMElectronRef(){
        // Only single-electron flows refer to one electron, and the electron index also serves as
        // the point index inside the container.
        if (this.getNumElectrons() == 1){
            MElectronContainer baseEC = this.getMElectronContainer();
            return  baseEC != null
                    ? baseEC.getPointRef(this.getBaseElectronIndexInContainer(),
                        null)
                    : null;
        }
        return null;
    }

    /**
     * Returns the electron's {@link MElectronContainer} of an electron, which
     * one will be used (cloned) in this EFlow (in case of a general radical
     * electron).
     * @return The electron's {@link MElectronContainer} which is connected to
     * this EFlow, {@code null} if there is no connection.
     */
    public MElectronContainer getMElectronContainer(){
        MElectronContainer baseEC = null;
        if (this.getBaseElectronContainerIndex() > -1){
            // Any failure here, such as an index outside the list or a missing source atom, is
            // swallowed and yields null.
            try {
                List<MElectronContainer> sourceECs = MElectronContainer.
                        collectMElectronContainersOfAtom(this.getSourceAtom());
                baseEC = sourceECs.get(this.getBaseElectronContainerIndex());
            } catch (Exception e){
                // Do nothing.
            }
        }
        return baseEC;
    }

    /**
     * Releases one or two {@link MElectron}s from its {@link MElectronContainer}
     * which are used for this EFlow (depending on what is/was the EFlow
     * connected to: general radical {@link MElectron} or lone pair represented
     * by an {@link MElectronContainer}) and sets the {@link #baseElectronContainerIndex}
     * field back to -1, telling that this {@link MEFlow} does not have a used
     * electron container.
     */
    public void releaseBaseMElectrons(){
        MElectronContainer directEC = this.getMElectronContainer();
        if (directEC != null){
            if (this.getNumElectrons() == 1){
                directEC.setFree(this.getBaseElectronIndexInContainer());
            } else {
                directEC.setContainerFree();
            }
        }
        // The order matches resetBaseElectronContainer: the container index is cleared first, then
        // the electron index is set back to 0.
        this.setBaseElectronContainerIndex(-1);
        this.setBaseElectronIndexInContainer(0);
    }

    /**
     * Releases the base electrons only when the removed atom is the source
     * atom of this EFlow; the points are left unchanged.
     *
     * @param atom The reference of the actual atom.
     */
    @Override
    public void removeAtom(MolAtom atom) {
        // Only a removed source atom gives back its electrons. The points stay in place, and a
        // removed sink atom changes nothing here.
        if ( this.sourceIsAtom() && this.getSourceAtom() == atom ) {
            this.releaseBaseMElectrons();
        }
    }

    /**
     * Does nothing, so that no {@link MPoint} of this EFlow is cut.
     *
     * @param doc The actual MDocument
     */
    @Override
     public void removeNotify(MDocument doc){
    }
}
