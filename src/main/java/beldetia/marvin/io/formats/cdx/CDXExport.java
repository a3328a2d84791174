/*
 * Turns a molecule, reaction or R-group structure, together with the graphics of its document,
 * into CDX bytes, written little-endian into a ByteArrayOutputStream. convert works on a copy of
 * the input: it adds atoms for free leaving groups of superatom groups, negates y coordinates,
 * sets the page offset, and writes the header, document bounds, scale, color table and font table
 * before one page object holding fragments, reaction data and graphics. Each object takes its id
 * from the shared counter nextId. A HashMap handed down the writers maps atoms, bonds, fragments,
 * fonts, text boxes and attachment points to decimal id strings. Anything that refers to an id
 * must therefore be written after its target.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CDXExport
        extends MolExportModule
        implements CDXConstants {
    /**
     * Next object id to hand out. Each writer that opens a numbered object or reserves an id reads
     * it and then increments it, so ids rise in write order, and the order of calls decides which
     * object gets which id.
     */
    int nextId = 1;
    /**
     * Modify this constant, to modify size of the cdx.
     */
    double scaleFactor = 30.0 * 65536.0;
    /**
     * convert sets this when the input's dimension is above 2. It makes writeAtomCoords add a
     * second, three-coordinate position property after the 2D one.
     */
    boolean threeDimensional = false;

    /**
     * Offsets in CDX units that toScreenX and toScreenY add to every scaled coordinate. convert
     * sets them so that the document centre lands at model point (13.5, 20.0).
     */
    int offsetX = 0;
    int offsetY = 0;

    /**
     * Fallback font for text runs that have no font of their own, and the base font of atom
     * labels. collectDocumentStyles registers it before any other font, so it gets the first font
     * id handed out.
     */
    MFont defaultFont = new MFont("SansSerif", 0, 12.0);
    /**
     * Charset name chosen in writeFontTable from the os.name property and used by writeTextBox to
     * encode plain text. writeFontTable therefore has to run before any text box is written.
     */
    String encoding2;

    /**
     * Font-to-id-string table. collectDocumentStyles and collectAtomSetStyles fill it with ids
     * taken from nextId, and writeFontTable writes it out and copies every entry into the id map.
     */
    private HashMap<MFont, String> fontIds = null;
    /**
     * Color-to-table-index map built by writeColorTable, with white fixed at "2" and black at "3".
     * writeColorRef, writeTextBox, writeRectangle and writeEllipse look colors up in it.
     */
    private HashMap<Color, String> colorIds = null;

    public CDXExport() {

    }

    @Override
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Writes one sgroup that is not a superatom, data or multicenter group. It writes bracket
     * graphics, then a group object whose attachment children point at those brackets, then the
     * group's type, connectivity, repeat, multiplier and component properties and its atom id
     * list. Without stored brackets, a single bracket pair is placed around the atoms in model
     * units; with brackets, each MBracket gives its own pair from its points. Every atom of the
     * group must already have an id in map.
     */
    private void writeSgroup(Sgroup sgr, HashMap map, ByteArrayOutputStream buf) throws IOException {
        MoleculeGraph sgroupgraph = sgr.getSgroupGraph();
        int atomRefBytes, bracketCount;
        ArrayList brackets = sgr.getBrackets();
        // Without brackets
        if (brackets == null) {
            // Bounding box of the group's atoms. Walking from the last atom down does not change
            // the result, and a group with no atoms leaves the extremes at their starting values.
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            for (int i = sgroupgraph.getAtomCount() - 1; i >= 0; i--) {
                MolAtom atom = sgroupgraph.getAtom(i);
                double x = atom.getX();
                minx = Math.min(x, minx);
                maxx = Math.max(x, maxx);
                double y = atom.getY();
                miny = Math.min(y, miny);
                maxy = Math.max(y, maxy);
            }
            DPoint3 mins = new DPoint3(minx, miny, 0);
            DPoint3 maxs = new DPoint3(maxx, maxy, 0);
            // write bbox
            int bbox1 = nextId;
            // bbox1 is the id the next object receives. writeBracketWithSgroup and
            // writeBracketRect each take exactly one id, because the nested objects they may add
            // use id 0, so bbox1 and bbox2 are those two ids.
            writeBracketWithSgroup(mins, maxs, sgr, buf, true, 1);
            // write rect
            int bbox2 = nextId;
            // The right-hand line was written first at maxs.x. This adds the left-hand line at
            // mins.x, both widened as in model units.
            writeBracketRect(mins, maxs, buf, true, 1);
            // write group
            writeShort(0x8017, buf);
            // The group object takes the next id, and the two attachment children written by
            // writeSgroupRef take one more id each.
            writeInt(nextId, buf);
            nextId++;
            writeSgroupRef(bbox1, buf);
            writeSgroupRef(bbox2, buf);
        } else // Has multiple brackets
        {
            // One pair of bracket objects per MBracket. For example, two brackets taking ids from
            // 10 give pairs (10, 11) and (12, 13), and four attachment children follow.
            bracketCount = brackets.size();
            int[] bboxes = new int[bracketCount];
            for (int i = 0; i < brackets.size(); i++) {
                // Holds the id of the right-hand object; the left-hand one written next gets this
                // id + 1.
                bboxes[i] = nextId;
                MBracket bracket = (MBracket) brackets.get(i);
                MPoint[] ps = bracket.getPoints();
                double minx = Double.MAX_VALUE;
                double maxx = -Double.MAX_VALUE;
                double miny = Double.MAX_VALUE;
                double maxy = -Double.MAX_VALUE;
                for (int j = 0; j < ps.length; j++) {
                    double x = ps[j].getLocation().x;
                    minx = Math.min(x, minx);
                    maxx = Math.max(x, maxx);
                    // y is negated, as convert does for atom coordinates, so brackets and atoms
                    // share the same flipped axis.
                    double y = -ps[j].getLocation().y;
                    miny = Math.min(y, miny);
                    maxy = Math.max(y, maxy);
                }
                DPoint3 mins = new DPoint3(minx, miny, 0);
                DPoint3 maxs = new DPoint3(maxx, maxy, 0);
                // write bbox
                writeBracketWithSgroup(mins, maxs, sgr, buf, false, bracket.getType());

                // write rect
                writeBracketRect(mins, maxs, buf, false, bracket.getType());
            }
            // write group: one group refers to the two lines of every bracket, which took
            // consecutive ids
            writeShort(0x8017, buf);
            writeInt(nextId, buf);
            nextId++;
            for (int bbox : bboxes) {
                writeSgroupRef(bbox, buf);
                writeSgroupRef(bbox + 1, buf);
            }
        }
        // These properties belong to the group object opened above. It stays open through the atom
        // list and is closed by the final writeEnd.
        writeSgroupType(sgr, buf);
        writeConnectivity(sgr, buf);
        writeRepeatUnit(sgr, buf);
        writeMultiplier(sgr, buf);
        writeComponentOrder(sgr, buf);

        // Atom ids are read back from map, so this has to run after the fragment holding these
        // atoms was written.
        MolAtom[] atoms = sgroupgraph.getAtomArray();
        // Write atom refs
        writeShort(0x0a27, buf);
        // Four bytes per atom. Above 16383 atoms the length exceeds 0xffff, so the 0xffff marker
        // and a 32-bit length are written instead.
        atomRefBytes = atoms.length * 4;
        if (atomRefBytes > 0xffff) {
            writeShort(0xffff, buf);
            writeInt(atomRefBytes, buf);
        } else {
            writeShort(atomRefBytes, buf);
        }
        for (MolAtom atom : atoms) {
            // Integer.parseInt throws NumberFormatException when an atom has no id in map.
            writeInt(Integer.parseInt((String) map.get(atom)), buf);
        }
        writeEnd(buf);
    }

    /**
     * Only for component sgroups. The order number is the subscript after its first character; for
     * example, subscript "c3" writes order 3. A one-character subscript, or a remainder that is
     * not an integer, writes nothing.
     */
    private void writeComponentOrder(Sgroup sgr, ByteArrayOutputStream buf) throws IOException {
        if (sgr.getSgroupType().equals(SgroupType.COMPONENT)) {
            String subScript = sgr.getSubscript();
            if (subScript.length() > 1) {
                String sub = subScript.substring(1);
                try {
                    final int orderNumber = Integer.parseInt(sub);
                    writeShort(0xa29, buf);//component order
                    writeShort(2, buf);
                    writeShort(orderNumber, buf);
                } catch (NumberFormatException nex) {
                    // Not a number
                    // No component order property is written.
                }
            }
        }
    }

    /**
     * Only for repeating-unit sgroups. It writes the repeat bond property, then the subscript as a
     * repeat pattern string.
     */
    private void writeRepeatUnit(Sgroup sgr, ByteArrayOutputStream buf) throws IOException {
        if (sgr instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup repGroup = (RepeatingUnitSgroup) sgr;
            writeShort(0xa26, buf);// Repeat Unit Bond
            writeShort(2, buf);

            // A flipped unit writes 2, any other writes 1.
            if (repGroup.isFlipped()) {// flipped
                writeShort(2, buf);
            } else {
                writeShort(1, buf);
            }
            String subScript = repGroup.getSubscript();
            // two leading zero bytes are written before the subscript, so subscript.length + 2 .
            writeShort(0xa2a, buf);//repeat pattern
            if (subScript.length() + 2 > 0xffff) {
                writeShort(0xffff, buf);
                writeInt(subScript.length() + 2, buf);
            } else {
                writeShort(subScript.length() + 2, buf);
            }
            // writeChars emits the two zero bytes counted above, then only the low 8 bits of each
            // subscript character.
            writeChars(subScript.toCharArray(), buf);
        }
    }

    /**
     * Writes a child object with a fresh id whose single property holds ref, the id of a bracket
     * graphic. The child nests inside whatever object is open in buf; here that is the group
     * object.
     */
    private void writeSgroupRef(int ref, ByteArrayOutputStream buf) throws IOException {
        writeShort(0x8018, buf);// newSgroupAttachment
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0a2b, buf); // bracketedObject
        writeShort(4, buf);
        writeInt(ref, buf);
        writeEnd(buf);
    }

    /**
     * Writes the left-hand line of a group's brackets as a graphic object. Its bounding box has
     * both x values at mins.x, so it is a vertical line spanning the y range. In model units the
     * line moves left by 5% of the width and grows by 9% of the height at each end; bracket points
     * are used as they are. For example, mins (0, 0) and maxs (2, 1) put the line at x = -0.1 from
     * y = -0.09 to 1.09.
     */
    private void writeBracketRect(DPoint3 mins, DPoint3 maxs, ByteArrayOutputStream buf, boolean inMolUnits, int bracketType) throws IOException {
        writeShort(0x8007, buf);
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0204, buf);
        writeShort(16, buf);


        double ulx;
        double uly;
        double brx;
        double bry;
        double w = maxs.x - mins.x;
        double h = maxs.y - mins.y;
        if (inMolUnits) {
            uly = mins.y - h * 0.09;
            ulx = mins.x - w * 0.05;
            bry = maxs.y + h * 0.09;
            brx = mins.x - w * .05;

        } else {
            uly = mins.y;
            ulx = mins.x;
            bry = maxs.y;
            brx = mins.x;
        }
        // The bottom point is written before the top one, each as y then x. writeBracketWithSgroup
        // uses the opposite order.
        writeInt(toScreenY(bry), buf);
        writeInt(toScreenX(brx), buf);
        writeInt(toScreenY(uly), buf);
        writeInt(toScreenX(ulx), buf);

        // Write graphic type
        writeShort(0x0a00, buf);
        writeShort(2, buf);
        writeShort(6, buf);

        // Bracket type
        writeShort(0x0a06, buf);
        writeShort(2, buf);
        // Bracket type 0 writes 5; every other type writes 3.
        switch (bracketType) {
            case 0:
                writeShort(5, buf);
                break;
            default:
                writeShort(3, buf);
        }
        writeEnd(buf);
    }

    /**
     * Writes one R-group definition as an object whose id is the R-group id, not nextId. It
     * contains a fragment for each member, followed by boxes and an "R" label. writeGraph returns
     * four extremes per member. Elements 0 and 1 are folded with min and elements 2 and 3 with
     * max, and an empty member's sentinels change nothing as long as another member has atoms.
     */
    private void writeRgroup(RgMolecule rgMolecule, int rgrNum, HashMap map, ByteArrayOutputStream buf) throws IOException {

        writeShort(0x800a, buf);
        writeInt(rgMolecule.getRgroupId(rgrNum), buf);

        // Start values are the extreme ints, so the first non-empty member sets each bound.
        int top = Integer.MAX_VALUE;
        int bottom = -Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = -Integer.MAX_VALUE;
        for (int i = 0; i < rgMolecule.getRgroupMemberCount(rgrNum); i++) {
            MoleculeGraph molmemb = (MoleculeGraph) rgMolecule.getRgroupMember(rgrNum, i);
            int[] bbox = writeGraph(molmemb, map, buf);
            left = Math.min(bbox[0], left);
            top = Math.min(bbox[1], top);
            right = Math.max(bbox[2], right);
            bottom = Math.max(bbox[3], bottom);
        }

        int yrange = bottom - top;
        int xrange = right - left;

        // Each bound is widened by 5% of its range. For example, extremes 1000 and 3000 give a
        // range of 2000 and become 900 and 3100.
        int ll = (int) (left - (xrange * .05));
        int tt = (int) (top - (yrange * .05));
        int rr = (int) (right + (xrange * .05));
        int bb = (int) (bottom + (yrange * .05));

        writeShort(0x0b01, buf);
        writeShort(16, buf);
        writeInt(ll, buf);
        writeInt(tt, buf);
        writeInt(rr, buf);
        writeInt(bb, buf);

        // Square of side scaleFactor placed just before ll, running from ll - scaleFactor to ll
        // and from tt to tt + scaleFactor. The label below is written into it.
        writeShort(0x0b00, buf);
        writeShort(16, buf);
        writeInt((int) (ll - scaleFactor), buf);
        writeInt(tt, buf);
        writeInt(ll, buf);
        writeInt((int) (tt + scaleFactor), buf);

        // Bounding box
        writeShort(0x0204, buf);
        writeShort(16, buf);
        writeInt((int) (ll - scaleFactor), buf);
        writeInt(tt, buf);
        writeInt(rr, buf);
        writeInt(bb, buf);

        int rgnum = rgMolecule.getRgroupId(rgrNum);

        // R-group id 0 yields a bare "R"; otherwise, for example, id 2 yields "R2".
        String rgstring = "";
        if (rgnum != 0) {
            rgstring = Integer.toString(rgnum);
        }
        // The label's corner points are taken from the square before ll, with half a scaleFactor
        // as the inner corner.
        writeTextLabel("R" + rgstring, (int) (ll - scaleFactor / 2), (int) (tt + scaleFactor / 2), ll, (int) (tt + scaleFactor), buf);

        writeEnd(buf);
    }

    /**
     * Writes the right-hand bracket line at maxs.x as a graphic object that also carries the
     * sgroup's type, connectivity, repeat and multiplier properties. In model units the line moves
     * right by 5% of the width and grows by 9% of the height at each end. For a MultipleSgroup it
     * nests a graphic holding the string "bracketusage" and a text label with the multiplier.
     */
    private void writeBracketWithSgroup(DPoint3 mins, DPoint3 maxs, Sgroup sgr, ByteArrayOutputStream buf, boolean inMolUnits, int bracketType) throws IOException {
        writeShort(0x8007, buf);
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0204, buf);
        writeShort(16, buf);

        double ulx;
        double uly;
        double brx;
        double bry;

        double w = maxs.x - mins.x;
        double h = maxs.y - mins.y;

        if (inMolUnits) {
            uly = mins.y - h * 0.09;
            ulx = maxs.x + w * 0.05;
            bry = maxs.y + h * 0.09;
            brx = maxs.x + w * .05;

        } else {
            uly = mins.y;
            ulx = maxs.x;
            bry = maxs.y;
            brx = maxs.x;
        }
        // The top point is written first, then the bottom one, each as y then x.
        writeInt(toScreenY(uly), buf);
        writeInt(toScreenX(ulx), buf);
        writeInt(toScreenY(bry), buf);
        writeInt(toScreenX(brx), buf);

        // Write graphic type
        writeShort(0x0a00, buf);
        writeShort(2, buf);
        writeShort(6, buf);

        // Bracket type
        writeShort(0x0a06, buf);
        writeShort(2, buf);
        switch (bracketType) {
            case 0:
                writeShort(5, buf);
                break;
            default:
                writeShort(3, buf);
        }

        // Written on the bracket as well as on the group object, so both carry the same sgroup
        // description.
        writeSgroupType(sgr, buf);
        writeConnectivity(sgr, buf);
        writeRepeatUnit(sgr, buf);
        writeMultiplier(sgr, buf);
        if (sgr instanceof MultipleSgroup) {
            MultipleSgroup msgr = (MultipleSgroup) sgr;

            // This nested graphic and the text label inside it use id 0, so they take nothing from
            // nextId. That keeps the caller's id arithmetic (bbox + 1) valid.
            writeShort(0x8011, buf);// newGraphic
            writeInt(0, buf);
            writeShort(0x0d00, buf);// ID
            writeShort(2, buf);
            writeShort(0, buf);
            writeShort(0x0008, buf);// String
            String heading = "bracketusage";
            byte[] usage = heading.getBytes();
            writeShort(usage.length, buf);
            buf.write(usage);

            // Write multiplier next to the lower right corner of the bracket
            writeTextLabel(Integer.toString(msgr.getMultiplier()),
                    toScreenY(bry), toScreenX(brx), toScreenY(bry) + 30, toScreenX(brx) + 30, buf);
            // Closes the nested graphic; the writeEnd after the if closes the bracket object
            // itself.
            writeEnd(buf);
        }

        writeEnd(buf);
    }

    // Writes a text object with the given position and bounding box.
    private void writeTextLabel(String text,
            int upperlefty, int upperleftx, int lowerrighty, int lowerrightx,
            ByteArrayOutputStream buf) throws IOException {
        // Opens a text object with id 0, writes its position from the upper-left pair, then a
        // bounding box from both pairs. The text property length is the character count + 2
        // because writeChars puts two zero bytes first; for example, "R2" gets length 4.
        writeShort(0x8006, buf);
        writeInt(0, buf);
        writeShort(0x0200, buf);
        writeShort(8, buf);
        writeInt(upperlefty, buf);
        writeInt(upperleftx, buf);
        writeShort(0x0204, buf);
        writeShort(16, buf);
        writeInt(upperlefty, buf);
        writeInt(upperleftx, buf);
        writeInt(lowerrighty, buf);
        writeInt(lowerrightx, buf);

        writeShort(0x0700, buf);
        char[] chars = text.toCharArray();
        writeShort(chars.length + 2, buf);

        writeChars(chars, buf);
        writeEnd(buf);
    }

    /**
     * Writes a fragment's bounding box from its atom coordinates and returns {top, left, bottom,
     * right} in CDX units. Each side is pushed out by toScaledInt(0.077), which is about 98304
     * units, so atoms on the edge stay inside. The y values are read after convert has negated
     * them.
     */
    private int[] writeGraphBounds(MoleculeGraph graph, ByteArrayOutputStream buf) throws IOException {
        // Bounding rectangle
        writeShort(0x0204, buf);// bbox
        writeShort(16, buf);
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (int i = graph.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = graph.getAtom(i);
            double x = atom.getX();
            minx = Math.min(x, minx);
            maxx = Math.max(x, maxx);
            double y = atom.getY();
            miny = Math.min(y, miny);
            maxy = Math.max(y, maxy);
        }
        // top and bottom come from the smallest and largest y, left and right from x; the fixed
        // margin is subtracted from the minimum and added to the maximum.
        int top = toScreenY(miny) - toScaledInt(0.07700000000000001);
        int left = toScreenX(minx) - toScaledInt(0.07700000000000001);
        int bottom = toScreenY(maxy) + toScaledInt(0.07700000000000001);
        int right = toScreenX(maxx) + toScaledInt(0.07700000000000001);
        writeInt(top, buf);
        writeInt(left, buf);
        writeInt(bottom, buf);
        writeInt(right, buf);
        int[] ret = new int[4];
        ret[0] = top;
        ret[1] = left;
        ret[2] = bottom;
        ret[3] = right;
        return ret;
    }

    /**
     * Same layout as writeGraphBounds, but built from arbitrary points and without any margin. It
     * returns {top, left, bottom, right}.
     */
    private int[] writePointBounds(DPoint3[] points, ByteArrayOutputStream buf) throws IOException {
        // Bounding rectangle
        writeShort(0x0204, buf);// bbox
        writeShort(16, buf);

        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            double x = points[i].x;
            minx = Math.min(x, minx);
            maxx = Math.max(x, maxx);
            double y = points[i].y;
            miny = Math.min(y, miny);
            maxy = Math.max(y, maxy);
        }

        // Only offset and scaling are applied; the points keep whatever y orientation they already
        // had.
        int top = toScreenY(miny);
        int left = toScreenX(minx);
        int bottom = toScreenY(maxy);
        int right = toScreenX(maxx);
        writeInt(top, buf);
        writeInt(left, buf);
        writeInt(bottom, buf);
        writeInt(right, buf);
        int[] ret = new int[4];
        ret[0] = top;
        ret[1] = left;
        ret[2] = bottom;
        ret[3] = right;
        return ret;
    }

    /**
     * Maps the sgroup type code to a one-byte value through the fixed table below. Type 5 is split
     * further by subtype: 1, 2 and 3 write 7, 8 and 9, and anything else writes 6. Codes with no
     * case, such as 10 and 14, write 0.
     */
    private void writeSgroupType(Sgroup sgr, ByteArrayOutputStream buf) throws IOException {
        // Write sgroup type.
        writeShort(0x0a24, buf);
        writeShort(1, buf);
        int t = sgr.getType();
        int sub = sgr.getSubType();
        // The declared length is one byte, matching the single buf.write in each branch.
        switch (t) {
            case 1:
                buf.write(16);
                break;
            case 2:
                buf.write(3);
                break;
            case 3:
                buf.write(4);
                break;
            case 4:
                buf.write(5);
                break;
            case 5:
                switch (sub) {
                    case 1:
                        buf.write(7);
                        break;
                    case 2:
                        buf.write(8);
                        break;
                    case 3:
                        buf.write(9);
                        break;
                    default:
                        buf.write(6);
                }
                break;
            case 6:
                buf.write(10);
                break;
            case 7:
                buf.write(12);
                break;
            case 8:
                buf.write(14);
                break;
            case 9:
                buf.write(15);
                break;
            case 11:
                buf.write(18);
                break;
            case 12:
                buf.write(17);
                break;
            case 13:
                buf.write(13);
                break;
            case 15:
                buf.write(11);
                break;
            default:
                buf.write(0);
        }
    }

    /**
     * Connectivity 0 writes 2, 1 writes 1, and any other value writes 0, all as one byte.
     */
    private void writeConnectivity(Sgroup sgr, ByteArrayOutputStream buf) throws IOException {
        // Write sgroup connectivity
        writeShort(0x0a25, buf);
        writeShort(1, buf);
        int conn = sgr.getConnectivity();
        switch (conn) {
            case 0:
                buf.write(2);
                break;
            case 1:
                buf.write(1);
                break;
            default:
                buf.write(0);
                break;
        }
    }

    /**
     * Writes the low 16 bits of s, low byte first. Negative values keep their two's-complement low
     * bits; for example, -3 becomes bytes FD FF.
     */
    private void writeShort(int s, ByteArrayOutputStream buf) throws IOException {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) ((s & 0xff00) >>> 8);
        bytes[0] = (byte) ((s & 0x00ff));
        buf.write(bytes);
    }

    /**
     * Four bytes, least significant first; for example, 0x01020304 is written as 04 03 02 01.
     */
    private void writeInt(int i, ByteArrayOutputStream buf) throws IOException {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((i & 0xff000000) >>> 24);
        bytes[2] = (byte) ((i & 0x00ff0000) >>> 16);
        bytes[1] = (byte) ((i & 0x0000ff00) >>> 8);
        bytes[0] = (byte) ((i & 0x000000ff));
        buf.write(bytes);
    }

    /**
     * The same byte order, applied to the IEEE-754 bit pattern of f.
     */
    private void writeFloat(float f, ByteArrayOutputStream buf) throws IOException {
        int i = Float.floatToIntBits(f);
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((i & 0xff000000) >>> 24);
        bytes[2] = (byte) ((i & 0x00ff0000) >>> 16);
        bytes[1] = (byte) ((i & 0x0000ff00) >>> 8);
        bytes[0] = (byte) ((i & 0x000000ff));
        buf.write(bytes);
    }

    /**
     * A zero 16-bit tag closes the innermost open object. Every object opener needs exactly one
     * matching call, or every later object nests one level too deep.
     */
    private void writeEnd(ByteArrayOutputStream buf) throws IOException {
        writeShort(0, buf);
    }

    /**
     * Builds the whole CDX byte stream for outMol and returns it as a byte array. All changes
     * below (leaving-group atoms, flipped coordinates, offsets) are made on tmp, the result of
     * cloneMoleculeWithDocument on the preconverted molecule. Styles are collected and both tables
     * written before the page, because every later writer looks fonts and colors up in them.
     */
    @Override
    public Object convert(Molecule outMol)
            throws MolExportException {
        // preconvert is called with false before anything is written.
        Molecule mol = this.preconvert(outMol, false);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // The id map shared by every writer below. Keys are atoms, bonds, fragments, fonts,
            // text boxes and attachment points; values are decimal id strings.
            HashMap map = new HashMap();
            // The 3D flag is taken from outMol, not from the preconverted copy.
            if (2 < outMol.getDim()) {
                threeDimensional = true;
            }
            Molecule tmp = mol.cloneMoleculeWithDocument();

            MDocument doc = tmp.getDocument();
            // Without a document, a new MDocument is built around tmp so the object loops below
            // have one to read.
            if (doc == null) {
                doc = new MDocument(tmp);
            }

            // Write the header
            byte[] header = {86, 106, 67, 68, 48, 49, 48, 48, 0x04, 0x03, 0x02, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            // The fixed header comes first. The properties written after it, up to the page
            // object, belong to the document that the last writeEnd closes.
            buf.write(header);
            // Expand superatom sgroups and handle their free leaving groups.
            Sgroup[] sgroups = tmp.getSgroupArray();
            // Each superatom group is set to xstate 2. A contracted group with more than one
            // attachment point is expanded, its free leaving groups are turned into real atoms,
            // and it is contracted again.
            for (int k = 0; k < sgroups.length; k++) {
                if (sgroups[k] instanceof SuperatomSgroup) {
                    SuperatomSgroup sgroup = (SuperatomSgroup) sgroups[k];
                    sgroup.setXState(2);

                    final int attachmentPointCount = sgroup.getAttachmentPointCount();
                    if (attachmentPointCount > 1 && sgroup.isContracted()) {
                        sgroup.expand(2);

                        // For each attachement point.
                        for (int pointIdx = 1; pointIdx <= attachmentPointCount; pointIdx++) {
                            AttachmentPoint ap = sgroup.getAttachmentPoint(pointIdx);

                            if (ap.hasLeavingGroup() && ap.isFree()) {
                                // Attachment points 1 and 2 get their leaving group as a new atom.
                                // It is wrapped in its own one-atom superatom group with subscript
                                // "Terminus", bonded to the attachment atom and contracted.
                                // writeSgroupAtom later recognises that subscript.
                                if (pointIdx < 3) {
                                    LeavingGroupAtom lga = ap.getLeavingGroupAtom();
                                    sgroup.removeLeavingGroup(pointIdx);
                                    MolAtom msgatom = new MolAtom(lga.getAtno());
                                    msgatom.set(lga);
                                    msgatom.setLocation(lga.getLocation());
                                    tmp.add(msgatom);
                                    SuperatomSgroup newsgroup = new SuperatomSgroup(tmp);
                                    newsgroup.add(msgatom);
                                    tmp.addSgroup(newsgroup, true);
                                    newsgroup.setSubscript("Terminus");
                                    tmp.add(new MolBond(msgatom, ap.getAtom()));
                                    // contract
                                    newsgroup.contract(0);
                                } else {
                                    LeavingGroupAtom lga = ap.getLeavingGroupAtom();
                                    // From point 3 upward: a hydrogen leaving group (atomic number
                                    // 1) is dropped along with its attachment point, and the
                                    // attachment atom's valence is rechecked.
                                    if (lga.getAtno() == 1) {
                                        MolAtom ongroupparent = ap.getAtom();
                                        sgroup.removeAttachmentPoint(pointIdx);
                                        ongroupparent.valenceCheck();
                                    } else {
                                        // Any other element becomes a new atom made a member of
                                        // the group. It is bonded to the attachment atom with the
                                        // bond type of the leaving group's first bond.
                                        int bondType = lga.getBond(0).getType();
                                        MolAtom msgatom = new MolAtom(lga.getAtno());
                                        tmp.add(msgatom);
                                        sgroup.removeAttachmentPoint(pointIdx);
                                        tmp.setSgroupParent(msgatom, sgroup, true);
                                        tmp.add(new MolBond(msgatom, ap.getAtom(), bondType));
                                        msgatom.valenceCheck();
                                    }
                                }
                            }
                        }
                        // The group is contracted again only after all of its attachment points
                        // have been processed.
                        sgroup.contract(2);
                    }
                }
            }
            // Examine minimum and maximum coordinates
            double minx = 100;
            // Extremes start at ±100 instead of ±MAX_VALUE. With at least one atom or polyline
            // point the box fits those points exactly; with none it stays inverted, at min 100 and
            // max -100.
            double maxx = -100;
            double miny = 100;
            double maxy = -100;
            double minz = 100;
            double maxz = -100;

            // Find minimums and maximums
            for (int l = 0; l < doc.getObjectCount(); l++) {
                MObject object = doc.getObject(l);
                // Each polyline's points are replaced by copies with y negated, so document
                // graphics share the flipped y axis of the atoms. Their extremes also enter the
                // page box.
                if (object instanceof MPolyline) {
                    MPolyline obj = (MPolyline) object;
                    MPoint[] pts2 = new MPoint[obj.getPointCount()];
                    for (int p = 0; p < obj.getPointCount(); p++) {
                        DPoint3 tmppnt = obj.getPoint(p).getLocation();
                        pts2[p] = new MPoint(tmppnt.x, -tmppnt.y, tmppnt.z);
                        if (minx > tmppnt.x) {
                            minx = tmppnt.x;
                        }
                        if (maxx < tmppnt.x) {
                            maxx = tmppnt.x;
                        }
                        if (miny > -tmppnt.y) {
                            miny = -tmppnt.y;
                        }
                        if (maxy < -tmppnt.y) {
                            maxy = -tmppnt.y;
                        }
                        if (minz > tmppnt.z) {
                            minz = tmppnt.z;
                        }
                        if (maxz < tmppnt.z) {
                            maxz = tmppnt.z;
                        }
                    }
                    obj.setPoints(pts2);
                }
            }
            // Each atom's y is negated in place, and its extremes are folded into the same box.
            MolAtom[] as = tmp.getAtomArray();
            for (int atmidx = 0; atmidx < as.length; atmidx++) {
                double y = -as[atmidx].getY();
                double x = as[atmidx].getX();
                double z = as[atmidx].getZ();
                if (y < miny) {
                    miny = y;
                }
                if (x < minx) {
                    minx = x;
                }
                if (z < minz) {
                    minz = z;
                }
                if (z > maxz) {
                    maxz = z;
                }
                if (y > maxy) {
                    maxy = y;
                }
                if (x > maxx) {
                    maxx = x;
                }
                as[atmidx].setY(y);
            }
            // The atoms of contracted superatom groups are not in the array above, and
            // writeSgroupAtom writes them too.
            for (Sgroup sg : tmp.getSgroupArray()) {
                // Atoms inside contracted superatom groups are not in tmp's atom array, so they
                // are flipped here. That keeps the inner fragments drawn by writeSgroupAtom
                // aligned with the outer atoms.
                if (sg instanceof SuperatomSgroup && ((SuperatomSgroup) sg).isContracted()) {
                    for (MolAtom ga : sg.getAtomArray()) {
                        ga.setY(-ga.getY());
                    }
                }
            }
            // Calculate the Centre of the document
            DPoint3 center = doc.calcCenter();
            // The page is shifted so that the document centre lands at model point (13.5, 20.0).
            // For example, a centre at (0, 0) gives offsetX = toScaledInt(13.5) = 17235116 and
            // offsetY = toScaledInt(20.0) = 25533506.
            offsetX = toScaledInt(13.5 - center.x);
            offsetY = toScaledInt(20.0 - center.y);

            // document size
            writeShort(0x0204, buf);
            writeShort(16, buf);//nbytes
            // Document bounds are written as y then x of the minimum corner, followed by y then x
            // of the maximum corner.
            writeInt(toScreenY(miny), buf);
            writeInt(toScreenX(minx), buf);
            writeInt(toScreenY(maxy), buf);
            writeInt(toScreenX(maxx), buf);

            // Write CDX scaling factor
            writeShort(0x0804, buf);
            writeShort(4, buf);
            // The written scale is 1966080; the int cast is exact because 30 * 65536 is a whole
            // number.
            writeInt((int) scaleFactor, buf);

            // The order matters. collectDocumentStyles hands out font ids from nextId and fills
            // usedColors, writeColorTable turns usedColors into colorIds, and writeFontTable
            // copies the font ids into map. Every writer after this point relies on all three.
            Vector<Color> usedColors = new Vector<Color>();
            fontIds = new HashMap<MFont, String>();
            doc = collectDocumentStyles(tmp, usedColors);
            colorIds = writeColorTable(buf, usedColors);
            writeFontTable(buf, map);

            // Page
            writeShort(0x8001, buf);
            // The page object takes the next id and stays open until the first of the two final
            // writeEnd calls.
            writeInt(nextId, buf);
            nextId++;

            // An R-group molecule writes its root, either a reaction or a plain graph, followed by
            // one definition per R-group. Other reactions and plain molecules are written
            // directly.
            if (tmp instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule) tmp;
                if (rgmol.getRoot() instanceof RxnMolecule) {
                    writeReaction(rgmol.getRoot(), map, buf);
                } else {
                    writeGraph((MoleculeGraph) rgmol.getRoot(), map, buf);
                }

                for (int rgr = 0; rgr < rgmol.getRgroupCount(); rgr++) {
                    writeRgroup(rgmol, rgr, map, buf);

                }
            } else if (tmp instanceof RxnMolecule) {
                writeReaction(tmp, map, buf);
            } else {
                writeGraph((MoleculeGraph) tmp, map, buf);
            }
            // Document graphics follow the structure inside the page. Rounded rectangles are
            // checked before plain ones; both go to writeRectangle, which sets the rounded bit
            // itself. Polylines are written only when isArrow() is true, and other objects are
            // skipped.
            if (doc != null) {
                int objc = doc.getObjectCount();
                for (int l = 0; l < objc; l++) {
                    MObject docobj = doc.getObject(l);
                    if (docobj instanceof MTextBox) {
                        writeTextBox((MTextBox) docobj, map, buf);
                    } else if (docobj instanceof MEllipse) {
                        writeEllipse((MEllipse) docobj, buf);
                    } else if (docobj instanceof MRoundedRectangle) {
                        writeRectangle((MRectangle) docobj, map, buf);
                    } else if (docobj instanceof MBracket) {
                        writeBracket((MBracket) docobj, buf);
                    } else if (docobj instanceof MRectangle) {
                        writeRectangle((MRectangle) docobj, map, buf);
                    } else if (docobj instanceof MPolyline) {
                        MPolyline mpl = (MPolyline) docobj;
                        if (mpl.isArrow()) {
                            writeArrow(mpl, map, buf);
                        }
                    }
                }
            }
            // Write end triplet, once for page, once for document
            writeEnd(buf);
            // Closes the document object that the header started.
            writeEnd(buf);
        } catch (IOException ioe) {

            // An IOException is only printed; the bytes written up to that point are still
            // returned.
            ioe.printStackTrace();
        }
        return buf.toByteArray();
    }

    /**
     * Writes the color table and returns the color-to-index map. The length counts 6 bytes per
     * color plus the 2-byte count, for example 3 colors give 3 * 6 + 2 = 20. Count and length are
     * taken while white and black are still in the list, because both are written explicitly
     * below.
     */
    private HashMap<Color, String> writeColorTable(ByteArrayOutputStream buf, Vector<Color> usedColors) throws IOException {
        HashMap<Color, String> colorMap = new HashMap<Color, String>();
        // writing color table
        writeShort(0x0300, buf);
        int nbytes = (usedColors.size() * 6 + 2);
        if (nbytes >= 0xffff) {
            writeShort(0xffff, buf);
            writeInt(nbytes, buf);
        } else {
            writeShort(nbytes, buf);
        }
        writeShort(usedColors.size(), buf);// nr of colors

        //write built in colors first, since these do not need reference to
        // saved colors.
        usedColors.remove(Color.BLACK);
        usedColors.remove(Color.WHITE);
        // White and black are written first as indexes 2 and 3, so each remaining color gets the
        // next index from 4 upward, in collection order.
        colorMap.put(Color.BLACK, "3");
        colorMap.put(Color.WHITE, "2");
        // White
        writeShort(0xffff, buf);
        writeShort(0xffff, buf);
        writeShort(0xffff, buf);
        // Black
        writeShort(0x0000, buf);
        writeShort(0x0000, buf);
        writeShort(0x0000, buf);

        // write the colors of document styles
        int count = 4;

        for (int i = 0; i < usedColors.size(); i++) {
            Color color = usedColors.get(i);

            // Components range from 0 to 1 and are scaled to 0 to 65535 and truncated; for
            // example, pure red writes 65535, 0, 0.
            float[] fl = color.getColorComponents(null);

            writeShort((int) (fl[0] * 0xffff), buf);
            writeShort((int) (fl[1] * 0xffff), buf);
            writeShort((int) (fl[2] * 0xffff), buf);
            colorMap.put(color, Integer.toString(count));
            count++;
        }
        return colorMap;
    }

    /**
     * Registers the default font, seeds the color list with white then black, and walks every
     * document object. For text boxes it visits each character position to pick up the font and
     * foreground of each run. For every object it adds the background, line and main colors.
     * Atom-set and bond-set styles follow. Fonts and colors are added once each, in first-seen
     * order, which fixes their ids and table indexes.
     */
    private MDocument collectDocumentStyles(Molecule tmp, Vector<Color> usedColorCollector) {
        // The default font always takes the first id handed out here, so writeTextBox can rely on
        // finding it in map.
        fontIds.put(defaultFont, Integer.toString(nextId));
        nextId++;
        // White and black are always the first colors (color 2 and color 3).
        usedColorCollector.add(Color.WHITE);
        usedColorCollector.add(Color.BLACK);

        MDocument doc = tmp.getDocument();
        for (int l = 0; l < doc.getObjectCount(); l++) {
            //add fonts and colors of textboxes
            if (doc.getObject(l) instanceof MTextBox) {
                MTextBox mtb = (MTextBox) doc.getObject(l);
                MTextDocument mtd = mtb.getTextDocument();
                // The cursor is moved to each character in turn and the attributes are read there,
                // so a box of n characters makes n lookups.
                for (int c = 0; c < mtb.getText().length(); c++) {
                    mtb.setCursorPos(c, false);
                    MTextAttributes sect = mtb.getCurrentTextAttributes(1023);
                    MFont useFont = mtd.getAttrFont(sect);
                    Color foreground = sect.getForeground();
                    // A font gets an id only the first time it is seen; colors are deduplicated
                    // with contains, which uses Color.equals.
                    if (useFont != null && !fontIds.containsKey(useFont)) {
                        fontIds.put(useFont, Integer.toString(nextId));
                        this.nextId++;

                    }
                    if (foreground != null && !usedColorCollector.contains(foreground)) {
                        usedColorCollector.add(foreground);
                    }
                }

            }
            // collect the colors of the object
            Color bg = doc.getObject(l).getBackground();
            // Null colors are skipped, so objects without a background or line color add nothing.
            if (bg != null && !usedColorCollector.contains(bg)) {
                usedColorCollector.add(bg);
            }
            Color fg1 = doc.getObject(l).getLineColor();
            if (fg1 != null && !usedColorCollector.contains(fg1)) {
                usedColorCollector.add(fg1);
            }
            Color fg2 = doc.getObject(l).getColor();
            if (fg2 != null && !usedColorCollector.contains(fg2)) {
                usedColorCollector.add(fg2);
            }

        }
        // atom set colors and fonts
        collectAtomSetStyles(doc, usedColorCollector, fontIds);
        // bond set colors
        collectBondSetColors(doc, usedColorCollector);
        return doc;
    }

    /**
     * Builds the font table in a side buffer so its total length is known before the tag and
     * length are written. Each entry holds the font id, a code page, the family name length and
     * the low byte of each name character. Each font's id is also stored in map, where
     * writeTextBox reads it.
     */
    private void writeFontTable(ByteArrayOutputStream buf, HashMap map) throws IOException {
        // write fontsection to a temporary bytearray and determine its size,
        // prepare to write to final buffer.

        ByteArrayOutputStream tempbuf = new ByteArrayOutputStream();
        // The first short of the table body is 1, followed by the font count.
        writeShort(1, tempbuf);

        // Find a charset which can be used to encode the strings to the cdx
        // 1250 = ANSI - LATIN 2, Eastern Europe
        // 10000 = Macintosh, Roman
        // On Mac the text is encoded as UTF-8
        int encoding = 1;
        encoding2 = "windows-1250";
        // The same test sets encoding2 for writeTextBox: "utf-8" with code page 10000 when os.name
        // starts with "Mac OS", otherwise "windows-1250" with 1250. The Windows branch repeats the
        // defaults.
        String os = System.getProperty("os.name");

        if (os.startsWith("Mac OS")) {
            encoding = 0;
            encoding2 = "utf-8";
        } else if (os.startsWith("Windows")) {
            encoding = 1;
            encoding2 = "windows-1250";
        }

        writeShort(fontIds.size(), tempbuf);
        Iterator<Map.Entry<MFont, String>> iterator = fontIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = iterator.next();
            // The id string stored in fontIds is parsed back into the short written here.
            writeShort(Integer.parseInt((String) entry.getValue()), tempbuf);
            // 1250 = ANSI - LATIN 2, Eastern Europe
            // 10000 = Macintosh, Roman
            if (encoding == 1) {
                writeShort(1250, tempbuf);
            } else {
                writeShort(10000, tempbuf);
            }
            writeShort(((MFont) entry.getKey()).getFamily().length(), tempbuf);
            for (int i = 0; i < ((MFont) entry.getKey()).getFamily().length(); i++) {
                tempbuf.write(((MFont) entry.getKey()).getFamily().charAt(i));
            }
            // Copying the entry into map is what lets writeTextBox find a section's font id.
            map.put(entry.getKey(), entry.getValue());
        }

        writeShort(0x0100, buf);
        // Tables of 0xffff bytes or more use the 0xffff marker followed by a 32-bit length.
        int tablesize = tempbuf.size();
        if (tablesize >= 0xffff) {
            writeShort(0xffff, buf);
            writeInt(tablesize, buf);
        } else {
            writeShort(tablesize, buf);
        }

        byte[] bytes = tempbuf.toByteArray();

        buf.write(bytes, 0, bytes.length);
    }

    /**
     * Adds each bond set's color once, skipping nulls, after the colors already gathered.
     */
    private void collectBondSetColors(MDocument doc, Vector<Color> usedColorCollector) {
        for (int bsi = 0; bsi < doc.getBondSetSize(); ++bsi) {
            Color color = doc.getBondSetColor(bsi);
            if (color != null && !usedColorCollector.contains(color)) {
                usedColorCollector.add(color);
            }
        }
    }

    /**
     * Adds each atom set's color once and gives each atom-set font not seen before the next id
     * from nextId.
     */
    private void collectAtomSetStyles(MDocument doc, Vector<Color> usedColorCollector, HashMap<MFont, String> usedFonts) {
        for (int j = 0; j < doc.getAtomSetSize(); ++j) {
            final MFont dfont = doc.getAtomSetFont(j);
            Color color = doc.getAtomSetColor(j);
            if (dfont != null && !usedFonts.containsKey(dfont)) {
                usedFonts.put(dfont, Integer.toString(nextId));
                ++nextId;
            }
            if (color != null && !usedColorCollector.contains(color)) {
                usedColorCollector.add(color);
            }
        }
    }

    /**
     * Writes a reaction as its component fragments, an object tagged 0x800d with one step object
     * per reaction step, and one arrow per step. Fragments and steps go into tmpStream and arrows
     * into per-step buffers. The arrow buffers are copied to buf first, so arrow graphics come
     * before both fragments and steps in the output. Fragments are written before the steps, so
     * their ids are in map when the steps refer to them.
     */
    private void writeReaction(Molecule tmp, HashMap map, ByteArrayOutputStream buf) throws IOException {
        ByteArrayOutputStream tmpStream = new ByteArrayOutputStream();
        int rct, prd, agt, i;

        RxnMolecule reaction = (RxnMolecule) tmp;

        // A reaction without a step list is treated as a single step, the reaction itself.
        ArrayList reactionSteps = reaction.getReactionSteps();
        if (reactionSteps == null) {
            reactionSteps = new ArrayList();
            reactionSteps.add(reaction);
        }

        // Every component of every step is written first; each one gets its fragment id in map.
        for (Iterator it = reactionSteps.iterator(); it.hasNext();) {
            reaction = (RxnMolecule) it.next();

            // Write components
            for (rct = 0; rct < reaction.getReactantCount(); rct++) {
                writeGraph((MoleculeGraph) reaction.getReactant(rct), map, tmpStream);
            }
            for (prd = 0; prd < reaction.getProductCount(); prd++) {
                writeGraph((MoleculeGraph) reaction.getProduct(prd), map, tmpStream);
            }
            for (agt = 0; agt < reaction.getAgentCount(); agt++) {
                writeGraph((MoleculeGraph) reaction.getAgent(agt), map, tmpStream);
            }
        }


        // The 0x800d object takes the next id and is closed by the writeEnd after the step loop.
        writeShort(0x800d, tmpStream);
        writeInt(nextId, tmpStream);
        nextId++;

        ByteArrayOutputStream[] tmpBufs = new ByteArrayOutputStream[reactionSteps.size()];
        for (i = 0; i < reactionSteps.size(); ++i) {
            tmpBufs[i] = new ByteArrayOutputStream();
            RxnMolecule rm = (RxnMolecule) reactionSteps.get(i);
            // Each step's own data goes into tmpStream, inside the 0x800d object, while its arrow
            // goes into tmpBufs[i].
            writeReactionStep(rm, map, tmpStream, tmpBufs[i]);
        }
        writeEnd(tmpStream);

        // the arrows are written before the reaction object
        for (i = 0; i < tmpBufs.length; ++i) {
            buf.write(tmpBufs[i].toByteArray());
        }
        buf.write(tmpStream.toByteArray());
    }

    /**
     * Writes one step object into tmpStream: fragment id lists for reactants, products and agents,
     * then atom-map pairs and a reference to the step's arrow. Atoms sharing a map number above 0
     * are grouped, and every pair within a group is written. A group of n ids therefore yields n(n
     * - 1) / 2 pairs of two 4-byte ids.
     */
    private void writeReactionStep(RxnMolecule reaction, HashMap map, ByteArrayOutputStream tmpStream, ByteArrayOutputStream buf) throws IOException {
        writeShort(0x800e, tmpStream);
        writeInt(nextId, tmpStream);
        nextId++;

        // Write mapping.
        Map amapmap = new HashMap();
        // Get mapping atoms
        MolAtom[] molAtoms = reaction.getAtomArray();
        // Groups atom id strings by map number. Atoms with map number 0 or below are left out.
        for (int k = 0; k < molAtoms.length; k++) {
            int amap = molAtoms[k].getAtomMap();
            if (amap > 0) {
                if (!amapmap.containsKey(amap)) {
                    List alist = new ArrayList();
                    alist.add((String) map.get(molAtoms[k]));
                    amapmap.put(amap, alist);
                } else { // It already contains the key
                    ((List) amapmap.get(amap)).add((String) map.get(molAtoms[k]));
                }
            }
        }
        // Write membership lists.
        int pairCount;
        // Fragment ids come from map, so the components must have been written by writeReaction
        // before this runs.
        String[] rct = new String[reaction.getReactantCount()];
        String id;
        for (int i = 0; i < reaction.getReactantCount(); i++) {
            id = (String) map.get(reaction.getReactant(i));
            rct[i] = id;
        }
        String[] prd = new String[reaction.getProductCount()];
        for (int i = 0; i < reaction.getProductCount(); i++) {
            id = (String) map.get(reaction.getProduct(i));
            prd[i] = id;
        }
        String[] agt = new String[reaction.getAgentCount()];
        for (int i = 0; i < reaction.getAgentCount(); i++) {
            id = (String) map.get(reaction.getAgent(i));
            agt[i] = id;
        }
        // Each list is 4 bytes per fragment id, with the 0xffff marker when it would exceed 0xffff
        // bytes.
        writeShort(0xc01, tmpStream);
        if (rct.length * 4 > 0xffff) {
            writeShort(0xffff, tmpStream);
            writeInt(rct.length * 4, tmpStream);
        } else {
            writeShort(rct.length * 4, tmpStream);
        }
        writeIdList(rct, tmpStream);
        writeShort(0xc02, tmpStream);
        if (prd.length * 4 > 0xffff) {
            writeShort(0xffff, tmpStream);
            writeInt(prd.length * 4, tmpStream);
        } else {
            writeShort(prd.length * 4, tmpStream);
        }
        writeIdList(prd, tmpStream);
        writeShort(0xc05, tmpStream);
        if (agt.length * 4 > 0xffff) {
            writeShort(0xffff, tmpStream);
            writeInt(agt.length * 4, tmpStream);
        } else {
            writeShort(agt.length * 4, tmpStream);
        }
        writeIdList(agt, tmpStream);

        // Write mappings.
        if (!amapmap.isEmpty()) {
            // Write atom mappings.
            pairCount = 0;
            for (Iterator i = amapmap.entrySet().iterator(); i.hasNext();) {
                List curlist = (List) ((Map.Entry) i.next()).getValue();
                int listSize = curlist.size();
                // For example, a group of 3 ids adds (3 - 1) * 3 / 2 = 3 pairs, and a group of one
                // id adds none.
                pairCount += ((listSize - 1) * listSize / 2);
            }
            writeShort(0xc00, tmpStream);
            if (pairCount * 8 > 0xffff) {
                writeShort(0xffff, tmpStream);
                writeInt(pairCount * 8, tmpStream);
            } else {
                writeShort(pairCount * 8, tmpStream);
            }
            List list;
            for (Object atomList : amapmap.values()) {
                list = (List) atomList;
                // The sort is on id strings, so "12" sorts before "5". With ids 5, 7 and 9 the
                // pairs are (5,7), (5,9) and (7,9), 24 bytes in all.
                Collections.sort(list);
                for (int k = 0; k < list.size() - 1; k++) {
                    for (int l = k + 1; l < list.size(); l++) {
                        writeInt(Integer.parseInt((String) list.get(k)), tmpStream);
                        writeInt(Integer.parseInt((String) list.get(l)), tmpStream);
                    }
                }
            }
            // The same pair list is written a second time under tag 0xc07, with the same length.
            writeShort(0xc07, tmpStream);
            if (pairCount * 8 > 0xffff) {
                writeShort(0xffff, tmpStream);
                writeInt(pairCount * 8, tmpStream);
            } else {
                writeShort(pairCount * 8, tmpStream);
            }
            for (Object atomList : amapmap.values()) {
                list = (List) atomList;
                Collections.sort(list);
                for (int k = 0; k < list.size() - 1; k++) {
                    for (int l = k + 1; l < list.size(); l++) {
                        writeInt(Integer.parseInt((String) list.get(k)), tmpStream);
                        writeInt(Integer.parseInt((String) list.get(l)), tmpStream);
                    }
                }
            }
        }

        // This reference holds nextId without incrementing it. writeReactionArrow, called next,
        // opens its graphic with that same id, so the reference points at this step's arrow.
        writeShort(0xc04, tmpStream);
        writeShort(4, tmpStream);
        writeInt(nextId, tmpStream);

        // The arrow goes into the separate buffer buf, not tmpStream; the step object is closed
        // after it.
        writeReactionArrow(reaction, buf);
        writeEnd(tmpStream);
    }

    /**
     * Parses each decimal id string and writes it as a 4-byte int. A null entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void writeIdList(String[] idlist, ByteArrayOutputStream buf) throws IOException {
        for (int i = 0; i < idlist.length; i++) {
            writeInt(Integer.parseInt(idlist[i]), buf);
        }
    }

    /**
     * Writes each int as 4 bytes, least significant first.
     */
    private void writeIntArray(int[] intlist, ByteArrayOutputStream buf) throws IOException {
        for (int i = 0; i < intlist.length; i++) {
            writeInt(intlist[i], buf);
        }

    }

    /**
     * Writes a text object for mtb with a fresh id, which is also stored in map under the box. It
     * writes a bounding box from the box's points, a position at point 3, and a styled-text
     * property. The property holds the section count and, per section, the start position, font
     * id, style bits, size and color index, followed by the plain text encoded in encoding2. Every
     * section foreground must already be in colorIds.
     */
    private void writeTextBox(MTextBox mtb, HashMap map, ByteArrayOutputStream buf) throws IOException {
        MTextDocument mtd = mtb.getTextDocument();
        MTextDocument.Section mts = null;
        writeShort(0x8006, buf);// text object
        writeInt(nextId, buf);
        nextId++;
        // The id just written is nextId - 1, since the counter has already moved on.
        map.put(mtb, Integer.toString(nextId - 1));
        writeObjectPoints(mtb, buf);
        writeShort(0x0200, buf);
        writeShort(8, buf);
        // The text position is point 3 of the box, written y then x.
        writeInt(toScreenY(mtb.getPoint(3).getLocation().y), buf);
        writeInt(toScreenX(mtb.getPoint(3).getLocation().x), buf);

        // Styled text block needed
        ByteArrayOutputStream textprop = new ByteArrayOutputStream();
        // The styled runs are built in a side buffer so the property length is known before it is
        // written.
        int secnum = mtd.getSectionCount();
        writeShort(secnum, textprop);   // s nr
        // The default font is always in map, because collectDocumentStyles registers it and
        // writeFontTable copies it there.
        int defaultFontId = Integer.parseInt((String) map.get(defaultFont));
        for (int k = 0; k < secnum; k++) {
            mts = mtd.getSection(k);
            writeShort(mts.getPosition(), textprop); // Char pos
            MTextAttributes attributes = mts.getAttributes();
            MFont curfont = mtd.getAttrFont(attributes);
            if (curfont == null) {
                curfont = defaultFont;
            }

            int fontId = defaultFontId;
            // A font missing from map makes parseInt throw on null; the empty catch then keeps the
            // default font id.
            try {
                if (curfont != null) {
                    fontId = Integer.parseInt((String) map.get(curfont));
                }
            } catch (Exception e) {
            }

            writeShort(fontId, textprop);

            // Style bits are 1 for bold, 2 for italic, 0x40 for sub level 1 and 0x20 for sub level
            // -1. For example, a bold run at sub level 1 writes 0x41.
            int style = 0;
            if (curfont.isBold()) {
                style = style | 1;
            }
            if (curfont.isItalic()) {
                style = style | 2;
            }
            if (attributes.getSubLevel() == 1) {
                style = style | 0x40;
            } else if (attributes.getSubLevel() == -1) {
                style = style | 0x20;
            }

            writeShort(style, textprop); // style

            // The font size is multiplied by 20 and by 1.25 and truncated, so the 12.0 default
            // font writes 300.
            double size = (curfont.getSizeDouble() * 20.00 * 1.25);
            writeShort((int) size, textprop); // size
            Color fcolor = attributes.getForeground();
            if (fcolor == null) {
                fcolor = Color.black; //set default color
            }

            // A section without a foreground uses black, which writeColorTable always maps to "3".
            int colorId = Integer.parseInt(colorIds.get(fcolor));
            writeShort(colorId, textprop); // color
        }

        // Use Windows line endings
        String input = mtd.getPlainText();
        // Bare LF characters are converted to CRLF only when the text has no CRLF at all; text
        // that already contains one is left unchanged.
        if (!input.contains("\r\n")) {
            input = input.replaceAll("\n", "\r\n");
        }

        // Encoded with the charset chosen by writeFontTable, so the byte count can differ from the
        // character count.
        byte[] utf8Str = input.getBytes(encoding2);
        textprop.write(utf8Str);

        // write text
        writeShort(0x0700, buf);

        // The length covers the run table and the encoded text together, with the 0xffff marker
        // above 0xffff bytes.
        if (textprop.size() > 0xffff) {
            writeShort(0xffff, buf);
            writeInt(textprop.size(), buf);
        } else {
            writeShort(textprop.size(), buf);
        }

        buf.write(textprop.toByteArray());
        writeEnd(buf);
    }

    /**
     * Writes a bond object with its end-atom ids, order, display, double-bond position, stereo,
     * topology and color. It reuses an id already in map, such as one reserved by
     * writeSgroupAttachments for an attachment bond, or else takes a new one. Both end atoms must
     * already be in map.
     */
    private void writeBond(MolBond bond, HashMap map, ByteArrayOutputStream buf, MoleculeGraph moleculeParent, Map<Color, String> colorMap) throws IOException {
        writeShort(0x8005, buf);
        int i;
        // Reusing the reserved id keeps attachment lists written earlier pointing at this bond.
        if (map.get(bond) != null) {
            writeInt(Integer.parseInt((String) map.get(bond)), buf);
        } else {
            writeInt(nextId, buf);
            map.put(bond, Integer.toString(nextId));
            nextId++;
        }
        // Write atom references.
        writeShort(0x0604, buf);
        writeShort(4, buf);
        // Atom1 goes under 0x0604 and atom2 under 0x0605; parseInt throws if either end has no id.
        writeInt(Integer.parseInt((String) map.get(bond.getAtom1())), buf);
        writeShort(0x605, buf);
        writeShort(4, buf);
        writeInt(Integer.parseInt((String) map.get(bond.getAtom2())), buf);
        // Write bond order
        writeShort(0x0600, buf);
        writeShort(2, buf); // length
        int bo2 = bond.getType();
        // Order mapping: 1 and 2 are kept, 3 writes 4, 4 writes 128, 5 writes 3, 6 writes 129, 7
        // writes 130, 9 writes 4096, and anything else, 0 included, writes 0.
        switch (bo2) {
            case 1:
            case 2:
                writeShort(bond.getType(), buf);
                break;
            case 3:
                writeShort(4, buf);
                break;
            case 4:
                writeShort(128, buf);
                break;
            case 5:
                writeShort(3, buf);
                break;
            case 6:
                writeShort(129, buf);
                break;
            case 7:
                writeShort(130, buf);
                break;
            case 9:
                writeShort(4096, buf);
                break;
            default:
                writeShort(0, buf);
        }

        // Display
        writeShort(0x0601, buf);
        writeShort(2, buf);
        // Flag bits 0x30 choose display 6, 3 or 8 first. Only when they are clear do order 0,
        // order 4 (which also writes a 0x602 property), bold or hashed decide the value.
        i = bond.getFlags();
        int flags = i & 0x30;// mask
        if (flags == 0x10) {
            writeShort(6, buf);
        } else if (flags == 0x20) {
            writeShort(3, buf);
        } else if (flags == 0x30) {
            writeShort(8, buf);
        } else if (bo2 == 0) {// query bond
            writeShort(1, buf);
        } else if (bo2 == 4) {
            if (bond.isBold()) {
                writeShort(5, buf);
            } else {
                writeShort(1, buf);
            }

            // Order-4 bonds get this extra property right after their display value.
            writeShort(0x602, buf);
            writeShort(2, buf);
            writeShort(1, buf);

        } else if (bond.isBold()) {
            writeShort(5, buf);
        } else if (bond.isHashed()) {
            writeShort(2, buf);
        } else {
            writeShort(0, buf);
        }

        // Dim Double position
        int ftype = i & 0x1c0;
        // Special case
        if (ftype == 0xc0) {
            // A position field of exactly 0xc0 also writes a second display property with value 8
            // before the position property.
            writeShort(0x0601, buf);
            writeShort(2, buf);
            writeShort(8, buf);
        }

        // Double position
        if (ftype != 0) {
            // Bits 0x1c0 hold the double-bond position: 0x80 writes 2, 0x40 writes 3, and any
            // other nonzero value writes 1.
            writeShort(0x060a, buf);
            writeShort(1, buf);
            if (ftype == 0x80) {
                buf.write(2);
            } else if (ftype == 0x40) {
                buf.write(3);
            } else {
                buf.write(1);
            }
        }

        // Bond stereo
        int fstereo = i & 0xC00;
        // Stereo bits 0xC00: 0x800 writes 2, 0x400 writes 1, and both bits set write 3.
        if (fstereo != 0) {
            writeShort(0x0606, buf);
            writeShort(1, buf);
            if (fstereo == 0x00000800) {
                buf.write(2);
            } else if (fstereo == 0x00000400) {
                buf.write(1);
            } else {    //not specified
                buf.write(3);
            }
        }

        // Coded bond topology
        int cbt = i & 0x0000F000;
        // Topology bits 0xF000: values 0x1000 to 0x7000 write 1 to 7, and higher values write 0.
        if (cbt != 0) {
            writeShort(0x0607, buf);
            writeShort(1, buf);
            switch (cbt) {
                case 0x00001000:
                    buf.write(1);
                    break;
                case 0x00002000:
                    buf.write(2);
                    break;
                case 0x00003000:
                    buf.write(3);
                    break;
                case 0x00004000:
                    buf.write(4);
                    break;
                case 0x00005000:
                    buf.write(5);
                    break;
                case 0x00006000:
                    buf.write(6);
                    break;
                case 0x00007000:
                    buf.write(7);
                    break;
                default:
                    buf.write(0);
            }
        }

        // The color goes inside the bond object, before it is closed.
        writeBondColor(bond, moleculeParent, buf, colorMap);
        writeEnd(buf);
    }

    /**
     * Looks up the bond's set color in the parent graph's document. writeColorRef skips null
     * colors and colors missing from colorMap.
     */
    private void writeBondColor(MolBond bond, MoleculeGraph moleculeParent, ByteArrayOutputStream buf, Map<Color, String> colorMap) throws IOException {
        if (moleculeParent.getDocument() != null) {
            int setSeq = bond.getSetSeq();
            Color ac = moleculeParent.getDocument().getBondSetColor(setSeq);
            writeColorRef(buf, colorMap, ac);
        }
    }

    /**
     * Writes one atom object into buf and stores its fresh id in map before any nested label or
     * contents take further ids. writeAttachmentPoints closes the object for every atom except
     * R-group atoms (134); writeGraph closes those after adding their bond list. Atomic numbers 1
     * to 108 go through writeElement, and all others through writeSpecialAtom.
     */
    private void writeAtom(MolAtom atom, HashMap map, MoleculeGraph moleculeParent, ByteArrayOutputStream buf, SuperatomSgroup psgr) throws IOException {
        writeShort(0x8004, buf);
        writeInt(nextId, buf);
        map.put(atom, Integer.toString(nextId));
        nextId++;
        writeAtomCoords(atom, buf);

        int atno = atom.getAtno();
        boolean isUnset = false;
        if (0 < atno && atno < 109) {
            writeElement(atom, map, buf, atno);
            writeAtomSetLabel(atom, map, buf);
        } else {// Special atom or R-atom, etc.
            // isUnset becomes true only for R-group atoms, which skips both the closing writeEnd
            // and the attachment points.
            isUnset = writeSpecialAtom(atom, map, moleculeParent, buf, atno, isUnset);
        }// END Special atom
        // Common props
        writeCharge(atom, buf);

        writeMassNumber(atom, buf);
        writeRadical(atom, buf);
        writeReactionStereo(atom, buf);
        writeAtomFlags(atom, buf);
        writeStereoGroup(atom, buf);
        writeImplicitHCount(atom, buf);
        writeAtomQueryProps(atom, buf);

        // Write query properties
        writeQueryProps(atom, buf);

        // Write color
        writeAtomColor(atom, moleculeParent, buf, psgr);

        // Attachment points are written after the atom is closed, as sibling atoms and bonds.
        if (!isUnset) {
            writeAttachmentPoints(atom, map, buf);
        }
    }

    /**
     * Writes aliasInput as a text box nested in the atom object. An atom attached to a superatom
     * group takes its document from the group's parent molecule; otherwise it uses its own graph's
     * document. With a set (setSeq > 0) and a document, the set's color and font are used;
     * otherwise the label is black in the default font. aliasInput must be non-empty because
     * charAt(0) is read.
     */
    private void writeAtomLabel(String aliasInput, MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException {
        MoleculeGraph moleculeParent = atom.getParent();

        // The cast assumes the attach parent is a SuperatomSgroup whenever it is not null.
        SuperatomSgroup sgroupParent = (SuperatomSgroup) atom.getAttachParentSgroup();
        if (sgroupParent != null) {
            moleculeParent = sgroupParent.getParentMolecule();
        }

        MDocument aliasdoc = moleculeParent != null ? moleculeParent.getDocument() : null;

        MTextBox aliasbox = new MTextBox();
        Color acolor = Color.black;
        MFont mf = defaultFont;

        int setSeq = atom.getSetSeq();
        if (setSeq > 0 && aliasdoc != null) {
            acolor = aliasdoc.getAtomSetColor(setSeq);
            MFont dfont = aliasdoc.getAtomSetFont(setSeq);
            if (dfont != null) {
                mf = dfont;
            }
        }
        aliasbox.setCurrentForeground(acolor);
        // A new MFont with the same family, style and size is built from mf before it is set on
        // the box.
        final MFont font = new MFont(mf.getFamily(), mf.getStyle(), mf.getSizeDouble());
        aliasbox.setCurrentFont(font, 4);

        final String alStr = aliasInput;

        // A leading digit is written as a superscript.
        if (Character.isDigit(alStr.charAt(0))) {
            // A leading digit gets its own run at sub level 1 and scale 0.6; for example, "2H"
            // becomes a raised "2" followed by "H".
            aliasbox.setCurrentTextAttributes(new MTextAttributes(
                    1023, 1, acolor, mf, 0.6, 0.0, 0.4));
            aliasbox.addString(alStr.substring(0, 1));
            aliasInput = alStr.substring(1);
        }


        // The base font is set again so the rest of the label is not written in the raised run's
        // attributes.
        aliasbox.setCurrentFont(font, 4);
        aliasbox.addString(aliasInput);

        // writeTextBox takes the next id for the label; the label is nested inside the still-open
        // atom object.
        writeTextBox(aliasbox, map, buf);
    }

    /**
     * Writes a label only for atoms in a set (setSeq > 0) whose document is known. It contains the
     * symbol, then "H" when implicit hydrogens exist, and for two or more the count at sub level
     * -1; for example, "CH3" with a lowered 3. Atoms outside a set get no label object.
     */
    private void writeAtomSetLabel(MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException {
        MoleculeGraph moleculeParent = atom.getParent();
        SuperatomSgroup sgGroupParent = (SuperatomSgroup) atom.getAttachParentSgroup();
        if (sgGroupParent != null) {
            moleculeParent = sgGroupParent.getParentMolecule();
        }
        MDocument document = (moleculeParent != null) ? moleculeParent.getDocument() : null;

        // Set 0 is treated as no set, so plain atoms keep only their element number.
        int setSeq = atom.getSetSeq();
        if (document != null && setSeq > 0) {
            MTextBox textBox = new MTextBox();
            Color aColor = document.getAtomSetColor(setSeq);
            textBox.setCurrentForeground(aColor);
            MFont dfont = document.getAtomSetFont(setSeq);
            if (dfont != null) {
                final MFont font = new MFont(dfont.getFamily(), dfont.getStyle(), dfont.getSizeDouble());
                textBox.setCurrentFont(font, 4);
            }
            textBox.addString(atom.getSymbol());
            // The run for the count uses the set's color and font, at scale 0.6 and offset -0.4.
            if (atom.getImplicitHcount() != 0) {
                textBox.addString("H");
                if (atom.getImplicitHcount() > 1) {
                    textBox.setCurrentTextAttributes(new MTextAttributes(
                            1023, -1, document.getAtomSetColor(setSeq), dfont, 0.6, 0.0, -0.4));
                    textBox.addString(Integer.toString(atom.getImplicitHcount()));
                }
            }
            writeTextBox(textBox, map, buf);
        }
    }

    /**
     * Closes the atom object first, so any placeholder atoms and bonds written after it are
     * siblings in the fragment, not children. Only atoms with an attach parent group get
     * placeholders, one per attachment point of that group on this atom.
     */
    private void writeAttachmentPoints(MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException {
        // End atom tag
        writeEnd(buf);
        SuperatomSgroup sgroupParent = (SuperatomSgroup) atom.getAttachParentSgroup();
        if (sgroupParent != null) {
            List points = findAttachmentPoints(sgroupParent, atom);
            for (Iterator m = points.iterator(); m.hasNext();) {
                writeAttachmentPoint((AttachmentPoint) m.next(), map, buf);
            }
        }
    }

    /**
     * Writes the node type property for atomic numbers outside 1 to 108, plus any extra data. 128
     * and 129 write 2 and an atom list; 131 and 132 write 7 with labels "A" and "Q"; 134 writes 9
     * and an R label; 135 writes 5 and the group contents; 136 writes 7 and the alias; 137 writes
     * 10 and multicenter ids; 138 writes 12; anything else, 133 included, writes 0.
     */
    private boolean writeSpecialAtom(MolAtom atom, HashMap map, MoleculeGraph moleculeParent, ByteArrayOutputStream buf, int atno, boolean isUnset) throws IOException, MolExportException {
        writeShort(0x0400, buf);
        writeShort(2, buf);
        // The 2-byte value is written first in every case; the extra data follows as more
        // properties or nested objects.
        switch (atno) {
            case 128:   // atom list
            case 129:   // negated atom list
                writeShort(2, buf);
                writeAtomList(atom, buf, map, atno);
                break;
            case 131:
                writeShort(7, buf);
                writeAtomLabel("A", atom, map, buf);
                break;
            case 132:
                writeShort(7, buf);
                writeAtomLabel("Q", atom, map, buf);
                break;
            case 133:
                writeShort(0, buf);
                break;
            case 134:   // R-group
                writeShort(9, buf);
                writeRgroupAtom(atom, map, buf);
                isUnset = true;
                break;
            case 135:   // S-group
                writeShort(5, buf);
                writeSgroupAtom(atom, map, buf);
                break;
            case 136:   // alias
                writeShort(7, buf);
                writeAtomLabel(atom.getAliasstr(), atom, map, buf);
                break;
            case 137:   // multicenter
                writeShort(10, buf);
                writeMulticenter(atom, map, moleculeParent, buf);
                break;
            case 138:   // R-group attachment point
                writeShort(12, buf);
                break;
            default:
                writeShort(0, buf);
        }
        // Returns true only for 134, telling writeAtom to leave the object open.
        return isUnset;
    }

    /**
     * Writes the element number. Hydrogen may add a D/T or 2H/3H label, and any element whose
     * maximum repetition count is above 1 gets repetition properties.
     */
    private void writeElement(MolAtom atom, HashMap map, ByteArrayOutputStream buf, int atno) throws IOException {
        writeShort(0x0402, buf);
        writeShort(2, buf);
        writeShort(atno, buf);
        if (atno == 1) {
            writeIsotopeLabel(atom, map, buf);
        }
        writeRepetitions(atom, buf);
    }

    /**
     * When the graph is a SelectionMolecule and a superatom group is given, colors come from the
     * group's parent molecule's document; otherwise they come from the graph's own document. The
     * atom's set number selects the color.
     */
    private void writeAtomColor(MolAtom atom, MoleculeGraph moleculeParent, ByteArrayOutputStream buf, SuperatomSgroup psgr) throws IOException {
        // color of atoms by documents atomset.
        MDocument doc = (moleculeParent instanceof SelectionMolecule && psgr != null) ? psgr.getParentMolecule().getDocument() : moleculeParent.getDocument();
        if (doc != null) {
            Color ac = doc.getAtomSetColor(atom.getSetSeq());
            writeColorRef(buf, colorIds, ac);
        }
    }

    /**
     * Writes a color property with the table index of ac. A null color writes nothing. A color
     * missing from colorMap makes parseInt throw NumberFormatException, which is caught, so
     * nothing is written for that color either.
     */
    private void writeColorRef(ByteArrayOutputStream buf, Map<Color, String> colorMap, Color ac) throws IOException, NumberFormatException {
        if (ac != null) {
            try {
                // Nothing is written before the lookup succeeds, so a failed lookup leaves no
                // partial property.
                int cid = Integer.parseInt(colorMap.get(ac));
                writeShort(0x0301, buf);
                writeShort(2, buf);
                writeShort(cid, buf);
            } catch (NumberFormatException e1) {
                // No color for the object is written.
            }
        }
    }

    /**
     * Each query value other than -1 is written as 2 bytes under its own tag, in the order "H",
     * valence, "X", "R", "r".
     */
    private void writeQueryProps(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int tmp;
        if ((tmp = atom.getQPropAsInt("H")) != -1) {
            writeShort(0x4101, buf);
            writeShort(2, buf);
            writeShort(tmp, buf);
        }
        if ((tmp = atom.getValenceProp()) != -1) {
            writeShort(0x4102, buf);
            writeShort(2, buf);
            writeShort(tmp, buf);
        }

        if ((tmp = atom.getQPropAsInt("X")) != -1) {
            writeShort(0x4103, buf);
            writeShort(2, buf);
            writeShort(tmp, buf);
        }
        if ((tmp = atom.getQPropAsInt("R")) != -1) {
            writeShort(0x4104, buf);
            writeShort(2, buf);
            writeShort(tmp, buf);
        }
        if ((tmp = atom.getQPropAsInt("r")) != -1) {
            writeShort(0x4105, buf);
            writeShort(2, buf);
            writeShort(tmp, buf);
        }
    }

    /**
     * Translates query values into one-byte properties; buf.write keeps only the low 8 bits of
     * each value.
     */
    private void writeAtomQueryProps(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int tmp;
        if ((tmp = atom.getQPropAsInt("u")) == 1) {
            writeShort(0x0426, buf);
            writeShort(1, buf);
            buf.write(2);
        }

        // An "s" of -2 writes 0 under 0x0423; other values except -1 go under 0x0436. A "D" of 0
        // or more is written under 0x0436 as well.
        if ((tmp = atom.getQPropAsInt("s")) == -2) {
            writeShort(0x0423, buf);
            writeShort(1, buf);
            buf.write(0);
        } else if (tmp != -1) {
            writeShort(0x0436, buf);
            writeShort(1, buf);
            buf.write(tmp);
        }

        if ((tmp = atom.getQPropAsInt("D")) > -1) {
            writeShort(0x0436, buf);
            writeShort(1, buf);
            buf.write(tmp);
        }

        // An "rb" of -2 writes 1; other values except -1 are written as they are.
        if ((tmp = atom.getQPropAsInt("rb")) != -1) {
            writeShort(0x0425, buf);
            writeShort(1, buf);
            if (tmp == -2) {
                buf.write(1);
            } else {
                buf.write(tmp);
            }
        }

        // h
        if ((tmp = atom.getQPropAsInt("h")) == 0) {
            writeShort(0x0424, buf);
            writeShort(0, buf);
        } else if (tmp > 0) {
            // A positive "h" writes the implicit hydrogen count minus it, skipped when negative;
            // for example, 3 implicit H with h = 1 writes 2. An "h" of 0 instead writes an empty
            // 0x0424 property.
            int delta = atom.getImplicitHcount() - tmp;
            if (delta >= 0) {
                writeShort(0x0423, buf);
                writeShort(1, buf);
                buf.write(delta);
            }
        }
    }

    /**
     * Written for every atom, zero included.
     */
    private void writeImplicitHCount(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int gethimpl = atom.getImplicitHcount();
        // implicit H
        writeShort(0x042b, buf);
        writeShort(2, buf);
        writeShort(gethimpl, buf);
    }

    /**
     * For a nonzero group type, writes the flag 1 and then the type code: type 1 writes 2, type 3
     * writes 4, and any other type writes 3. Every type except 1 also writes the group number.
     */
    private void writeStereoGroup(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int grouptype = atom.getStereoGroupType();
        if (grouptype != 0) {
            int groupnum = 0;
            writeShort(0x0445, buf);
            writeShort(1, buf);
            buf.write(1);

            writeShort(0x0446, buf);
            writeShort(1, buf);
            if (grouptype == 1) {
                buf.write(2);
            } else if (grouptype == 3) {
                buf.write(4);
                groupnum = atom.getStereoGroupNumber();
                writeShort(0x0447, buf);
                writeShort(2, buf);
                writeShort(groupnum, buf);
            } else {
                buf.write(3);
                groupnum = atom.getStereoGroupNumber();
                writeShort(0x0447, buf);
                writeShort(2, buf);
                writeShort(groupnum, buf);
            }

        }
    }

    /**
     * Flag bits 0x18: 8 writes 2, 16 writes 3, and both (24) write 6.
     */
    private void writeAtomFlags(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int fstereo = atom.getFlags() & 0x18;
        if (fstereo != 0) {
            writeShort(0x0437, buf);
            writeShort(1, buf);

            if (fstereo == 8) {
                buf.write(2);
            } else if (fstereo == 16) {
                buf.write(3);
            } else {
                buf.write(6);
            }
        }
    }

    /**
     * A nonzero value writes 1 when it equals 1 and 2 otherwise.
     */
    private void writeReactionStereo(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int reactionStereo = atom.getReactionStereo();
        if (reactionStereo != 0) {
            writeShort(0x0428, buf);
            writeShort(1, buf);
            if (reactionStereo == 1) {
                buf.write(0x01);
            } else {
                buf.write(0x02);
            }
        }
    }

    /**
     * Radical 1 writes 2, 2 writes 1, and 3 writes 3; other values write nothing.
     */
    private void writeRadical(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        //radical
        int atomRadical = atom.getRadical();
        if (atomRadical == 1 || atomRadical == 3 || atomRadical == 2) {
            writeShort(0x0422, buf);
            writeShort(1, buf);
            if (atomRadical == 1) {
                buf.write(2);
            } else if (atomRadical == 2) {
                buf.write(1);
            } else {
                buf.write(3);
            }

        }
    }

    /**
     * Only a nonzero mass number is written, as 2 bytes.
     */
    private void writeMassNumber(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        // Mass
        int massno = atom.getMassno();
        if (massno != 0) {
            writeShort(0x0420, buf);
            writeShort(2, buf);
            writeShort(massno, buf);
        }
    }

    /**
     * Only a nonzero charge is written, as one signed byte.
     */
    private void writeCharge(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        // Charge
        int charge = atom.getCharge();
        if (charge != 0) {
            writeShort(0x0421, buf);
            writeShort(1, buf);
            // buf.write keeps the low 8 bits, so -1 is written as 0xFF.
            buf.write(charge);
        }
    }

    /**
     * Finds every multicenter group whose central atom is source and writes its member atom ids
     * after a 2-byte count. The members must already have ids in map. moleculeParent has to be a
     * Molecule for the cast.
     */
    private void writeMulticenter(MolAtom source, HashMap map, MoleculeGraph moleculeParent, ByteArrayOutputStream buf) throws IOException {
        final Sgroup[] sgroupArray = ((Molecule) moleculeParent).getSgroupArray();
        for (Sgroup elem : sgroupArray) {
            if (elem instanceof MulticenterSgroup) {
                MulticenterSgroup msgroup = (MulticenterSgroup) elem;
                if (msgroup.getCentralAtom() == source) {
                    writeShort(0x0432, buf);
                    int arrSize = msgroup.getAtomCount();
                    // For example, 3 members give 2 + 3 * 4 = 14 bytes.
                    int mcNbytes = 2 + arrSize * 4;
                    if (mcNbytes > 0xffff) {
                        writeShort(0xffff, buf);
                        writeInt(mcNbytes, buf);
                    } else {
                        writeShort(mcNbytes, buf);
                    }
                    writeShort(arrSize, buf);// Array size
                    for (int im = 0; im < arrSize; im++) {
                        writeInt(Integer.parseInt((String) map.get(msgroup.getAtom(im))), buf);
                    }
                }
            }
        }

    }

    /**
     * Writes the contents of a superatom node inside its atom object. Amino-acid groups get a
     * 0x0440 byte of 6, and the "Terminus" groups created by convert get 9, after which their
     * subscript becomes the symbol of their first atom. The group's own graph is written as a
     * nested fragment, then the attachment bond list, then the symbol label.
     */
    private void writeSgroupAtom(MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException, MolExportException {
        if (atom instanceof SgroupAtom) {
            SgroupAtom sgAtom = (SgroupAtom) atom;
            SuperatomSgroup sgroup = sgAtom.getSgroup();
            if (sgroup instanceof AminoAcidSgroup) {
                writeShort(0x0440, buf);
                writeShort(1, buf);
                byte[] leading = {6};
                buf.write(leading);
            }
            if ("Terminus".equals(sgroup.getSubscript())) {
                sgroup.setSubscript(sgroup.getAtom(0).getSymbol());
                writeShort(0x0440, buf);
                writeShort(1, buf);
                byte[] leading = {9};
                buf.write(leading);
            }
            String symbol = sgAtom.getSymbol();
            // The nested graph gets a copy of map, so ids added while writing it stay in the copy
            // and are not seen by later lookups in map.
            writeGraph(sgroup.getSgroupGraph(), new HashMap(map), sgroup, buf);
            // Attachment bond ids go into the outer map, where writeBond later finds them for the
            // same bond objects.
            writeSgroupAttachments(sgroup, map, buf);
            writeAtomLabel(symbol, atom, map, buf);
        } else {
            throw new MolExportException("Atom with atomic number SGROUP is not an SgroupAtom");
        }
    }

    /**
     * Labels the atom "R" for group 0, or "R" plus the group number (for example "R1"), and writes
     * the number as a 4-byte property.
     */
    private void writeRgroupAtom(MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException {
        int rgr = atom.getRgroup();
        if (rgr == 0) {
            writeAtomLabel("R", atom, map, buf);
        } else {
            writeAtomLabel("R" + rgr, atom, map, buf);
        }
        writeShort(0x0434, buf);
        writeShort(4, buf);
        writeInt(rgr, buf);
    }

    /**
     * Writes the element numbers after a signed count, negated for atomic number 129, and adds a
     * readable label made of the symbols joined by ", " in square brackets, prefixed "NOT " for
     * 129.
     */
    private void writeAtomList(MolAtom atom, ByteArrayOutputStream buf, HashMap map, int atno) throws IOException {
        // Atom List (for displaying)
        writeShort(0x0403, buf);
        final int[] list = atom.getList();
        // Two bytes for the count plus two per element; for example, 3 elements give 8.
        int nBytes = 2 + 2 * list.length;
        writeShort(nBytes, buf);
        StringBuffer strBuf = new StringBuffer();
        if (atno == 128) {
            writeShort(list.length, buf);    // #elements
        } else {
            // writeShort keeps the low bits, so -3 is written as 0xFFFD.
            writeShort(-list.length, buf);    // #elements
            strBuf.append("NOT ");
        }

        strBuf.append("[");
        for (int i1 = 0; i1 < list.length; i1++) {
            writeShort(list[i1], buf);
            strBuf.append(MolAtom.symbolOf(list[i1]));
            if (i1 < list.length - 1) {
                strBuf.append(", ");
            }
        }

        strBuf.append("]");
        writeAtomLabel(strBuf.toString(), atom, map, buf);
    }

    /**
     * Only when the maximum exceeds 1: writes a node type of 13, then the minimum and maximum
     * counts, 2 bytes each.
     */
    private void writeRepetitions(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int minRepeats = atom.getMinRepetitions();
        int maxRepeats = atom.getMaxRepetitions();
        if (maxRepeats > 1) {
            writeShort(0x0400, buf);
            writeShort(2, buf);
            writeShort(13, buf);
            writeShort(0x043d, buf); // minimum repetitions
            writeShort(2, buf);// nBytes: 2
            writeShort(minRepeats, buf);

            writeShort(0x043e, buf); // maximum repetitions
            writeShort(2, buf);// nBytes: 2
            writeShort(maxRepeats, buf);


        }
    }

    /**
     * Hydrogen with mass 2 or 3 gets a label: "D" or "T" when the atom prefers special isotope
     * symbols, otherwise "2H" or "3H", whose leading digit writeAtomLabel raises. Other masses get
     * no label.
     */
    private void writeIsotopeLabel(MolAtom atom, HashMap map, ByteArrayOutputStream buf) throws IOException {
        if (atom.isSpecIsotopeSymbolPreferred()) {
            if (atom.getMassno() == 2) {
                writeAtomLabel("D", atom, map, buf);
            } else if (atom.getMassno() == 3) {
                writeAtomLabel("T", atom, map, buf);
            }
        } else {
            if (atom.getMassno() == 2) {
                writeAtomLabel("2H", atom, map, buf);
            } else if (atom.getMassno() == 3) {
                writeAtomLabel("3H", atom, map, buf);
            }
        }
    }

    /**
     * Writes the 2D position as y then x, offsets applied.
     */
    private void writeAtomCoords(MolAtom atom, ByteArrayOutputStream buf) throws IOException {
        int yy;
        int xx;
        yy = toScreenY(atom.getY());
        xx = toScreenX(atom.getX());
        // Atom coordinates
        writeShort(0x0200, buf);
        writeShort(8, buf);
        writeInt(yy, buf);
        writeInt(xx, buf);
        // The 3D property reuses the same offset values but writes x before y, with z scaled and
        // no offset.
        if (threeDimensional) {
            int ulz = toZUnits(atom.getZ());
            writeShort(0x201, buf);
            writeShort(12, buf);
            writeInt(xx, buf);
            writeInt(yy, buf);
            writeInt(ulz, buf);
        }

    }

    /**
     * Collects the group's attachment points whose atom is this exact object, compared with ==,
     * not equals.
     */
    private List<AttachmentPoint> findAttachmentPoints(SuperatomSgroup sgroup, MolAtom atom) {
        List<AttachmentPoint> points = new ArrayList<AttachmentPoint>();
        for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {
            if (ap.getAtom() == atom) {
                points.add(ap);
            }
        }
        return points;
    }

    /**
     * Writes the ids of the group's attachment bonds as one list. Each id is reused from map or
     * reserved from nextId and stored under the bond, so writeBond gives that bond the same id
     * later. For example, two attachment points produce an 8-byte list.
     */
    private void writeSgroupAttachments(SuperatomSgroup sgroup, HashMap map, ByteArrayOutputStream buf) throws IOException {
        String id;
        List attpnts = sgroup.getAttachmentPoints();
        String[] attpntids = new String[attpnts.size()];
        for (int j = 0; j < attpnts.size(); j++) {
            // A reserved id is only recorded here; the bond object itself is written later, by
            // writeBond.
            if (map.get(((AttachmentPoint) attpnts.get(j)).getBond()) != null) {
                id = (String) map.get(((AttachmentPoint) attpnts.get(j)).getBond());
                attpntids[j] = id;
            } else {
                id = Integer.toString(nextId);
                attpntids[j] = id;
                map.put(((AttachmentPoint) attpnts.get(j)).getBond(), Integer.toString(nextId));
                ++nextId;
            }
        }
        // Write attachment point list
        writeShort(0x0431, buf);
        if (attpntids.length * 4 > 0xffff) {
            writeShort(0xffff, buf);
            writeInt(attpntids.length * 4, buf);
        } else {
            writeShort(attpntids.length * 4, buf);
        }
        writeIdList(attpntids, buf);
    }

    /**
     * Writes a placeholder atom with node type 12 and a single bond from it to the attachment
     * atom. 32772, 1024, 32773, 1540 and 1541 equal the tags 0x8004, 0x0400, 0x8005, 0x0604 and
     * 0x0605 used in writeAtom and writeBond.
     */
    private void writeAttachmentPoint(AttachmentPoint attpnt, HashMap map, ByteArrayOutputStream buf) throws IOException {
        // Add a placeholder atom and a bond connecting it to the given structure.
        // Atoms
        writeShort(32772, buf);
        // The placeholder id is stored under the attachment point, where writeGraph looks it up
        // for a superatom fragment's attachment list.
        writeInt(nextId, buf);// Id
        int atomid = nextId;
        map.put(attpnt, Integer.toString(nextId));
        nextId++;
        // Node type
        writeShort(1024, buf);
        writeShort(2, buf);
        writeShort(12, buf);
        writeEnd(buf); // Close atom

        // Bond
        writeShort(32773, buf);
        // The bond takes the id right after the placeholder atom, and its first end is that atom.
        writeInt(nextId, buf);
        nextId++;
        // Atom Reference
        writeShort(1540, buf);
        writeShort(4, buf);
        writeInt(atomid, buf);
        writeShort(1541, buf);
        writeShort(4, buf);
        // The attachment atom must already be in map.
        writeInt(Integer.parseInt((String) map.get(attpnt.getAtom())), buf);
        // Write bond order
        writeShort(0x0600, buf);
        writeShort(2, buf); // length
        writeShort(1, buf);
        writeEnd(buf);

    }

    /**
     * Scales a model coordinate and adds the page offset; toScreenY does the same for y with
     * offsetY.
     */
    private int toScreenX(double value) {
        return toScaledInt(value) + offsetX;
    }

    private int toScreenY(double value) {
        return toScaledInt(value) + offsetY;
    }

    /**
     * Scales without any offset, for z values and margins.
     */
    private int toZUnits(double value) {
        return toScaledInt(value);
    }

    /**
     * Multiplies by scaleFactor / 1.54 (about 1276675.3) and truncates toward zero; for example,
     * -0.5 becomes -638337. Java's double-to-int cast clamps, so values beyond about ±1682 model
     * units saturate at the int limits.
     */
    private int toScaledInt(double value) {
        return (int) (value * (scaleFactor / 1.54));
    }

    /**
     * Writes a top-level fragment that has no enclosing superatom group.
     */
    private int[] writeGraph(MoleculeGraph moleculeParent,
            HashMap id_map,
            ByteArrayOutputStream buffer)
            throws IOException {
        return writeGraph(moleculeParent, id_map, null, buffer);
    }

    /**
     * Writes a fragment object and returns its padded bounds {top, left, bottom, right}. An empty
     * graph writes nothing, gets no id, and returns MAX/-MAX sentinels. Atoms are buffered one by
     * one so R-group atoms stay open until their bond list is known. Bonds go to a separate
     * buffer. After the fragment is closed, the Molecule's sgroups that are not superatom, data or
     * multicenter groups are written as siblings.
     */
    private int[] writeGraph(MoleculeGraph moleculeParent, HashMap id_map, SuperatomSgroup psgr, ByteArrayOutputStream buffer)
            throws IOException {
        if (moleculeParent.isEmpty()) {
            return new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE};
        }
        writeShort(0x8003, buffer);
        writeInt(nextId, buffer);// Id
        // The fragment id is stored under the graph object itself, which is where reaction steps
        // look it up.
        id_map.put(moleculeParent, Integer.toString(nextId));// Put into map
        nextId++;
        int[] retBounds = writeGraphBounds(moleculeParent, buffer);
        ArrayList pseudoAtomList = new ArrayList();
        IntVector attachmentPoints = new IntVector();
        IntVector multiBondConnectionPoints = new IntVector();
        // One buffer per atom index. Atoms with atomic number 130 leave theirs empty.
        ByteArrayOutputStream[] atomBufArray = new ByteArrayOutputStream[moleculeParent.getAtomCount()];
        for (int atomIdx = 0; atomIdx < moleculeParent.getAtomCount(); atomIdx++) {
            atomBufArray[atomIdx] = new ByteArrayOutputStream();
            MolAtom atom = moleculeParent.getAtom(atomIdx);

            // Atoms with atomic number 130 get no atom object; writeLoneAtoms draws them as
            // graphics and bonds touching them are skipped.
            if (atom.getAtno() == 130) {
                pseudoAtomList.add(atom);
            } else {
                writeAtom(atom, id_map, moleculeParent, atomBufArray[atomIdx], psgr);
            }

            if (atom.getAtno() == 134) {
                multiBondConnectionPoints.add(atomIdx);
            }

            if (atom.getAtno() == 138) {
                attachmentPoints.add(atomIdx);
            }
        }


        // These graphics go straight into the fragment, ahead of all atom buffers. The neighbour
        // id they read from map was set by the atom loop above.
        writeLoneAtoms(pseudoAtomList, id_map, buffer);

        ByteArrayOutputStream bondBuf = new ByteArrayOutputStream();
        // Bonds are written before the atom buffers are flushed, so the R-group lists below find
        // bond ids in id_map.
        for (int bondIdx = 0; bondIdx < moleculeParent.getBondCount(); bondIdx++) {
            MolBond bond = moleculeParent.getBond(bondIdx);
            // Bonds of pseudo atoms are not written
            if (bond.getAtom1().getAtno() != 130
                    && bond.getAtom2().getAtno() != 130) {
                writeBond(bond, id_map, bondBuf, moleculeParent, colorIds);
            }
        }
        // write bond order of R-group atoms and close them
        for (int i = 0; i < multiBondConnectionPoints.size(); ++i) {
            ByteArrayOutputStream atomBuf = atomBufArray[multiBondConnectionPoints.get(i)];
            MolAtom atom = moleculeParent.getAtom(multiBondConnectionPoints.get(i));
            MolAtom[] ligands = atom.getLigands();

            // An R-group atom with more than one ligand lists its bond ids by ligand order.
            if (ligands.length > 1) {
                String[] stringIds = new String[ligands.length];
                for (int j = 0; j < ligands.length; ++j) {
                    // A ligand's bond id goes at index order - 1, with order 0 treated as 1. For
                    // example, orders 2 and 1 put the second ligand's bond first.
                    int idx = atom.getLigandOrder(atom.getLigand(j)) == 0 ? 0 : atom.getLigandOrder(atom.getLigand(j)) - 1;

                    stringIds[idx] = (String) id_map.get(atom.getBondTo(atom.getLigand(j)));
                }

                writeShort(0x0431, atomBuf);
                if (stringIds.length * 4 > 0xffff) {
                    writeShort(0xffff, atomBuf);
                    writeInt(stringIds.length * 4, atomBuf);
                } else {
                    writeShort(stringIds.length * 4, atomBuf);
                }
                writeIdList(stringIds, atomBuf);
            }
            // Closes the R-group atom that writeAtom left open, with or without a list.
            writeEnd(atomBuf);
        }

        // collect atoms first
        for (int i = 0; i < atomBufArray.length; ++i) {
            // Atom buffers are copied in atom index order, followed by all bonds.
            buffer.write(atomBufArray[i].toByteArray());
        }
        // now write the bonds
        buffer.write(bondBuf.toByteArray());

        String[] attIds;

        // write the attachment points of the fragment

        if (attachmentPoints.size() > 0) {
            // Atoms with atomic number 138 fill the fragment's attachment list by their
            // attachment-point order, with 0 treated as 1.
            attIds = new String[attachmentPoints.size()];
            for (int i = 0; i < attachmentPoints.size(); ++i) {
                MolAtom atom = moleculeParent.getAtom(attachmentPoints.get(i));

                int idx = atom.getRgroupAttachmentPointOrder() == 0 ? 0 : atom.getRgroupAttachmentPointOrder() - 1;
                attIds[idx] = (String) id_map.get(atom);
            }

            writeShort(0x0505, buffer);
            if (attIds.length * 4 > 0xffff) {
                writeShort(0xffff, buffer);
                writeInt(attIds.length * 4, buffer);
            } else {
                writeShort(attIds.length * 4, buffer);
            }
            writeIdList(attIds, buffer);
        } else if (psgr != null) {

            // Otherwise, inside a superatom group, the list uses the placeholder ids stored by
            // writeAttachmentPoint, in the group's attachment-point order.
            List attpnts = psgr.getAttachmentPoints();
            attIds = new String[attpnts.size()];
            for (int i = 0; i < attpnts.size(); ++i) {
                attIds[i] = (String) id_map.get(attpnts.get(i));
            }
            writeShort(0x0505, buffer);
            if (attIds.length * 4 > 0xffff) {
                writeShort(0xffff, buffer);
                writeInt(attIds.length * 4, buffer);
            } else {
                writeShort(attIds.length * 4, buffer);
            }
            writeIdList(attIds, buffer);
        }
        // An absolute-stereo fragment gets a nested graphic containing a text child that reads
        // "Abs"; the two writeEnd calls close the text and then the graphic.
        if (moleculeParent.isAbsStereo()) {
            writeShort(0x8007, buffer);
            writeInt(nextId, buffer);// Id
            nextId++;

            // Graphic type
            writeShort(0x0a00, buffer);
            writeShort(2, buffer);
            writeShort(7, buffer);

            writeShort(0x0a07, buffer);
            writeShort(2, buffer);
            writeShort(11, buffer);

            // "Abs" text
            writeShort(32774, buffer);
            // The text child uses id 0, so it takes nothing from nextId; 32774 equals 0x8006, the
            // tag writeTextBox opens with.
            writeInt(0, buffer);// Id

            writeShort(1792, buffer);
            // getBytes uses the platform charset, and 1792 equals 0x0700, the text tag.
            byte[] leading = "Abs".getBytes();
            writeShort(leading.length, buffer);
            buffer.write(leading);

            writeEnd(buffer);
            writeEnd(buffer);
        }
        // Closes the fragment, so the sgroups written next are its siblings.
        writeEnd(buffer); //  End of fragment object


        // Write the sgroups that are not related to a Molecule SuperatomSgroup.
        if (moleculeParent instanceof Molecule) {
            final Sgroup[] sgroupArray = ((Molecule) moleculeParent).getSgroupArray();
            for (Sgroup sg : sgroupArray) {
                if (!(sg instanceof SuperatomSgroup) && !(sg instanceof DataSgroup) && !(sg instanceof MulticenterSgroup)) {
                    writeSgroup(sg, id_map, buffer);
                }
            }
        }
        return retBounds;
    }

    /**
     * Writes two zero bytes, then only the low 8 bits of each char.
     */
    private void writeChars(char[] chars, ByteArrayOutputStream buf) throws IOException {
        writeShort(0, buf);
        for (int i = 0; i < chars.length; i++) {
            buf.write(chars[i]);
        }
    }

    /**
     * Writes a step's arrow as a line graphic. Arrow type 1 writes 4, 2 writes 32, 3 writes 8, and
     * any other writes 2.
     */
    private void writeReactionArrow(RxnMolecule reaction, ByteArrayOutputStream buf) throws IOException {
        // Write arrow
        writeShort(0x8007, buf);// newGraphic
        writeInt(nextId, buf);
        nextId++;

        // Write simple line
        writeShort(0x0a00, buf);// graphic type
        writeShort(2, buf);// length
        writeShort(1, buf);

        int arrowType;
        switch (reaction.getReactionArrowType()) {
            case 1:
                arrowType = 4;
                break;
            case 2:
                arrowType = 32;
                break;
            case 3:
                arrowType = 8;
                break;
            default:
                arrowType = 2;
        }
        writeShort(0x0a02, buf);// arrow type
        writeShort(2, buf);// length
        writeShort(arrowType, buf);

        // getReactionArrow is expected to return at least two points.
        DPoint3[] arrowPoints = reaction.getReactionArrow();

        writeShort(0x0204, buf);// Bbox
        writeShort(16, buf);
        // The box runs from point 1 to point 0, with y negated to match the flipped atoms.
        writeInt(toScreenY(-arrowPoints[1].y), buf);
        writeInt(toScreenX(arrowPoints[1].x), buf);
        writeInt(toScreenY(-arrowPoints[0].y), buf);
        writeInt(toScreenX(arrowPoints[0].x), buf);
        writeEnd(buf);
    }

    /**
     * Bounding box of an object's point locations; writeTextBox uses it for text boxes.
     */
    private void writeObjectPoints(MObject mpl, ByteArrayOutputStream buf) throws IOException {
        DPoint3[] pnts = new DPoint3[mpl.getPointCount()];
        for (int i = 0; i < pnts.length; ++i) {
            pnts[i] = mpl.getPoint(i).getLocation();
        }
        writePointBounds(pnts, buf);
    }

    /**
     * For a MultipleSgroup, writes the multiplier as an 8-byte double, least significant byte
     * first. For example, 3.0 (bits 0x4008000000000000) becomes 00 00 00 00 00 00 08 40.
     */
    private void writeMultiplier(Sgroup sgr, ByteArrayOutputStream buf) throws IOException {
        //multiplier
        if (sgr instanceof MultipleSgroup) {
            MultipleSgroup msgr = (MultipleSgroup) sgr;
            double mult = msgr.getMultiplier();
            // The bit pattern is shifted right one byte at a time, so byte i holds bits 8i to 8i +
            // 7.
            long val_bits = Double.doubleToLongBits(mult);
            byte tmp_byte_array[] = new byte[8];
            for (int i = 0; i < 8; i++) {
                tmp_byte_array[i] = (byte) (val_bits >> (8 * i) & 0xff);
            }
            // 2600 equals 0x0a28, the tag that follows 0x0a27 used for atom lists.
            writeShort(2600, buf);
            writeShort(8, buf);
            buf.write(tmp_byte_array);
        }//end of multiplier
    }

    /**
     * Euclidean distance between two points in 3D.
     */
    private double distance(DPoint3 center, DPoint3 ellCrit) {
        // Create direction vector.
        DPoint3 direction = new DPoint3(center.x - ellCrit.x, center.y - ellCrit.y, center.z - ellCrit.z);
        return vectorLength(direction);
    }

    private double vectorLength(DPoint3 direction) {
        return Math.sqrt(Math.pow(direction.x, 2) + Math.pow(direction.z, 2) + Math.pow(direction.y, 2));
    }

    /**
     * Writes a document arrow polyline as a line graphic. Arrow flags 16 on end 1 give type 8,
     * flags 8 give 32, a "tailLength" attribute gives 4, and otherwise type 2 is used.
     */
    private void writeArrow(MPolyline mpl, HashMap map, ByteArrayOutputStream buf) throws IOException {
        // Write arrow
        writeShort(0x8007, buf);// newGraphic
        writeInt(nextId, buf);
        nextId++;
        int arrowType = 2;
        if (mpl.getArrowFlags(1) == 16) {
            arrowType = 8;
        } else if (mpl.getArrowFlags(1) == 8) {
            arrowType = 32;
        } else if (mpl.getAttribute("tailLength") != null) {
            arrowType = 4;
        }
        // Write simple line
        writeShort(0x0a00, buf);// graphic type
        writeShort(2, buf);// length
        writeShort(1, buf);
        // Arrow type
        writeShort(0x0a02, buf);
        writeShort(2, buf);// length
        writeShort(arrowType, buf);

        MPoint[] pnts = mpl.getPoints();
        writeShort(0x0204, buf);// Bbox
        writeShort(16, buf);
        // The box runs from point 1 to point 0. y is not negated here because convert already
        // flipped the polyline's points.
        writeInt(toScreenY(pnts[1].getLocation().y), buf);
        writeInt(toScreenX(pnts[1].getLocation().x), buf);
        writeInt(toScreenY(pnts[0].getLocation().y), buf);
        writeInt(toScreenX(pnts[0].getLocation().x), buf);
        writeEnd(buf);
    }

    /**
     * Writes a rectangle graphic with fill bits, a box from point 0 to point 2, and centre, major
     * axis and minor axis points. The axis points are the midpoints of edges 0-1 and 0-3, and the
     * one farther from the centre becomes the major axis. The object needs at least four points.
     */
    private void writeRectangle(MRectangle mrect, HashMap map, ByteArrayOutputStream buf) throws IOException {
        // Write bit
        writeShort(0x8007, buf);// newGraphic
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0a00, buf);// graphic type
        writeShort(2, buf);// length
        writeShort(3, buf);// Rect
        Color bcolor;
        // (re)set filling
        int fillId = 0;
        // A background sets bit 8 and writes a color reference; 769 equals 0x0301, the tag
        // writeColorRef uses. The background must be in colorIds.
        if ((bcolor = mrect.getBackground()) != null) {
            fillId = fillId | 8;
            // Set color
            writeShort(769, buf);
            writeShort(2, buf);
            writeShort(Integer.parseInt(colorIds.get(bcolor)), buf);
        }
        if (mrect instanceof MRoundedRectangle) {
            fillId = fillId | 1;
        }
        // Bit 1 marks a rounded rectangle, and a thickness above 0.0625 sets bit 0x20.
        if (mrect.getThickness() > 0.0625) {
            fillId = fillId | 0x20;
        }
        writeShort(0x0a03, buf);
        writeShort(2, buf);
        writeShort(fillId, buf);
        // Write rectangle
        MPoint[] pnts = mrect.getPoints();
        DPoint3[] rectPoints = new DPoint3[pnts.length];
        for (int i = 0; i < rectPoints.length; ++i) {
            rectPoints[i] = pnts[i].getLocation();
        }

        writeShort(0x0204, buf);// Bbox
        writeShort(16, buf);
        writeInt(toScreenY(rectPoints[0].y), buf);
        writeInt(toScreenX(rectPoints[0].x), buf);
        writeInt(toScreenY(rectPoints[2].y), buf);
        writeInt(toScreenX(rectPoints[2].x), buf);
        // Write major and minor axes

        // Calculates the centre of the rectangle.
        DPoint3 centre = new DPoint3();
        mrect.calcCenter(centre, null);

        // Now judge the shape
        // the middle of an edge, between point 0 and point 1
        DPoint3 p01Mid = new DPoint3((rectPoints[0].x + rectPoints[1].x) / 2.0, (rectPoints[0].y + rectPoints[1].y) / 2.0, (rectPoints[0].z + rectPoints[1].z) / 2.0);
        // the middle of an edge, between point 0 and point 3 (rectangle)
        DPoint3 p03Mid = new DPoint3((rectPoints[0].x + rectPoints[3].x) / 2.0, (rectPoints[0].y + rectPoints[3].y) / 2.0, (rectPoints[0].z + rectPoints[3].z) / 2.0);

        // For example, in a 4 by 2 rectangle with edge 0-1 along the long side, the 0-1 midpoint
        // is 1 from the centre and the 0-3 midpoint is 2 away, so the two are swapped.
        double sbLen = distance(centre, p03Mid);
        if (distance(centre, p01Mid) < sbLen) {
            DPoint3 tmpP = p01Mid;
            p01Mid = p03Mid;
            p03Mid = tmpP;
        }
        // Centre and axis points are written x, y, z; the bounding box above used y then x.
        writeShort(0x20d, buf);// Centre
        writeShort(12, buf);
        writeInt(toScreenX(centre.x), buf);
        writeInt(toScreenY(centre.y), buf);
        writeInt(toScaledInt(centre.z), buf);
        writeShort(0x20e, buf);// Major
        writeShort(12, buf);
        writeInt(toScreenX(p01Mid.x), buf);
        writeInt(toScreenY(p01Mid.y), buf);
        writeInt(toScaledInt(p01Mid.z), buf);
        writeShort(0x20f, buf);// Minor
        writeShort(12, buf);
        writeInt(toScreenX(p03Mid.x), buf);
        writeInt(toScreenY(p03Mid.y), buf);
        writeInt(toScaledInt(p03Mid.z), buf);

        writeEnd(buf);
    }

    /**
     * Writes an oval graphic in the same way as writeRectangle. A background sets bit 4, a
     * thickness above 0.0625 sets 0x10, and equal distances from the centre to both edge midpoints
     * set bit 1. The type property is written only when at least one bit is set.
     */
    private void writeEllipse(MEllipse mellipse, ByteArrayOutputStream buf) throws IOException {
        // Write bit
        writeShort(0x8007, buf);// newGraphic
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0a00, buf);// graphic type
        writeShort(2, buf);// length
        writeShort(4, buf);// oval
        // Write ellipse
        MPoint[] pnts = mellipse.getPoints();
        DPoint3[] ellPoints = new DPoint3[pnts.length];
        for (int i = 0; i < ellPoints.length; ++i) {
            ellPoints[i] = pnts[i].getLocation();
        }

        // Calculate centre of the ellipse.
        DPoint3 centre = new DPoint3();
        // The centre comes from the ellipse itself, not from its points.
        mellipse.calcCenter(centre, null);

        // Now judge the shape
        int fillId = 0;
        Color bcolor;
        // (re)set filling

        if ((bcolor = mellipse.getBackground()) != null) {
            // Same color tag and rule as in writeRectangle; the background must be in colorIds.
            fillId = fillId | 4;
            // Set color
            writeShort(769, buf);
            writeShort(2, buf);
            writeShort(Integer.parseInt(colorIds.get(bcolor)), buf);
        }

        if (mellipse.getThickness() > 0.0625) {
            fillId = fillId | 0x10;
        }

        // the middle of an edge, between point 0 and point 1
        DPoint3 p01Mid = new DPoint3((ellPoints[0].x + ellPoints[1].x) / 2.0, (ellPoints[0].y + ellPoints[1].y) / 2.0, (ellPoints[0].z + ellPoints[1].z) / 2.0);

        // the middle of an edge, between point 0 and point 3 (rectangle)
        DPoint3 p03Mid = new DPoint3((ellPoints[0].x + ellPoints[3].x) / 2.0, (ellPoints[0].y + ellPoints[3].y) / 2.0, (ellPoints[0].z + ellPoints[3].z) / 2.0);

        double sbLen = distance(centre, p03Mid);
        double lbLen = distance(centre, p01Mid);

        // The farther midpoint becomes the major axis; if both distances are equal, bit 1 is set
        // instead of swapping.
        if (lbLen < sbLen) {
            DPoint3 tmpP = p01Mid;
            p01Mid = p03Mid;
            p03Mid = tmpP;
        } else if (lbLen == sbLen) {
            fillId = fillId | 1;
        }

        // Write ellipse type
        if (fillId != 0) {
            writeShort(0x0a04, buf);// ellipse type
            writeShort(2, buf);// length
            writeShort(fillId, buf);
        }

        // centre
        writeShort(0x20d, buf);
        writeShort(12, buf);
        writeInt(toScreenX(centre.x), buf);
        writeInt(toScreenY(centre.y), buf);
        writeInt(toScaledInt(centre.z), buf);
        // major axis
        writeShort(0x20e, buf);
        writeShort(12, buf);
        writeInt(toScreenX(p01Mid.x), buf);
        writeInt(toScreenY(p01Mid.y), buf);
        writeInt(toScaledInt(p01Mid.z), buf);

        // minor axis
        writeShort(0x20f, buf);
        writeShort(12, buf);
        writeInt(toScreenX(p03Mid.x), buf);
        writeInt(toScreenY(p03Mid.y), buf);
        writeInt(toScaledInt(p03Mid.z), buf);

        // Bbox
        writeShort(0x0204, buf);
        writeShort(16, buf);
        // This box runs from the minor-axis point to the centre, each written y then x.
        writeInt(toScreenY(p03Mid.y), buf);
        writeInt(toScreenX(p03Mid.x), buf);
        writeInt(toScreenY(centre.y), buf);
        writeInt(toScreenX(centre.x), buf);

        writeEnd(buf);
    }

    /**
     * Draws each atom with atomic number 130 as a graphic: a box 0.1 model units wide at its
     * position and color index 3, which is black in the color table. An atom with exactly one bond
     * also gets a 6-byte property holding its neighbour's id followed by the short 0x422.
     */
    private void writeLoneAtoms(ArrayList atomList, HashMap map, ByteArrayOutputStream buf) throws IOException {
        for (Iterator i = atomList.iterator(); i.hasNext();) {
            MolAtom atom = (MolAtom) i.next();
            // Create graphic
            writeShort(0x8007, buf);
            writeInt(nextId, buf);
            nextId++;
            // Write bounds
            writeShort(0x0204, buf);// Bbox
            writeShort(16, buf);
            writeInt(toScreenY(atom.getY()), buf);
            writeInt(toScreenX(atom.getX()), buf);
            writeInt(toScreenY(atom.getY() + 0.1), buf);
            writeInt(toScreenX(atom.getX() + 0.1), buf);
            // Color
            writeShort(769, buf);
            writeShort(2, buf);
            writeShort(3, buf);
            // The neighbour's id must already be in map; writeGraph calls this after its atom loop
            // has stored it.
            if (atom.getBondCount() == 1) {
                writeShort(14, buf);
                writeShort(6, buf);
                writeInt(Integer.parseInt((String) map.get(atom.getBond(0).getOtherAtom(atom))), buf);
                writeShort(0x422, buf);
            }

            // Graphic type 7, then 0x0a07 with value 0, close each graphic's properties.
            writeShort(2560, buf);// kCDXProp_Graphic_Type
            writeShort(2, buf);// length
            writeShort(7, buf);
            writeShort(0x0a07, buf);
            writeShort(2, buf);// length
            writeShort(0, buf);
            writeEnd(buf);
        }
    }

    /**
     * True when the atom has at least one bond and every neighbour has atomic number 130; an
     * isolated atom returns false.
     */
    private boolean hasOnlyPseudoBonds(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() != 130) {
                return false;
            }
        }
        return atom.getBondCount() != 0;
    }

    /**
     * Writes a document bracket as graphic type 6 with a box from point 0 to point 2, written y
     * then x.
     */
    private void writeBracket(MBracket mbrack, ByteArrayOutputStream buf) throws IOException {
        // Write bit
        writeShort(0x8007, buf);// newGraphic
        writeInt(nextId, buf);
        nextId++;
        writeShort(0x0a00, buf);// graphic type
        writeShort(2, buf);// length
        writeShort(6, buf);// Bracket
        MPoint[] pnts = mbrack.getPoints();
        DPoint3[] bracketPoints = new DPoint3[pnts.length];
        for (int i = 0; i < bracketPoints.length; ++i) {
            bracketPoints[i] = pnts[i].getLocation();
        }

        // Bbox
        writeShort(0x0204, buf);
        writeShort(16, buf);
        writeInt(toScreenY(bracketPoints[0].y), buf);
        writeInt(toScreenX(bracketPoints[0].x), buf);
        writeInt(toScreenY(bracketPoints[2].y), buf);
        writeInt(toScreenX(bracketPoints[2].x), buf);
        // Types 0, 1 and 2 are kept, and other values pass through unchanged.
        int bracketType = mbrack.getType();
        int orientation = mbrack.getBracketOrientation();
        switch (bracketType) {
            case 0:
                bracketType = 0;
                break;
            case 1:
                bracketType = 1;
                break;
            case 2:
                bracketType = 2;
                break;
            default: {
            }
        }

        // One-sided brackets are 3 for square, 4 for curly and 5 for round.
        if (orientation == 4) {
            // For orientation 4, type t becomes (t + 2) % 3 + 3, so 0 becomes 5, 1 becomes 3 and 2
            // becomes 4.
            bracketType = (bracketType + 2) % 3 + 3;
        }

        // Bracket type
        writeShort(0x0a06, buf);
        writeShort(2, buf);
        writeShort(bracketType, buf);

        writeEnd(buf);
    }
}
