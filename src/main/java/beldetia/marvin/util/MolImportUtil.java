package beldetia.marvin.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the importers share after a structure has been read: S-group hierarchy and brackets,
 * attachment points, properties.
 */
public class MolImportUtil {

    /** Hook length of a bracket side, a quarter of the C-C bond length. */
    private static final double BRACKET_HOOK = 0.385;

    private MolImportUtil() {
    }

    /**
     * Copies the properties of one container into another; keys already there are kept.
     * @param to the container to fill
     * @param from the container to copy
     */
    public static void addProperties(MPropertyContainer to, MPropertyContainer from) {
        String[] keys = from.getKeys();
        for (int i = 0; i < keys.length; i++) {
            if (to.get(keys[i]) == null) {
                to.set(keys[i], from.get(keys[i]));
            }
        }
    }

    /**
     * Turns the R-group attachments that the atoms still hold as attach values into attachment
     * point atoms. Rescaled coordinates (a factor other than 1) have the standard bond length,
     * others keep their own, so the points are placed at the mean bond length of the molecule.
     * @param mol the molecule
     * @param bondLengthScale the factor the coordinates were scaled by
     */
    public static void calcAttachmentPoints(Molecule mol, double bondLengthScale) {
        MoleculeGraph union = mol.getGraphUnion();
        double length = bondLengthScale == 1 && union.getBondCount() > 0 ? union.bondlength() : 0;
        convertAttachValues(union, length > 0 ? length : -1);
    }

    /**
     * Turns R-group attachments given like S-group attachments, as attach values of the atoms
     * (older files), into attachment point atoms.
     * @param mol the molecule
     */
    public static void convertSgroupLikeRgroupAttachments(Molecule mol) {
        convertAttachValues(mol.getGraphUnion(), -1);
    }

    /**
     * Turns the attach values of atoms outside S-groups into attachment point atoms.
     * @param mol the molecule
     */
    public static void convertRgroupAttachments(Molecule mol) {
        convertAttachValues(mol.getGraphUnion(), -1);
    }

    /**
     * Gives the superatom S-groups the attachment points their atoms hold as attach values:
     * 1 or 2, 3 for both.
     * @param graph the graph, usually a graph union
     */
    public static void convertAttachments(MoleculeGraph graph) {
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            Sgroup sg = a.getAttachParentSgroup();
            int attach = a.getAttach();
            if (attach > 0 && sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup) sg;
                List<Integer> orders = sup.getAttachmentPointOrders(a);
                for (int order = 1; order <= 2; order++) {
                    if ((attach == order || attach == 3) && !orders.contains(order)) {
                        sup.addAttachmentPoint(a, order);
                    }
                }
            }
        }
    }

    /**
     * Gives each atom of a superatom S-group the innermost superatom S-group that contains it as
     * its attach parent, once the S-group hierarchy is known.
     * @param mol the molecule
     */
    public static void fixAttachParentsFromHierarchy(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof SuperatomSgroup)) {
                continue;
            }
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom a = sg.getAtom(j);
                Sgroup ap = a.getAttachParentSgroup();
                if (ap == null || (ap != sg && sg.isDescendantOf(ap)) || !ap.contains(a)) {
                    a.setAttachParentSgroup(sg);
                }
            }
        }
    }

    /**
     * RDF records of reactions that hold their structure only in a data field (as Beilstein
     * files do): an empty molecule takes the structure of its first molecule property, which
     * then refers to the molecule itself, so the record is written back the same way.
     * @param mol the molecule, may be null
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        if (mol == null || !mol.isEmpty()) {
            return;
        }
        MPropertyContainer pc = mol.properties();
        String[] keys = pc.getKeys();
        for (int i = 0; i < keys.length; i++) {
            MProp p = pc.get(keys[i]);
            if (p instanceof MMoleculeProp) {
                Molecule m = ((MMoleculeProp) p).getMolecule();
                if (m != null && m != mol && !m.isEmpty()) {
                    mol.fuse(m.cloneMolecule(), false);
                    pc.set(keys[i], new MMoleculeProp(mol));
                }
                return;
            }
        }
    }

    /**
     * Adds brackets around the S-groups that are drawn with brackets but have none. Superatom
     * and data S-groups are left out.
     * @param mol the molecule
     */
    public static void generateBrackets(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == Sgroup.ST_SUPERATOM || sg.getType() == Sgroup.ST_DATA || !sg.hasBrackets()
                    || sg.getBracketCount() != 0 || sg.isEmpty()) {
                continue;
            }
            if (sg instanceof RepeatingUnitSgroup) {
                SgroupBracketGenerator.generateBracketCoords((RepeatingUnitSgroup) sg, MBracket.T_SQUARE);
            } else {
                double[][] coords = GeomUtil.getBracketCoords(sg);
                for (int j = coords.length - 1; j >= 0; j--) {
                    DPoint3[] v = {new DPoint3(coords[j][0], coords[j][1], coords[j][2]),
                            new DPoint3(coords[j][3], coords[j][4], coords[j][5])};
                    readBrackets(sg, v, true, BRACKET_HOOK);
                }
            }
        }
    }

    /**
     * Adds one bracket side read from a file: a square bracket whose bar runs from v[0] to v[1]
     * and whose hooks, of the given length, point towards the atoms of the S-group.
     * @param sg the S-group
     * @param v the ends of the bar; nothing is added if one is null
     * @param keepZ false to put the bracket in the xy plane
     * @param hook the length of the hooks
     */
    public static void readBrackets(Sgroup sg, DPoint3[] v, boolean keepZ, double hook) {
        if (v == null || v.length < 2 || v[0] == null || v[1] == null) {
            return;
        }
        DPoint3 p0 = new DPoint3(v[0].x, v[0].y, keepZ ? v[0].z : 0);
        DPoint3 p3 = new DPoint3(v[1].x, v[1].y, keepZ ? v[1].z : 0);
        MBracket b = new MBracket(new MPoint(p0), new MPoint(p3));
        b.setType(MBracket.T_SQUARE);
        b.setBracketOrientation(MBracket.T_SINGLE);
        b.getPoint(0).setLocation(p0);
        b.getPoint(3).setLocation(p3);
        setHooks(sg, b, hook);
        sg.addBracket(b);
    }

    /**
     * Points the hooks of the single bracket sides towards the atoms of their S-groups, now
     * that the atoms are known.
     * @param mol the molecule
     * @param hook the length of the hooks
     */
    public static void recalcBrackets(Molecule mol, double hook) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            for (int j = 0; j < sg.getBracketCount(); j++) {
                MBracket b = sg.getBrackets().get(j);
                if (b.getBracketOrientation() == MBracket.T_SINGLE) {
                    setHooks(sg, b, hook);
                }
            }
        }
    }

    /**
     * Moves each S-group whose parent S-group has no atoms up to the nearest ancestor that has
     * atoms, or to the top level.
     * @param mol the molecule
     */
    public static void reparentEmptySgroups(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            Sgroup parent = sg.getParentSgroup();
            if (parent == null || !parent.isEmpty()) {
                continue;
            }
            Sgroup ancestor = parent.getParentSgroup();
            while (ancestor != null && ancestor.isEmpty()) {
                ancestor = ancestor.getParentSgroup();
            }
            parent.removeChildSgroup(sg);
            if (ancestor != null) {
                ancestor.addChildSgroup(sg);
            }
        }
    }

    /**
     * Puts the atoms of each S-group into its ancestors, which the file may list before the
     * hierarchy is known.
     * @param mol the molecule
     */
    public static void setSgroupParentSgroups(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            for (Sgroup p = sg.getParentSgroup(); p != null; p = p.getParentSgroup()) {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    if (!p.contains(sg.getAtom(j))) {
                        p.add(sg.getAtom(j));
                    }
                }
            }
        }
    }

    /**
     * Adds attachment point atoms for the attach values (1 or 2, 3 for both) of the atoms that
     * are in no S-group attachment, and clears those values.
     */
    private static void convertAttachValues(MoleculeGraph graph, double length) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < graph.getAtomCount(); i++) {
            MolAtom a = graph.getAtom(i);
            if (a.getAttach() > 0 && a.getAttachParentSgroup() == null) {
                atoms.add(a);
            }
        }
        for (MolAtom a : atoms) {
            int attach = a.getAttach();
            a.setAttach(0);
            for (int order = 1; order <= 2; order++) {
                if (attach == order || attach == 3) {
                    MolAtom ap = a.getLigand(a.addRgroupAttachmentPoint(order, 1));
                    GeomUtil.setBestLigandPosition(a, ap, length);
                }
            }
        }
    }

    /**
     * Sets points 1 and 2 of a single bracket side: points 0 and 3 moved across the bar by the
     * hook length, towards the middle of the S-group's atoms.
     */
    private static void setHooks(Sgroup sg, MBracket b, double hook) {
        DPoint3 p0 = b.getPoint(0).getLocation();
        DPoint3 p3 = b.getPoint(3).getLocation();
        double dx = p3.x - p0.x;
        double dy = p3.y - p0.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return;
        }
        double nx = -dy / len;
        double ny = dx / len;
        if (sg.getAtomCount() > 0) {
            double cx = 0;
            double cy = 0;
            for (int i = 0; i < sg.getAtomCount(); i++) {
                cx += sg.getAtom(i).getX();
                cy += sg.getAtom(i).getY();
            }
            cx = cx / sg.getAtomCount() - (p0.x + p3.x) / 2;
            cy = cy / sg.getAtomCount() - (p0.y + p3.y) / 2;
            if (cx * nx + cy * ny < 0) {
                nx = -nx;
                ny = -ny;
            }
        }
        b.getPoint(1).setLocation(new DPoint3(p0.x + hook * nx, p0.y + hook * ny, p0.z));
        b.getPoint(2).setLocation(new DPoint3(p3.x + hook * nx, p3.y + hook * ny, p3.z));
    }
}
