package beldetia.marvin.io.formats.cml;

import beldetia.formats.MolFormatException;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlowBasePoint;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads the graphics objects of an MRV document and their points. Points that refer to atoms or
 * to other objects are kept with their references until the whole document is read, and are
 * resolved then by {@link #resolvePoints}.
 */
public class MObjectReader {

    /**
     * A point that stands for a sticky point of another object until that object is known.
     */
    private static class ObjectRefPoint extends MPoint {
        private static final long serialVersionUID = 1L;

        final String ref;
        final int pos;
        final boolean rectangle;

        ObjectRefPoint(String ref, int pos, boolean rectangle) {
            super(0, 0);
            this.ref = ref;
            this.pos = pos;
            this.rectangle = rectangle;
        }
    }

    /**
     * Sets the points and the attributes of an object and registers it by its id.
     *
     * @param attrs       the attributes and fields of the object's element
     * @param obj         the object
     * @param idObjectMap objects by id, or null
     * @param points      the points read from the element
     */
    static void initGraphicsObject(Map<String, String> attrs, MObject obj,
                                   Map<String, MObject> idObjectMap, MPoint[] points) {
        if (obj instanceof MElectronContainer) {
            MElectron[] electrons = new MElectron[points.length];
            for (int i = 0; i < points.length; i++) {
                electrons[i] = (MElectron) points[i];
            }
            ((MElectronContainer) obj).setMElectrons(electrons);
        } else if (obj instanceof MPolyline && points.length > 0) {
            ((MPolyline) obj).setPoints(points);
        }
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (!e.getKey().equals("id")) {
                obj.setAttribute(e.getKey(), e.getValue());
            }
        }
        String id = attrs.get("id");
        if (idObjectMap != null && id != null) {
            idObjectMap.put(id, obj);
        }
    }

    /**
     * Reads an MAtomSetPoint. Its atoms are set when the document is read.
     *
     * @param atomSetPoints the points waiting for their atoms, or null
     * @param stopAtEnd     whether the point ends the object; the point is added to the end of
     *                      the points either way
     * @return the points waiting for their atoms
     */
    static List<Object> readMAtomSetPoint(List<Object> atomSetPoints, boolean stopAtEnd, List<MPoint> points,
                                          String atomRefs, double[] weights) {
        MAtomSetPoint p = new MAtomSetPoint();
        if (weights != null) {
            p.setWeights(weights);
        }
        return addAtomSetPoint(atomSetPoints, points, p, atomRefs);
    }

    /**
     * Reads an MElectron. Its atoms are set when the document is read.
     */
    static List<Object> readMElectron(List<Object> atomSetPoints, boolean stopAtEnd, List<MPoint> points,
                                      String atomRefs, double[] difLoc) {
        MElectron e = new MElectron();
        if (difLoc != null) {
            e.setDifLoc(difLoc);
        }
        return addAtomSetPoint(atomSetPoints, points, e, atomRefs);
    }

    private static List<Object> addAtomSetPoint(List<Object> atomSetPoints, List<MPoint> points,
                                                MAtomSetPoint p, String atomRefs) {
        if (atomSetPoints == null) {
            atomSetPoints = new ArrayList<Object>();
        }
        atomSetPoints.add(new Object[] {p, atomRefs});
        points.add(p);
        return atomSetPoints;
    }

    /**
     * Reads the base point of an electron flow arrow. Its atom is set when the document is read.
     */
    static List<Object> readMEFlowBasePoint(List<Object> basePoints, boolean stopAtEnd, List<MPoint> points,
                                            String atomRef) {
        if (basePoints == null) {
            basePoints = new ArrayList<Object>();
        }
        MEFlowBasePoint p = new MEFlowBasePoint();
        basePoints.add(new Object[] {p, atomRef});
        points.add(p);
        return basePoints;
    }

    /**
     * Reads a middle point of a polyline given by its id.
     */
    static void readMMidPoint(boolean stopAtEnd, List<MPoint> points, String pos, String lineRef)
            throws MolFormatException {
        points.add(new ObjectRefPoint(lineRef, pos != null ? readInt(pos) : 0, false));
    }

    /**
     * Reads a handle of a rectangle given by its id.
     */
    static void readMRectanglePoint(boolean stopAtEnd, List<MPoint> points, String pos, String rectRef)
            throws MolFormatException {
        points.add(new ObjectRefPoint(rectRef, pos != null ? readInt(pos) : 0, true));
    }

    static void readMPoint(boolean stopAtEnd, List<MPoint> points, String x, String y, String z)
            throws MolFormatException {
        points.add(new MPoint(readDouble(x), readDouble(y), z != null ? readDouble(z) : 0));
    }

    static MPoint[] toArray(List<MPoint> points) {
        return points.toArray(new MPoint[points.size()]);
    }

    private static int readInt(String s) throws MolFormatException {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("invalid point position \"" + s + "\"");
        }
    }

    private static double readDouble(String s) throws MolFormatException {
        try {
            return Double.parseDouble(s);
        } catch (NullPointerException | NumberFormatException e) {
            throw new MolFormatException("invalid point coordinate \"" + s + "\"");
        }
    }

    /**
     * Sets the atoms of the atom set points and electron flow base points, and puts the sticky
     * points of the objects in the place of their references.
     */
    static void resolvePoints(MDocument doc, Map objMap, List<Object> atomSetPoints, List<Object> basePoints)
            throws MolFormatException {
        if (atomSetPoints != null) {
            for (Object o : atomSetPoints) {
                Object[] entry = (Object[]) o;
                StringTokenizer st = new StringTokenizer((String) entry[1]);
                MolAtom[] atoms = new MolAtom[st.countTokens()];
                for (int i = 0; i < atoms.length; i++) {
                    atoms[i] = findAtom(doc, st.nextToken());
                }
                ((MAtomSetPoint) entry[0]).setAtoms(atoms);
            }
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MPolyline) {
                MPolyline line = (MPolyline) obj;
                MPoint[] points = line.getPoints();
                boolean changed = false;
                for (int j = 0; j < points.length; j++) {
                    if (points[j] instanceof ObjectRefPoint) {
                        points[j] = createStickyPoint((ObjectRefPoint) points[j], objMap);
                        changed = true;
                    }
                }
                if (changed) {
                    line.setPoints(points);
                }
            }
        }
        if (basePoints != null) {
            for (Object o : basePoints) {
                Object[] entry = (Object[]) o;
                MEFlowBasePoint p = (MEFlowBasePoint) entry[0];
                p.setStartEnd(findAtom(doc, (String) entry[1]), findOtherEnd(doc, p));
            }
        }
    }

    private static MPoint createStickyPoint(ObjectRefPoint p, Map objMap) throws MolFormatException {
        Object o = objMap.get(p.ref);
        if (p.rectangle && o instanceof MRectangle) {
            return new MRectanglePoint.Sticky((MRectangle) o, p.pos);
        } else if (!p.rectangle && o instanceof MPolyline) {
            return new MMidPoint.Sticky((MPolyline) o, p.pos);
        }
        throw new MolFormatException("Object " + p.ref + " referred by a point does not exist");
    }

    /**
     * Returns the other end of the arrow that starts or ends at the given point.
     */
    private static MPoint findOtherEnd(MDocument doc, MPoint p) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MPolyline) {
                MPoint[] points = ((MPolyline) obj).getPoints();
                if (points.length > 1 && points[0] == p) {
                    return points[points.length - 1];
                } else if (points.length > 1 && points[points.length - 1] == p) {
                    return points[0];
                }
            }
        }
        return null;
    }

    /**
     * Finds an atom given as "m&lt;molecule&gt;.a&lt;atom&gt;", both 1-based. The molecules of a
     * structure are numbered as written: the reaction components list by list, the R-group
     * root before the R-group members.
     */
    private static MolAtom findAtom(MDocument doc, String ref) throws MolFormatException {
        int dot = ref.indexOf(".a");
        int m;
        int a;
        try {
            m = Integer.parseInt(ref.substring(1, dot)) - 1;
            a = Integer.parseInt(ref.substring(dot + 2)) - 1;
        } catch (RuntimeException e) {
            throw new MolFormatException("invalid atom reference \"" + ref + "\"");
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MChemicalStruct) {
                List<MoleculeGraph> mols = new ArrayList<MoleculeGraph>();
                listMolecules(((MChemicalStruct) obj).getMoleculeGraph(), mols);
                if (m >= 0 && m < mols.size() && a >= 0 && a < mols.get(m).getAtomCount()) {
                    return mols.get(m).getAtom(a);
                }
            }
        }
        throw new MolFormatException("atom reference \"" + ref + "\" not found");
    }

    private static void listMolecules(MoleculeGraph graph, List<MoleculeGraph> mols) {
        if (graph instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) graph;
            for (int type : CMLImport.REACTION_LIST_IDS) {
                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    mols.add(rxn.getComponent(type, i));
                }
            }
        } else if (graph instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) graph;
            listMolecules(rg.getRoot(), mols);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    mols.add(rg.getRgroupMember(i, j));
                }
            }
        } else if (graph instanceof Molecule) {
            mols.add(graph);
        }
    }
}
