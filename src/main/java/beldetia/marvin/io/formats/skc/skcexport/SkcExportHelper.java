/*
 * Converts a molecule, with its reaction, R-group, text-box and drawing objects, into the skc
 * record stream built through SkcWriterHelper. write works on the molecule returned by
 * cloneMoleculeWithDocument. It first reshapes that molecule's sgroups: it expands superatoms,
 * replaces leaving-group atoms, adds stereo-group data sgroups and contracts multiple sgroups. It
 * then emits the header, fragments, R-group definitions, reaction pluses and arrow, text boxes and
 * graphics, in that fixed order. Each fragment is first turned into a tree of Segment objects, and
 * the order of each Segment's object list gives the index numbers that bonds, brackets and data
 * sgroups use to point at atoms and bonds. The steps share state through fields: the expansion and
 * location maps handed to SuperatomSgroupConversionUtil, the superatom maps it returns, the
 * component bookkeeping of buildSgroupSegment, and the document used for atom and bond set styles.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.Segment;
import beldetia.marvin.io.formats.skc.utils.SgroupBeanInfo;
import beldetia.marvin.io.formats.skc.utils.SgroupUtil;
import beldetia.marvin.io.formats.skc.utils.SuperatomSgroupConversionUtil;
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
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.google.common.primitives.Ints;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SkcExportHelper {

    /**
     * Expanded state of each superatom sgroup, recorded by prepareSgroups before mol.expandSgroups
     * runs. The same map object is given to SuperatomSgroupConversionUtil, and
     * writeSuperatomSgroup reads it to decide whether to write the contracted flag 61.
     */
    private Map<Sgroup, Boolean> sgroupExpanded = new HashMap<Sgroup, Boolean>();
    /**
     * Original multiplier of each MultipleSgroup. prepareSgroups saves it here and then resets the
     * sgroup to multiplier 1, so writeMultipleSgroup can still write the true value. The map is
     * created only when the molecule has sgroups.
     */
    private Map<MultipleSgroup, Integer> multiplierMap;
    /**
     * Working state of buildSgroupSegment: the atoms of each connected component, keyed by
     * component number. Keys that are merged are removed and replaced by one new key, so the key
     * set is not always 0..n-1.
     */
    private Map<Integer, List<MolAtom>> segmentAtoms = new HashMap<Integer, List<MolAtom>>();
    /**
     * Working state of buildSgroupSegment: the Segment that currently stands for each component
     * key. After an sgroup wholly covers a component, the key points to the enclosing segment, so
     * later sgroups attach to the outer level.
     */
    private Map<Integer, Segment> segmentsById = new HashMap<Integer, Segment>();
    /**
     * Created anew for each write call around a fresh ByteArrayOutputStream. Every output method
     * below depends on it being set first.
     */
    private SkcWriterHelper writer;
    /**
     * Running count used as the value in atomIndex. Only write resets atomNumber; this counter
     * keeps growing across write calls on the same helper.
     */
    private int atomCounter = 0;
    /**
     * Maps each written atom to the value of atomCounter at the time it was written.
     */
    private Map<MolAtom, Integer> atomIndex = new HashMap<MolAtom, Integer>();
    /**
     * Source of atom-set and bond-set colours, fonts and thicknesses. It is taken from the input
     * molecule, not from the working copy, and a new MDocument is made when the input has none.
     */
    private MDocument document;
    /**
     * Working molecule that write takes from cloneMoleculeWithDocument. All sgroup expansion,
     * leaving-group replacement and bond replacement happen on this object.
     */
    private Molecule workMolecule;
    /**
     * Alias strings that writeAtomSymbol treats as pseudo atoms rather than as plain aliases.
     */
    private final List<String> pseudoAtoms = ChemUtil.pseudoAtoms;
    /**
     * Subscripts of the superatom sgroups seen in prepareSgroups. A pseudo-atom alias found here
     * is written with code 25; one not found here is written with code 232.
     */
    private List<String> knownPseudoAtoms = new ArrayList<String>();
    /**
     * Set per fragment from conversionUtil.getSuperAtomMap. writeAtom writes code 272 instead of
     * the atomic number for any atom that is a key here, and writeSegment writes the mapped
     * objects as a nested segment.
     */
    private Map<Object, List<Object>> superAtomMap = new HashMap<Object, List<Object>>();
    /**
     * Set per fragment from conversionUtil. Each superatom maps to the bonds that writeBondRefs
     * lists right after that atom's record.
     */
    private Map<MolAtom, List<MolBond>> superatomAcrossBondMap = new HashMap<MolAtom, List<MolBond>>();
    /**
     * Built in write after prepareSgroups, so sgroupExpanded and originalLocations are already
     * filled when it receives them.
     */
    private SuperatomSgroupConversionUtil conversionUtil = null;

    /**
     * Segments in which assignSpecialSegments found type-0 sgroups. writeFragments uses
     * writeSegment when this map is non-empty and writeFlatSegment when it is empty, and clears it
     * after each fragment.
     */
    private Map<Segment, Boolean> segmentsWithSpecial = new HashMap<Segment, Boolean>();
    /**
     * Running number written by writeAtomSymbol. It starts at 33 and write sets it back to 33 for
     * each export.
     */
    private int atomNumber = 33;

    /**
     * Atom locations and superatom positions captured in prepareSgroups before sgroups are
     * expanded. The map is handed to SuperatomSgroupConversionUtil.
     */
    private Map<Object, DPoint3> originalLocations = new HashMap<Object, DPoint3>();

    /**
     * Runs the whole export and returns the filled ByteArrayOutputStream. Preparation has to come
     * before output: sgroups are expanded and rewritten first, then the conversion helper and
     * writer are built, and only then are the records emitted, ending with flag 20.
     */
    public OutputStream write(final Molecule input) {
        // Every later change (expansion, leaving-group replacement, subscript edits, bond
        // replacement) is made on this object.
        workMolecule = input.cloneMoleculeWithDocument();
        atomNumber = 33;

        // Expand visible superatom sgroups that have crossing bonds
        final Sgroup[] allSgroups = workMolecule.getSgroupArray();
        // findCrossingBonds is called for every sgroup, but only visible superatom sgroups that
        // have at least one crossing bond are expanded.
        for (final Sgroup sgroup : allSgroups) {
            final int crsBondCount = sgroup.findCrossingBonds().length;

            if (sgroup instanceof SuperatomSgroup && crsBondCount > 0
                    && sgroup.isVisible()) {
                final SuperatomSgroup sup = (SuperatomSgroup) sgroup;
                // Expanding here means the atoms of these superatoms are exported as real atoms.
                // The contracted-state flag is still taken from sgroupExpanded, which
                // prepareSgroups records afterwards.
                sup.expand(0);
            }
        }

        // Each LeavingGroupAtom is swapped for an ordinary atom, and that atom is wrapped in a new
        // one-atom superatom sgroup. The subscript of the new sgroup carries the marker
        // "|CXN_LGRP", which writeSuperatomSgroup later removes and turns into the class name
        // "LGRP".
        for (MolAtom atom : workMolecule.getAtomArray()){
            if (atom instanceof LeavingGroupAtom){
                LeavingGroupAtom lga = (LeavingGroupAtom)atom;
                
                // The sgroup is taken from the parent sgroup of the first ligand, so each
                // leaving-group atom is expected to have at least one ligand belonging to a
                // superatom sgroup.
                SuperatomSgroup sgroup = (SuperatomSgroup) lga.getLigand(0).getAttachParentSgroup();
                MolAtom atom2replace = SuperatomSgroupUtil.replaceLeavingGroupAtom(sgroup, lga);
                
                // Only atomic numbers 1 and 8 receive a subscript ("H" or "OH" plus the marker).
                // Any other leaving-group atom produces a superatom sgroup whose subscript is not
                // set here.
                SuperatomSgroup lg = new SuperatomSgroup(workMolecule);
                if (lga.getAtno() == 1){
                    lg.setSubscript("H|CXN_LGRP");
                }else if (lga.getAtno() == 8){
                    lg.setSubscript("OH|CXN_LGRP");
                }
                // Makes the new sgroup the parent of the replacement atom.
                // calculateAttachmentPoints then runs on the sgroup with that atom in place.
                workMolecule.setSgroupParent(atom2replace, lg, true);
                lg.calculateAttachmentPoints();
            }
        }
        
        // Must run before the conversion helper is created. It fills sgroupExpanded and
        // originalLocations, adds stereo-group data sgroups and contracts multiple sgroups, and
        // everything written later depends on that.
        prepareSgroups(workMolecule);

        this.conversionUtil = new SuperatomSgroupConversionUtil(sgroupExpanded, originalLocations);

        // The output document comes from the input molecule, so atom and bond set styles are
        // looked up there while the structure itself comes from the working copy.
        document = input.getDocument();
        if (document == null) {
            document = new MDocument(input);
        }

        // Initial buffer capacity comes from ChemUtil.getFactorValue(10); the stream grows as
        // needed.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(ChemUtil.getFactorValue(10));
        writer = new SkcWriterHelper(stream);

        // -----------header------------
        writeHeader(workMolecule);
        // --------fragments-------------------------
        writeFragments(workMolecule);
        // --rgroups--------------------------------
        writeRgroups(workMolecule);
        // reactants,products
        writeReaction(workMolecule);
        // textboxes
        writeTextBoxes(workMolecule);
        // rectangle,polyline objects
        writeGraphicObjects(workMolecule);
        // --------end of export-------------------------
        writer.outputFlagAndShortData(20);
        // The caller receives the ByteArrayOutputStream itself and can read the bytes with
        // toByteArray.
        return stream;
    }

    // Exporting the whole skc steps----------
    // Export header
    private void writeHeader(final Molecule workMolecule) {
        // The version is written as a single byte in property record 1.
        final int version = 4;
        writer.outputPropertyArrayData(1, new Object[] { writer.convertIntToByte(version) });

        // The number of molecule parts goes into the header as a short under code 2.
        final int counter = countMoleculeParts(workMolecule);
        writer.outputShortAndFlagData(2, writer.convertIntToShort(counter));
    }

    // Count fragments in molecules,reactants,products etc.
    private int countMoleculeParts(final Molecule input) {
        // Counts parts by molecule kind. A reaction counts reactants, products and agents. An
        // R-group molecule counts its root recursively, every member of every R-group, and one
        // more. Anything else counts as 1. Example: an R-group molecule with a plain root and one
        // R-group of two members gives 1 + 2 + 1 = 4.
        int count = 0;
        if (input instanceof RxnMolecule) {
            final RxnMolecule rxn = (RxnMolecule) input;
            count = count + rxn.getReactantCount() + rxn.getProductCount() + rxn.getAgentCount();
        } else if (input instanceof RgMolecule) {
            final RgMolecule rgm = (RgMolecule) input;
            // The root may itself be a reaction, so its count comes from the same method.
            count = count + countMoleculeParts(rgm.getRoot());
            for (int i = 0; i < rgm.getRgroupCount(); i++) {
                count = count + rgm.getRgroupMemberCount(i);
            }
            // Adds one on top of the root and members for every R-group molecule.
            ++count;
        } else {
            count = 1;
        }
        return count;
    }

    // Export Atoms of Molecules----------------------------
    private void writeAtom(final MolAtom atom) {
        // Atom counter
        atomIndex.put(atom, atomCounter++);
        // atomNumber counts the atoms of the current export and is reset at the start of write.
        // It is incremented before writeAtomSymbol writes it, so the first atom of each export
        // carries 34.
        ++atomNumber;
        // Feature flag 33 opens an atom record. The property writers below then run in a fixed
        // order, and that order is the order of the properties inside the record.
        writer.outputFeatureFlagData(33);
        // 2D Coordinates
        writer.outputPropertyArrayData(22,
                new Object[] { Float.valueOf(Coordinate.getXOfSkc(atom.getX())),
                        Float.valueOf(Coordinate.getYOfSkc(atom.getY())) });

        // The alias and symbol are read once and passed on, so the symbol writer can choose
        // between an alias, a pseudo atom or the element symbol.
        final int atno = atom.getAtno();
        final String aliasstr = atom.getAliasstr();
        final String symbol = atom.getSymbol();
        int writtenAtomNumber = atno;
        // Superatom placeholders listed in superAtomMap are written with code 272 instead of their
        // atomic number. writeAtomSymbol then skips the element symbol, and writeAtomMass and
        // writeAtomList use 272 as well.
        if (superAtomMap.containsKey(atom)) {
            writtenAtomNumber = 272;
        }
        writeAtomSymbol(atom, writtenAtomNumber, aliasstr, symbol);
        writeAtomMass(atom, writtenAtomNumber);
        writeAtomCharge(atom);
        writeAtomValence(atom);
        writeAtomRadical(atom);
        writeAtomQPropS(atom);
        writeAtomExtraLabel(atom);
        writeAtomQPropU(atom);
        writeAtomRingBond(atom);
        writeAtomHydrogenCount(atom);
        writeAtomReactionStereo(atom);
        writeAtomRgroupAttachment(atom);
        // Uses the substituted atomic number too, so a superatom placeholder never takes the 129
        // branch of the atom-list code.
        writeAtomList(atom, writtenAtomNumber);
        writeAtomMap(atom);
        // Colour and font come from the document's atom set with the atom's set sequence number.
        writeAtomSetStyle(atom.getSetSeq());
    }

    /**
     * Writes the atomic-number property, then exactly one symbol form, then three fixed trailing
     * properties, including the running atomNumber. Example: a plain carbon with no alias writes
     * short 6 under 23, then symbol "C" under 232, then atomNumber under 26.
     */
    private void writeAtomSymbol(final MolAtom atom, final int atno,
                                        final String aliasstr, final String symbol) {
        final String atomSymbol = ChemUtil.getAtomSymbolByType(atno);
        // The atomic-number property is written only when the atom has an alias or ChemUtil knows
        // a symbol for this number.
        if (aliasstr != null || atomSymbol != null) {
            writer.outputShortAndFlagData(23, writer.convertIntToShort(atno));
        }
        // A pseudo-atom alias that is a known superatom subscript is written with code 25, the
        // alias code; any other pseudo-atom alias uses the symbol code 232.
        if (this.pseudoAtoms.contains(aliasstr)) {
            if (!knownPseudoAtoms.contains(aliasstr)) {
                writer.outputSymbolData(232, aliasstr);
            } else {
                writer.outputSymbolData(25, aliasstr);
            }
        } else if (atno == 134) {
            final int rgroup = atom.getRgroup();
            // Example: R-group number 2 writes the shorts 275, 1, 2.
            if (rgroup != 0) {
                final List<Short> list = new ArrayList<Short>();
                list.add(writer.convertIntToShort(275));
                list.add(writer.convertIntToShort(1));
                list.add(writer.convertIntToShort(rgroup));
                writer.outputPropertyArrayData(23, list.toArray());
            } else {
                // A lonely R
                writer.outputSymbolData(232, "R");
            }
            if (aliasstr != null) {
                writer.outputSymbolData(25, aliasstr);
            }
        } else {
            // Superatom placeholders (272) skip the element symbol, so only their alias, if any,
            // is written.
            if (atno != 272) {
                writer.outputSymbolData(232, symbol);
            }
            if (aliasstr != null) {
                writer.outputSymbolData(25, aliasstr);
            }
        }
        // Written after the symbol, so each atom carries the value that writeAtom has just
        // incremented.
        writer.outputShortAndFlagData(26, writer.convertIntToShort(atomNumber));
        writer.outputShortAndFlagData(37, writer.convertIntToShort(4));
        writer.outputShortAndFlagData(208, writer.convertIntToShort(15));
    }

    /**
     * Skipped when the mass number is 0. Otherwise the mass is written as an offset from twice the
     * atomic number. Example: carbon-13 with atno 6 gives 13 - 12 + 19 = 20, and a mass exactly
     * twice the atno gives 0.
     */
    private void writeAtomMass(final MolAtom atom, final int atno) {
        final int mass = atom.getMassno();
        if (mass != 0) {
            int byteData = 0;
            // A mass equal to twice the atomic number is encoded as 0 rather than as the offset
            // value 19.
            if (mass == 2 * atno) {
                byteData = 0;
            } else {
                byteData = mass - 2 * atno + 19;
            }
            writer.outputFlagAndShortAndByteData(29, writer.convertIntToByte(byteData));
        }
    }

    /**
     * Charge is shifted by 16 so negative values fit into the unsigned range. Example: -1 is
     * written as 15 and +2 as 18. Zero charge writes nothing.
     */
    private void writeAtomCharge(final MolAtom atom) {
        if (atom.getCharge() != 0) {
            final int valueOfCharge = 16 + atom.getCharge();
            writer.outputFlagAndShortAndByteData(27, writer.convertIntToByte(valueOfCharge));
        }
    }

    /**
     * -1 from getValenceProp means no valence property and nothing is written. A value of 0 is
     * written as 15, and any other value as it stands.
     */
    private void writeAtomValence(final MolAtom atom) {
        final int valenceProp = atom.getValenceProp();
        if (valenceProp != -1) {
            int value = valenceProp;
            if (valenceProp == 0) {
                value = 15;
            }
            writer.outputFlagAndShortAndByteData(30, writer.convertIntToByte(value));
        }
    }

    /**
     * Only radical values 1, 6 and 10 are mapped, to 2, 1 and 3. Every other value leaves radical
     * at 0, and the range check below then skips the record.
     */
    private void writeAtomRadical(final MolAtom atom) {
        int radical = 0;
        if (atom.getRadical() != 0) {
            if (atom.getRadical() == 1) {
                radical = 2;
            } else if (atom.getRadical() == 6) {
                radical = 1;
            } else if (atom.getRadical() == 10) {
                radical = 3;
            }
        }
        if (radical > 0 && radical < 4) {
            writer.outputFlagAndShortAndByteData(28, writer.convertIntToByte(radical));
        }
    }

    // Query property "s"
    private void writeAtomQPropS(final MolAtom atom) {
        // Query property "s": -1 means absent. 0 is mapped to -1 before the +3 offset, so 0 is
        // written as 2. Example: a value of 2 is written as 5.
        final int abnormalVal = atom.getQPropAsInt("s");
        if (abnormalVal != -1) {
            int value = abnormalVal;
            if (abnormalVal == 0) {
                value = -1;
            }
            writer.outputFlagAndShortAndByteData(32, writer.convertIntToByte(value + 3));
        }
    }

    /**
     * Both null and the empty string skip the extra label.
     */
    private void writeAtomExtraLabel(final MolAtom atom) {
        final String extraLabel = atom.getExtraLabel();
        if (extraLabel != null && !extraLabel.equals("")) {
            writer.outputSymbolData(36, extraLabel);
        }
    }

    // Query property "u"
    private void writeAtomQPropU(final MolAtom atom) {
        // Only the presence of query property "u" is written, as a bare flag; its value is not
        // stored.
        final int queryAtomVal = atom.getQPropAsInt("u");
        if (queryAtomVal != -1) {
            writer.outputFlagAndShortData(35);
        }
    }

    private void writeAtomRingBond(final MolAtom atom) {
        // Ring-bond query property "rb" uses the same encoding as "s": absent is -1, 0 becomes 2,
        // and any other value is shifted by 3.
        final int ringBond = atom.getQPropAsInt("rb");
        if (ringBond != -1) {
            int value = ringBond;
            if (ringBond == 0) {
                value = -1;
            }
            writer.outputFlagAndShortAndByteData(31, writer.convertIntToByte(value + 3));
        } else if (ringBond == -4) {
            writer.outputFlagAndShortAndByteData(31, writer.convertIntToByte(ringBond + 3));
        }
    }

    /**
     * The explicit-hydrogen flag 34 is written only when query property "h" equals 0; other counts
     * write nothing.
     */
    private void writeAtomHydrogenCount(final MolAtom atom) {
        final int hcount = atom.getQPropAsInt("h");
        if (hcount != -1 && hcount == 0) {
            writer.outputFlagAndShortData(34);
        }
    }

    private void writeAtomReactionStereo(final MolAtom atom) {
        // Reaction stereo is written as a byte only when nonzero.
        final int rstereo = atom.getReactionStereo();
        if (rstereo != 0) {
            writer.outputFlagAndShortAndByteData(80, writer.convertIntToByte(rstereo));
        }
    }

    private void writeAtomAttach(final MolAtom atom) {
        final int attach = atom.getAttach();
        if (attach == 1) {
            writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(1));
        } else if (attach == 2) {
            writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(2));
        } else if (attach == 3) {
            writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(3));
        }
    }

    /**
     * Looks at the R-group attachment order of each neighbour rather than of the atom itself.
     * Orders 1 and 2 together write 3, only order 1 writes 1, and only order 2 writes 2. Orders
     * other than 1 and 2 write nothing.
     */
    private void writeAtomRgroupAttachment(final MolAtom atom) {
        final MolAtom[] ligands = atom.getLigands();
        boolean attachmentPoint = false;
        final int[] ligandOrders = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            final MolAtom lig = ligands[i];
            final int order = lig.getRgroupAttachmentPointOrder();
            if (order != 0) {
                attachmentPoint = true;
                ligandOrders[i] = order;
            }
        }
        if (attachmentPoint) {
            // Ints.contains scans the whole array. Slots of neighbours without an attachment order
            // stay 0 and never match.
            if (Ints.contains(ligandOrders, 1) && Ints.contains(ligandOrders, 2)) {
                writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(3));
            } else if (Ints.contains(ligandOrders, 1)) {
                writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(1));
            } else if (Ints.contains(ligandOrders, 2)) {
                writer.outputFlagAndShortAndByteData(53, writer.convertIntToByte(2));
            }
        }
    }

    /**
     * Atom lists are written as a list-kind short under 23, then the element count as a byte under
     * 24, then each element as a raw short. The kind value depends on whether the atomic number is
     * 129.
     */
    private void writeAtomList(final MolAtom atom, final int atno) {
        final int[] list = atom.getList();
        if (list != null) {
            if (atno == 129) {
                writer.outputShortAndFlagData(23,
                        writer.convertIntToShort(ChemUtil.getFactorValue(7, -15)));
            } else {
                writer.outputShortAndFlagData(23,
                        writer.convertIntToShort(ChemUtil.getFactorValue(7, -14)));
            }
            // The count goes into one byte, so the element shorts that follow are bounded by what
            // that byte can hold.
            writer.outputFlagAndShortAndByteData(24, writer.convertIntToByte(list.length));
            for (final int element : list) {
                writer.outputShortData(writer.convertIntToShort(element));
            }
        }
    }

    /**
     * Atom-map numbers of 0 are left out.
     */
    private void writeAtomMap(final MolAtom atom) {
        final int atomMap = atom.getAtomMap();
        if (atomMap != 0) {
            writer.outputShortAndFlagData(96, writer.convertIntToShort(atomMap));
        }
    }

    /**
     * Colour and font come from the document's atom set. An RGB value of -1 means no colour, and a
     * null font means no font record.
     */
    private void writeAtomSetStyle(final int set) {
        final int colorInt = document.getAtomSetRGB(set);
        if (colorInt != -1) {
            writer.outputFlagAndColorData(88, new Color(colorInt));
        }
        final MFont font = document.getAtomSetFont(set);
        if (font != null) {
            // A font without a family is written as Arial.
            String family = font.getFamily();
            if (family == null) {
                family = "Arial";
            }
            // Bit 1 stands for bold and bit 2 for italic, so a bold italic font writes style 3.
            int fontstyle = 0;
            if (font.isBold()) {
                fontstyle = fontstyle | 1;
            }
            if (font.isItalic()) {
                fontstyle = fontstyle | 2;
            }
            // A size of 0 becomes 12 and sizes above 72 are capped at 72. The size is then written
            // in tenths, so 12 is written as 120 and 72 as 720.
            double fontSize = font.getSizeDouble();
            if (fontSize == 0D) {
                fontSize = 12D;
            }
            if (fontSize > 72D) {
                fontSize = 72D;
            }
            writer.outputPropertyArrayData(11, new Object[] { family,
                    writer.convertDoubleToShort(fontSize * 10D),
                    writer.convertIntToByte(fontstyle) });
        }
    }

    /**
     * Bond sets use the same colour record as atom sets. The thickness is divided by a fixed
     * factor, rounded and clamped to 1..255. Example: 0.16 divided by 0.009142857... is 17.5,
     * which rounds to 18. A thickness of 0 writes no thickness record.
     */
    private void writeBondSetStyle(final int set) {
        final int col = document.getBondSetRGB(set);
        if (col != -1) {
            writer.outputFlagAndColorData(88, new Color(col));
        }
        if (document.getBondSetThickness(set) != 0D) {
            final int thi = (int) Math.round(document.getBondSetThickness(set)
                    / 0.009142857142857144);
            final int thick = thi > 255 ? 255 : thi;
            final int ret = thick < 1 ? 1 : thick;
            writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(ret));
        }
    }

    // Export subStructure fragments of molecules----------------------------
    private void writeFragments(final Molecule workMolecule) {
        // A molecule with a single fragment is used as it is. Otherwise findFrags splits it,
        // keeping multicenter atoms with their fragment.
        MoleculeGraph[] frags;
        if (workMolecule.getFragCount() == 1) {
            frags = new Molecule[1];
            frags[0] = workMolecule;
        } else {
            frags = workMolecule.findFrags(Molecule.class, MoleculeGraph.FRAG_KEEPING_MULTICENTERS);
        }

        // The conversion helper groups superatom components per fragment. The map is keyed by the
        // same MoleculeGraph objects used in the loop below.
        final Map<MoleculeGraph, List<List<MolAtom>>> fragSuperAtomLists = conversionUtil.getComponentsOfSeleMolecule(frags, workMolecule);

        for (final MoleculeGraph frag : frags) {
            // Builds the Segment tree for one fragment. Building it may fill segmentsWithSpecial,
            // which decides the writer chosen next.
            final Segment segment = buildSegment(frag, fragSuperAtomLists.get(frag), workMolecule);

            // Fragments holding superatom sgroups use the nested writer, which needs the superatom
            // maps refreshed from the conversion helper first. Other fragments use the flat
            // writer.
            if(!segmentsWithSpecial.isEmpty()){
                this.superatomAcrossBondMap = conversionUtil.getSuperatomAndAcrossBondMap();
                this.superAtomMap = conversionUtil.getSuperAtomMap();
                writeSegment(segment, workMolecule);
            } else {
                writeFlatSegment(segment, workMolecule);
            }
            // Cleared so that the special-segment state of one fragment does not decide the writer
            // for the next.
            this.segmentsWithSpecial.clear();
        }
    }

    /**
     * Builds the segment in three stages: the sgroup-based tree, superatom rewriting by the
     * conversion helper, then moving superatom and data sgroups into the right segments. The
     * stages depend on each other's output.
     */
    private Segment buildSegment(final MoleculeGraph frag,
                                 final List<List<MolAtom>> superAtomLists,
                                 final Molecule workMolecule) {
        final Segment segment = buildSgroupSegment(frag, workMolecule);

        // Must run before assignSpecialSegments, which reads the type-0 sgroups this call leaves
        // in the segment objects.
        conversionUtil.rebuildSpecialSuperSgroup(segment, superAtomLists);

        assignSpecialSegments(segment);
        // Runs last so that data sgroups are placed into the segments as they are after superatom
        // reassignment.
        nestSgroupSegments(segment);

        return segment;
    }

    /**
     * Moves data sgroups (type 10) down into child segments. At a level that holds such sgroups,
     * each one is added to every direct child Segment that contains at least one of its atoms, and
     * then removed from this level. A level without them is searched recursively instead. A level
     * that has them does not recurse any further.
     */
    private void nestSgroupSegments(final Segment parent) {
        final List<Object> parentObjects = parent.getObjects();
        final List<Sgroup> type10Sgroups = collectType10Sgroups(parentObjects);

        if(type10Sgroups != null && !type10Sgroups.isEmpty()){
            final List<Sgroup> processedSgroups = new ArrayList<Sgroup>();

            // Example: a data sgroup on atoms a and b, with child segments {a, c} and {b}, is
            // added to both children and then removed from the parent list.
            for(int i = 0; i < type10Sgroups.size(); i++){
                final Sgroup typ10Sgroup = type10Sgroups.get(i);

                for(int j = 0; j < parentObjects.size(); j++){
                    final Object ob = parentObjects.get(j);

                    if(ob instanceof Segment){
                        final Segment segment = (Segment) ob;
                        final List<Object> segmentObjects = segment.getObjects();

                        // The contains check keeps the same sgroup from being added twice to a
                        // child.
                        if(segmentObjects != null && !segmentObjects.isEmpty()
                            && !segmentObjects.contains(typ10Sgroup)
                            && containsAtomOf(segmentObjects, typ10Sgroup)){
                            segmentObjects.add(typ10Sgroup);
                            processedSgroups.add(typ10Sgroup);
                        }
                    }
                }
            }

            // Only sgroups that found a child are removed. A data sgroup whose atoms lie in no
            // child segment stays at the parent level.
            parentObjects.removeAll(processedSgroups);
        } else {
            // With no type-10 sgroups at this level, the search goes down into each child Segment.
            for(int i = 0; i < parentObjects.size(); i++){
                final Object ob = parentObjects.get(i);

                if(ob instanceof Segment){
                    final Segment childSegment = (Segment) ob;
                    nestSgroupSegments(childSegment);
                }
            }
        }
    }

    /**
     * True as soon as one atom of the sgroup appears directly in the list. Atoms inside nested
     * child segments are not counted.
     */
    private boolean containsAtomOf(final List<Object> segmentObjects, final Sgroup typ10Sgroup) {
        boolean contains = false;
        final List<MolAtom> sgroupAtoms = Arrays.asList(typ10Sgroup.getAtomArray());
        int sgroupAtomCount = 0;

        for(int i = 0; i < segmentObjects.size(); i++){
            final Object ob = segmentObjects.get(i);

            if(ob instanceof MolAtom && sgroupAtoms.contains(ob)){
                sgroupAtomCount++;
            }
        }

        if(sgroupAtomCount != 0){
            contains = true;
        }

        return contains;
    }

    /**
     * Returns an empty list, never null, when no sgroup has type 10.
     */
    private List<Sgroup> collectType10Sgroups(final List<Object> parentObjects) {
        final List<Sgroup> sgroups = new ArrayList<Sgroup>();

        for(final Object ob : parentObjects){
            if(ob instanceof Sgroup){
                final Sgroup typ10Sgroup = (Sgroup) ob;
                if(typ10Sgroup.getType() == 10){
                    sgroups.add(typ10Sgroup);
                }
            }
        }

        return sgroups;
    }

    /**
     * Looks for type-0 sgroups, which writeSgroup writes as superatoms. A segment that holds them
     * directly is marked in segmentsWithSpecial and has its object list rebuilt. Otherwise each
     * direct child is tested, and a child with none is searched recursively.
     */
    private void assignSpecialSegments(final Segment segment) {
        final List<Object> segmentObjects = segment.getObjects();
        final List<Sgroup> mainSgroups = collectType0Sgroups(segmentObjects);

        // Marking the segment here is what makes writeFragments choose the nested writer for this
        // fragment.
        if(mainSgroups != null && !mainSgroups.isEmpty()){
            this.segmentsWithSpecial.put(segment, true);
            assignSgroupsToSegment(segment, mainSgroups);
        } else {
            // Children are tested one level down before recursing, so the deepest segments that
            // carry superatom sgroups are the ones that get marked.
            for(int i = 0; i < segmentObjects.size(); i++){
                final Object object = segmentObjects.get(i);

                if(object instanceof Segment){
                    final Segment childSegment = (Segment) object;
                    final List<Sgroup> type0Sgroups = collectType0Sgroups(childSegment.getObjects());

                    if(mainSgroups != null && !type0Sgroups.isEmpty()){
                        this.segmentsWithSpecial.put(childSegment, true);
                        assignSgroupsToSegment(childSegment, type0Sgroups);
                    } else {
                        assignSpecialSegments(childSegment);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list, never null, when no sgroup has type 0.
     */
    private List<Sgroup> collectType0Sgroups(final List<Object> segmentObjects) {
        final List<Sgroup> mainSgroups = new ArrayList<Sgroup>();

        for(final Object obj : segmentObjects){
            if(obj instanceof Sgroup){
                final Sgroup sgroup = (Sgroup) obj;
                if(sgroup.getType() == 0){
                    mainSgroups.add(sgroup);
                }
            }
        }

        return mainSgroups;
    }

    /**
     * Replaces the segment's objects with the top-level objects the conversion helper derives from
     * its components and superatom sgroups. The sgroups of other types are appended at the end, so
     * atom and bond indices come before them in the list.
     */
    private void assignSgroupsToSegment(final Segment segment, final List<Sgroup> mainSgroups) {

        final List<Object> segmentObjects = segment.getObjects();
        final List<Sgroup> otherSgroups = collectOtherSgroups(segmentObjects);

        // The raw List types come from the conversion helper's signatures; the lists are filled
        // with the segment's atoms, bonds, segments and sgroups.
        final List allComponents = conversionUtil.getAllComponentsFromObjects(segmentObjects);

        final List objectsToAssign = conversionUtil.getFinalTopObjectsOfSegment(allComponents, mainSgroups, segment.getObjects());

        // Non-superatom sgroups are kept by appending them after the top objects, so writeSegment
        // still writes them.
        if(otherSgroups != null && !otherSgroups.isEmpty()){
            objectsToAssign.addAll(otherSgroups);
        }

        segment.setObjects(objectsToAssign);
    }

    /**
     * Returns every sgroup with a type other than 0, in list order; the list is empty when there
     * are none.
     */
    private List<Sgroup> collectOtherSgroups(final List<Object> segmentObjects) {
        final List<Sgroup> otherSgroups = new ArrayList<Sgroup>();

        for(final Object obj : segmentObjects){
            if(obj instanceof Sgroup){
                final Sgroup sgroup = (Sgroup) obj;
                if(sgroup.getType() != 0){
                    otherSgroups.add(sgroup);
                }
            }
        }

        return otherSgroups;
    }

    /**
     * Nested writer. After the segment header, the object count and the begin flag, objects are
     * written in list order, so each index that bonds and sgroups use is the object's position in
     * this list. A superatom atom is followed by its crossing-bond references and a nested segment
     * holding its hidden fragments.
     */
    private void writeSegment(final Segment seg, final Molecule workMolecule) {

        // Feature 12 opens a segment record, and property 48 carries two -1 shorts ahead of the
        // begin flag 19.
        writer.outputFeatureFlagData(12);
        writer.outputPropertyArrayData(48,
                new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });

        // fragment begin {0#15
        writer.outputFlagAndShortData(19);
        // contents of seg
        final List<Object> segmentObjects = seg.getObjects();
        // The count is the size of this segment's own object list. Objects written inside a
        // superatom's nested content are counted by that nested segment.
        writer.outputShortAndFlagData(2, writer.convertIntToShort(segmentObjects.size()));
        for (final Object part : segmentObjects) {
            if (part instanceof MolAtom) {
                MolAtom atom = (MolAtom) part;
                writeAtom(atom);
                // Only atoms that the conversion helper reports as superatoms carry crossing-bond
                // references and nested content.
                if(superatomAcrossBondMap.containsKey(atom)){
                    final List<MolBond> bonds = superatomAcrossBondMap.get(atom);
                    writeBondRefs(bonds, segmentObjects);
                    List<Object> fragmentsInSuperAtom = superAtomMap.get(atom);
                    Segment segment = new Segment();
                    segment.setObjects(fragmentsInSuperAtom);
                    // The nested segment is built on the fly from superAtomMap. Its indices are
                    // positions in that nested list, not in the outer segment.
                    writeSegmentContent(workMolecule, segment);
                }
            }
            if (part instanceof MolBond) {
                writeBond((MolBond) part, segmentObjects);
            }
            if (part instanceof Segment) {
                writeSegment((Segment) part, workMolecule);
            }
            if (part instanceof Sgroup) {
                writeSgroup(workMolecule, (Sgroup) part, seg);
            }
            // Link nodes are written after the other handling of the same atom, and use the field
            // workMolecule to find their bonds.
            if(part instanceof MolAtom) {
                final MolAtom molAtom = (MolAtom) part;

                if(molAtom.isLinkNode()){
                    writeLinkNode(this.workMolecule, molAtom, seg);
                }
            }
        }
        // end of seg
        if (workMolecule.isAbsStereo() && seg.getMolAtoms().size() > 0) {
            // The flag is placed from the parent graph of the segment's first atom, so it sits
            // over the whole fragment that atom belongs to.
            writeAbsStereoFlag(seg.getMolAtoms().get(0).getParent());
        }
        // Flag 20 closes the segment that flag 19 opened.
        writer.outputFlagAndShortData(20);
    }

    /**
     * Writes a count byte and then the index of each bond in segmentObjects, last bond first.
     * Example: bonds [b1, b2] write 2, index(b2), index(b1). A null or empty list writes a single
     * 0 byte.
     */
    private void writeBondRefs(final List<MolBond> bonds,
                               final List<Object> segmentObjects) {

        if(bonds == null || bonds.isEmpty()){
            writer.outputPropertyArrayData(60, new Object[]{writer.convertIntToByte(0)});
        } else {
            final int count = bonds.size();
            final List<Object> list = new ArrayList<Object>(count + 1);
            list.add(Byte.valueOf(writer.convertIntToByte(count)));

            // The list is walked from the end, so the references come out in reverse order.
            for(int i = count - 1; i >= 0; i--){
                list.add(writer.convertIntToShort(segmentObjects.indexOf(bonds.get(i))));
            }

            writer.outputPropertyArrayData(60, list.toArray());
        }
    }

    /**
     * Like writeSegment but without the feature-12 header and the absolute-stereo flag, and used
     * for a superatom's hidden content. A null object list writes nothing at all, not even the
     * begin and end flags.
     */
    private void writeSegmentContent(final Molecule workMoleculr,
                                     final Segment seg) {

        // contents of seg
        final List<Object> segmentObjects = seg.getObjects();
        // Skipping null keeps superatoms that have no mapped fragments from producing an empty
        // begin/end pair.
        if (segmentObjects != null) {
            // fragment begin {0#15
            writer.outputFlagAndShortData(19);

            writer.outputShortAndFlagData(2, writer.convertIntToShort(segmentObjects.size()));
            for (final Object part : segmentObjects) {
                if (part instanceof MolAtom) {
                    writeAtom((MolAtom) part);
                }
                if (part instanceof MolBond) {
                    writeBond((MolBond) part, segmentObjects);
                }
                if (part instanceof Segment) {
                    writeSegment((Segment) part, workMoleculr);
                }
                if (part instanceof Sgroup) {
                    writeSgroup(workMoleculr, (Sgroup) part, seg);
                }
                if(part instanceof MolAtom) {
                    final MolAtom molAtom = (MolAtom) part;

                    if(molAtom.isLinkNode()){
                        writeLinkNode(this.workMolecule, molAtom, seg);
                    }
                }
            }
            // end of seg
            writer.outputFlagAndShortData(20);
        }
    }

    /**
     * Flat writer: all atoms first, then every bond of the segment, then the stereo flag, then
     * child segments, sgroups and link nodes. Bond and sgroup indices still refer to positions in
     * segmentObjects.
     */
    private void writeFlatSegment(final Segment seg, final Molecule workMolecule) {

        writer.outputFeatureFlagData(12);
        writer.outputPropertyArrayData(48,
                new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });

        // fragment begin {0#15
        writer.outputFlagAndShortData(19);
        // contents of seg
        final List<Object> segmentObjects = seg.getObjects();
        // The count written is the size of the object list, while the bonds written below come
        // from getMolBonds.
        writer.outputShortAndFlagData(2, writer.convertIntToShort(segmentObjects.size()));
        for (final Object part : segmentObjects) {
            if (part instanceof MolAtom) {
                writeAtom((MolAtom) part);
            }
        }
        // Bonds go after all atoms, so every bond references atoms that are already written.
        writeBonds(seg.getMolBonds(), seg);
        if (workMolecule.isAbsStereo() && seg.getMolAtoms().size() > 0) {
            writeAbsStereoFlag(seg.getMolAtoms().get(0).getParent());
        }
        // Child segments are written recursively with the flat writer, after the parent's bonds.
        for (final Object part : segmentObjects) {
            if (part instanceof Segment) {
                writeFlatSegment((Segment) part, workMolecule);
            }
            if (part instanceof Sgroup) {
                writeSgroup(workMolecule, (Sgroup) part, seg);
            }
            if(part instanceof MolAtom) {
                final MolAtom molAtom = (MolAtom) part;

                if(molAtom.isLinkNode()){
                    writeLinkNode(this.workMolecule, molAtom, seg);
                }
            }
        }
        // end of seg
        writer.outputFlagAndShortData(20);
    }

    // Create Segments from Molecules----------------------------
    private Segment buildSgroupSegment(final MoleculeGraph frag, final Molecule workMolecule) {
        // Builds the Segment tree for one fragment. The fragment is split into connected
        // components. Each sgroup's atoms are matched against them, and sgroups are processed with
        // children before parents. Each sgroup merges the components it only partly covers, nests
        // the components it wholly covers, and lands in the resulting segment. The last segment
        // built this way is returned.
        final Sgroup[] sgroupsAll = workMolecule.getSgroupArray();
        final Segment segment = new Segment(frag);
        final List<Sgroup> sgroups = new ArrayList<Sgroup>();

        // sgroups having an atom in this fragment, or having no atoms at all
        for (final Sgroup sgroup : sgroupsAll) {
            for (final MolAtom sgAtom : sgroup.getAtomArray()) {
                if (frag.contains(sgAtom)) {
                    sgroups.add(sgroup);
                    break;
                }
            }
            if (sgroup.getAtomArray().length == 0) {
                sgroups.add(sgroup);
            }
        }
        // With no relevant sgroups the bare fragment segment is returned, and the component maps
        // keep their previous contents.
        if (sgroups.size() == 0) {
            return segment;
        }
        // Reset per call, because component keys are numbered per fragment.
        segmentAtoms = new HashMap<Integer, List<MolAtom>>();
        segmentsById = new HashMap<Integer, Segment>();
        Segment resultSegment = null;

        // Each connected component gets a key equal to its position in the findFrags result, and
        // starts as its own Segment.
        final MoleculeGraph[] comps = frag.findFrags(MoleculeGraph.class);
        for (int i = 0; i < comps.length; i++) {
            final Segment component = new Segment(comps[i]);
            segmentAtoms.put(i, Arrays.asList(comps[i].getAtomArray()));
            segmentsById.put(i, component);
        }

        // Despite its name, this holds the sgroups not yet handled; each one is removed when it is
        // handled, and the outer loop runs until the list is empty.
        final List<Sgroup> processedSgroups = new ArrayList<Sgroup>();

        final Map<Sgroup, SgroupBeanInfo> sgroupInfos = new HashMap<Sgroup, SgroupBeanInfo>();
        if (sgroups != null && sgroups.size() > 0) {
            for (final Sgroup sgroupParent : sgroups) {
                processedSgroups.add(sgroupParent);

                SgroupBeanInfo beanInfo = new SgroupBeanInfo();
                beanInfo.setSgroup(sgroupParent);

                final MolAtom[] atoms = sgroupParent.getAtomArray();
                // pathes maps a component key to the atoms of this sgroup that lie in that
                // component. Components without such atoms get no entry.
                final Map<Integer, List<MolAtom>> pathes = new HashMap<Integer, List<MolAtom>>();

                for (final Integer key : segmentAtoms.keySet()) {
                    final List<MolAtom> collectedAtoms = segmentAtoms.get(key);
                    final List<MolAtom> atomsToPut = new ArrayList<MolAtom>();
                    for (final MolAtom atom : atoms) {

                        if (collectedAtoms.contains(atom)) {
                            atomsToPut.add(atom);
                        }
                    }
                    if (!atomsToPut.isEmpty()) {
                        pathes.put(key, atomsToPut);
                    }
                }

                beanInfo.setPathes(pathes);

                sgroupInfos.put(sgroupParent, beanInfo);
            }

            // Links each sgroup's info to its children's infos. Children outside this fragment's
            // sgroup list have no info and are ignored.
            for (final Sgroup sgroupParent : sgroups) {
                final SgroupBeanInfo beanInfo = sgroupInfos.get(sgroupParent);

                final int childCount = sgroupParent.getChildSgroupCount();
                for (int i = 0; i < childCount; i++) {
                    final Sgroup child = sgroupParent.getChildSgroup(i);

                    if (sgroupInfos.get(child) != null) {
                        beanInfo.addChildSgroupInfo(sgroupInfos.get(child));
                    }
                }
            }

            // Repeats passes over the sgroup list. In each pass, any sgroup whose children are all
            // handled (as SgroupBeanInfo reports) is handled, so children always come before their
            // parents.
            while (!processedSgroups.isEmpty()) {
                for (final Sgroup sgroupParent : sgroups) {
                    final SgroupBeanInfo beanInfo = sgroupInfos.get(sgroupParent);

                    if (!beanInfo.isProcessed() && beanInfo.isChildrenProcessed()) {
                        beanInfo.setProcessed(true);
                        processedSgroups.remove(sgroupParent);

                        // Partial paths are components the sgroup covers only partly. Their atoms
                        // and bonds are merged into the segment of the first such component, which
                        // becomes the sgroup's segment.
                        final Map<Integer, List<MolAtom>> partialPathes = partialPathes(beanInfo);

                        Segment parentSegment = null;

                        // Example: components 0 = {a, b} and 1 = {c, d}, with an sgroup on {a, b,
                        // c}. Component 1 is partial, so parentSegment is segment 1. Component 0
                        // is full, so segment 0 becomes a child of segment 1 and key 0 then maps
                        // to segment 1.
                        for (final Integer key : partialPathes.keySet()) {
                            if (parentSegment == null) {
                                parentSegment = segmentsById.get(key);
                            } else {
                                final Segment segment2 = segmentsById.get(key);

                                if (segment2.getMolAtoms() != null) {
                                    for (final MolAtom atom2 : (List<MolAtom>) (List) segment2.getMolAtoms()) {
                                        parentSegment.addAtom(atom2);
                                    }
                                }

                                if (segment2.getMolBonds() != null) {
                                    for (final MolBond bond2 : (List<MolBond>) (List) segment2.getMolBonds()) {
                                        parentSegment.addBond(bond2);
                                    }
                                }
                            }
                        }

                        // Full paths are components the sgroup covers completely. Each becomes a
                        // child of the sgroup's segment, and a new empty Segment is created when
                        // there was no partial component.
                        final Map<Integer, List<MolAtom>> fullPathes = fullPathes(beanInfo);
                        for (final Integer key : fullPathes.keySet()) {
                            if (parentSegment == null) {
                                parentSegment = new Segment();
                            }

                            parentSegment.addChildSegment(segmentsById.get(key));
                            // Repointing the key means a later parent sgroup that covers this
                            // component nests the whole segment, not the inner one.
                            segmentsById.put(key, parentSegment);
                        }

                        if (parentSegment != null) {
                            parentSegment.addSgroup(sgroupParent);
                            // Atomless data children of the sgroup are placed in the same segment.
                            addEmptyChildDataSgroups(sgroupParent, parentSegment);

                            // Overwritten on each handled sgroup, so the returned segment is that
                            // of the last sgroup handled.
                            resultSegment = parentSegment;
                        }

                        // The merged key is one past the largest existing key, so it never
                        // collides with a live one.
                        final int maxKey = maxKey(segmentAtoms.keySet());

                        // When an sgroup wholly covers several components, they are merged under
                        // the new key, and the still-waiting sgroups' paths are joined onto that
                        // key as well. Example: full keys {0, 2} with a maximum key of 3 merge
                        // into key 4.
                        if (fullPathes.size() > 1) {
                            mergeSegmentAtoms(fullPathes.keySet(), maxKey + 1);

                            for (final Sgroup sg : processedSgroups) {
                                final SgroupBeanInfo info = sgroupInfos.get(sg);
                                info.connectPathes(fullPathes.keySet(), maxKey + 1);
                            }

                            segmentsById.put(maxKey + 1, parentSegment);
                        }
                    }
                }
            }
        }

        // Falls back to the plain fragment segment when no sgroup produced a segment.
        if (resultSegment != null) {
            return resultSegment;
        } else {
            return segment;
        }
    }

    /**
     * Only type-10 children with no atoms are added; data sgroups that have atoms are placed by
     * nestSgroupSegments instead.
     */
    private void addEmptyChildDataSgroups(final Sgroup sgroupParent,
                                          final Segment parentSegment) {

        final int childCount = sgroupParent.getChildSgroupCount();

        if(childCount != 0) {
            for(int i = 0; i < childCount; i++){
                final Sgroup presChildr = sgroupParent.getChildSgroup(i);

                if(presChildr.getType() == 10 && presChildr.getAtomCount() == 0){
                    parentSegment.addSgroup(presChildr);
                }
            }
        }

    }

    /**
     * Writes the given bonds in list order, with indices taken from the segment's object list.
     */
    private void writeBonds(final List<MolBond> molBonds, final Segment seg) {
        final List<Object> segmentObjects = seg.getObjects();
        for (int i = 0; i < molBonds.size(); i++) {
            MolBond molBond = molBonds.get(i);
            writeBond(molBond, segmentObjects);
        }

    }

    /**
     * Feature 32 opens a bond record. Atoms are referenced by their position in segmentObjects,
     * and an atom missing from the list gives index -1.
     */
    private void writeBond(final MolBond molBond, final List<Object> segmentObjects) {
        writer.outputFeatureFlagData(32);
        writeBondSetStyle(molBond.getSetSeq());
        final MolAtom atom1 = molBond.getAtom1();
        final MolAtom atom2 = molBond.getAtom2();
        final int index1 = segmentObjects.indexOf(atom1);
        final int index2 = segmentObjects.indexOf(atom2);
        final int indexOfAtoms = 39;
        writer.outputPropertyArrayData(indexOfAtoms, new Object[] {
                writer.convertIntToShort(index1), writer.convertIntToShort(index2) });

        // Topology is derived from the bond flags by MolBondInfo.
        writer.outputFlagAndFeatureData(43, MolBondInfo.getTopology(molBond.getFlags()));
        // The stereo-care flag is written only when both end atoms have stereo care set.
        if (atom1.getStereoCare() && atom2.getStereoCare()) {
            writer.outputFlagAndShortData(45);
        }

        // A bold bond is written with stereo value 1 under both 82 and 41, and its bond order is
        // not written.
        if (molBond.isBold()) {
            final int bondStereo = 1;
            writer.outputFlagAndShortAndByteData(82, writer.convertIntToByte(bondStereo));
            writer.outputFlagAndFeatureData(41, bondStereo);
        } else {
            // Non-bold bonds write stereo and order derived from the flags and type by
            // MolBondInfo.
            final int bondStereo = MolBondInfo.getBondStereo(molBond.getFlags());
            writer.outputFlagAndFeatureData(41, bondStereo);
            final int bondOrder = MolBondInfo.getBondOrder(molBond.getType());
            writer.outputFlagAndFeatureData(40, bondOrder);
        }

        // The reaction status is written only when MolBondInfo derives a nonzero value from the
        // flags.
        final int bondReactStatus = MolBondInfo.getSkcBondReactionStatus(molBond.getFlags());
        if (bondReactStatus != 0) {
            writer.outputFlagAndFeatureData(44, writer.convertIntToShort(bondReactStatus));
        }
    }

    // Export reactions,products of Molecules----------------------------
    private void writeReaction(final Molecule workMolecule) {
        // A reaction is found either as the molecule itself or as the root of an R-group molecule.
        // Any other molecule writes no reaction records.
        RxnMolecule rxn = null;
        if (workMolecule instanceof RxnMolecule) {
            rxn = (RxnMolecule) workMolecule;
        } else if (workMolecule instanceof RgMolecule) {
            final RgMolecule rgroupMol = (RgMolecule) workMolecule;
            final Molecule innerMolecule = rgroupMol.getRoot();
            if (innerMolecule != null && innerMolecule instanceof RxnMolecule) {
                rxn = (RxnMolecule) rgroupMol.getRoot();
            }
        }
        if (rxn != null) {
            writeReactants(rxn);
            writeProducts(rxn);
            writeReactionArrow(rxn);
        }
    }

    /**
     * Writes the arrow between its two end points, then maps the molecule's arrow type to a head
     * type, a body type and body dimensions. Types 0 to 3 have their own mapping; any other value
     * keeps 0, 0 and the default dimensions 66 and 30.
     */
    private void writeReactionArrow(final RxnMolecule rxn) {
        final DPoint3[] arrowPoints = rxn.getReactionArrow();
        writer.outputFeatureFlagData(14);
        writer.outputPropertyArrayData(48,
                new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });
        // Only points 0 and 1 of the arrow array are read, so the array has to hold at least two
        // points.
        final short x1 = writer.convertFloatToShort(Coordinate.getXOfSkc(arrowPoints[0].x));
        final short y1 = writer.convertFloatToShort(Coordinate.getYOfSkc(arrowPoints[0].y));
        final short x2 = writer.convertFloatToShort(Coordinate.getXOfSkc(arrowPoints[1].x));
        final short y2 = writer.convertFloatToShort(Coordinate.getYOfSkc(arrowPoints[1].y));
        writer.outputPropertyArrayData(13, new Object[] { x1, y1, x2, y2 });

        int arrowType = 0;
        int arrowBodyType = 0;
        double arrow2BodyLenght = 30D;
        double arrow2BodyHeight = 66D;

        // Type 0 gives head 1 and body 1. Type 2 gives head 1, body 17 and dimensions 62 by 108.
        // Type 1 gives head 3 and body 1. Type 3 gives head 4, body 14 and dimensions 50 by 100.
        if (rxn.getReactionArrowType() == 0) {
            arrowType = 1;
            arrowBodyType = 1;
        } else if (rxn.getReactionArrowType() == 2) {
            arrowType = 1;
            arrowBodyType = 17;
            arrow2BodyLenght = 108D;
            arrow2BodyHeight = 62D;
        } else if (rxn.getReactionArrowType() == 1) {
            arrowType = 3;
            arrowBodyType = 1;
        } else if (rxn.getReactionArrowType() == 3) {
            arrowType = 4;
            arrowBodyType = 14;
            arrow2BodyLenght = 100D;
            arrow2BodyHeight = 50D;
        }

        // The body type is written through mapArrowType, so body 17 is written as 3 and the other
        // values as they stand.
        writer.outputPropertyArrayData(56, new Object[] { writer.convertIntToByte(arrowType) });
        writer.outputPropertyArrayData(57, new Object[] { mapArrowType(arrowBodyType) });

        // Height comes before length in property 229, followed by two zero bytes.
        final Object[] obj = { writer.convertDoubleToShort(arrow2BodyHeight),
                writer.convertDoubleToShort(arrow2BodyLenght), writer.convertIntToByte(0),
                writer.convertIntToByte(0) };
        writer.outputPropertyArrayData(229, obj);

        // Body 17 sets the head flag to 2, and head type 4 overrides it with 4. Example: reaction
        // arrow type 3 writes a head flag of 4.
        byte headFlag = 0;
        if (arrowBodyType == 17) {
            headFlag = writer.convertIntToByte(2);
        } else {
            headFlag = writer.convertIntToByte(0);
        }
        if (arrowBodyType == 15 || arrowBodyType == 16) {
            headFlag = writer.convertIntToByte(3);
        }
        if (arrowType == 4) {
            headFlag = writer.convertIntToByte(4);
        }

        writer.outputFlagAndShortAndByteData(220, headFlag);

        if (arrowBodyType == 16) {
            writer.outputFlagAndShortAndByteData(9, writer.convertIntToByte(1));
        }

        // Arrow types 2 and 3 map to combinations that write the extra property 230 with the float
        // 50 and a zero byte.
        if (hasArrowExtra(arrowType, arrowBodyType)) {
            final float arrowExtra = 50f;
            final Object extraValue = arrowExtra;
            final Object extraFlag = writer.convertIntToByte(0);
            final Object[] objects = { extraValue, extraFlag };
            writer.outputPropertyArrayData(230, objects);
        }
    }

    /**
     * Body types 15 and 16 are written as 4, and 17 as 3. Any other value is written unchanged.
     */
    private byte mapArrowType(final int arrowType) {
        byte result = 0;
        switch (arrowType) {
        case 15:
        case 16:
            result = writer.convertIntToByte(4);
            break;
        case 17:
            result = writer.convertIntToByte(3);
            break;
        default:
            result = writer.convertIntToByte(arrowType);
        }
        return result;
    }

    /**
     * True for head type 4 or 5 and for body types 15, 16 and 17.
     */
    private boolean hasArrowExtra(final int arrowType, final int arrowBodyType) {
        if (arrowType == 4 || arrowType == 5) {
            return true;
        }

        if (arrowBodyType == 15 || arrowBodyType == 16) {
            return true;
        }

        if (arrowBodyType == 17) {
            return true;
        }

        return false;
    }

    // Plus signs between sequential reactants
    private void writeReactants(final RxnMolecule rxn) {
        // Nothing is written for fewer than two reactants. Otherwise one plus sign goes between
        // each pair of neighbours, so three reactants give two plus signs, followed by flag 8.
        final int reactantNum = rxn.getReactantCount();
        if (reactantNum >= 2) {

            for (int i = 0; i < reactantNum - 1; i++) {
                writePlusSign(centroid(rxn.getReactant(i)),
                        centroid(rxn.getReactant(i + 1)));
            }
            writer.outputFlagAndShortData(8);
        }
    }

    // Plus signs between sequential products
    private void writeProducts(final RxnMolecule rxn) {
        // Same pattern as the reactants: n products give n - 1 plus signs and one flag 8, and
        // fewer than two products write nothing.
        final int productNum = rxn.getProductCount();
        if (productNum >= 2) {
            for (int i = 0; i < productNum - 1; i++) {
                writePlusSign(centroid(rxn.getProduct(i)),
                        centroid(rxn.getProduct(i + 1)));
            }
            writer.outputFlagAndShortData(8);
        }
    }

    /**
     * The plus sign is centred halfway between the two centroids, which centroid has already
     * converted to skc coordinates.
     */
    private void writePlusSign(final Coordinate centerLeftPnt, final Coordinate centerRightPnt) {
        final Coordinate plusCenterPnt = new Coordinate(
                (centerLeftPnt.getX() + centerRightPnt.getX()) / 2, (centerLeftPnt.getY() + centerRightPnt.getY()) / 2);
        writer.outputFeatureFlagData(9);

        writer.outputPropertyArrayData(48,
                new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });
        // Both corners are the same point, so the sign's box has zero size at the midpoint.
        final short x1 = writer.convertDoubleToShort(toSkcFloat(plusCenterPnt.getX()));
        // The y value is negated twice, once here and once in toSkcFloatNegated, so it keeps its
        // sign. Example: a midpoint y of 4 becomes -4 and is written as 4.
        final short y1 = writer.convertDoubleToShort(toSkcFloatNegated(-1D * plusCenterPnt.getY()));
        final short x2 = writer.convertDoubleToShort(toSkcFloat(plusCenterPnt.getX()));
        final short y2 = writer.convertDoubleToShort(toSkcFloatNegated(-1D * plusCenterPnt.getY()));
        writer.outputPropertyArrayData(13, new Object[] { x1, y1, x2, y2 });

        writeReactionPlusData();
    }

    /**
     * Puts two bytes computed from the value 180, with masks and shifts from
     * ChemUtil.getFactorValue, into ChemUtil.baseReactionData, then writes that array under flag
     * 21.
     */
    private void writeReactionPlusData() {
        // The array is taken by reference and changed in place, so the two stored bytes stay in it
        // for later calls.
        final byte[] properties = ChemUtil.baseReactionData;
        final short start = writer.convertIntToShort(180);
        final int r = start & ChemUtil.getFactorValue(7, 1);
        properties[ChemUtil.getFactorValue(5, 3)] = writer.convertIntToByte(r);
        final int g = (start & ChemUtil.getFactorValue(15, ChemUtil.getFactorValue(7)))
                >> ChemUtil.getFactorValue(2);
        properties[ChemUtil.getFactorValue(5, 2)] = writer.convertIntToByte(g);
        writer.outputFlagAndByteArrayData(21, properties);
    }

    // Export sgroups of molecules----------------------------
    private void writeSgroup(final Molecule workMolecule, final Sgroup sgroup, final Segment seg) {
        // Dispatches by sgroup type. Type 0 is written as a superatom, type 1 as a multiple group
        // with its bracket, type 10 as a data group, and the listed types as a generic group with
        // connectivity, index, subscript and bracket. Other types write nothing.
        switch (sgroup.getType()) {
        case 0:
            writeSuperatomSgroup(sgroup, seg);
            break;
        // The cast in writeMultipleSgroup makes type 1 depend on the sgroup being a
        // MultipleSgroup.
        case 1:
            writeMultipleSgroup(sgroup, seg);
            writeSgroupBracket(sgroup);
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 15:
            writeGenericSgroup(sgroup, seg);
            writeConnectivity(sgroup);
            writeSgroupIndex(sgroup);
            writeSgroupSubscript(sgroup);
            writeSgroupBracket(sgroup);
            break;
        // The cast in writeDataSgroup makes type 10 depend on the sgroup being a DataSgroup.
        case 10:
            writeDataSgroup(sgroup, seg);
            break;
        default:
            break;
        }
    }

    /**
     * Writes the bracket corner pairs, then references to the crossing bonds and atoms. When there
     * are no crossing bonds, it writes references to the child segments instead, followed by the
     * multiplier saved in prepareSgroups and the bracket type.
     */
    private void writeMultipleSgroup(final Sgroup sgroup, final Segment seg) {
        final List<Object> bracketCoordinates = new ArrayList<Object>();
        // bracketCoordinates returns top-left points at index 0 and bottom-right points at index
        // 1. Both lists are read with the same index, so they must have the same length.
        final List<Coordinate> coordsOfBottomRight = bracketCoordinates(sgroup).get(1);

        final List<Coordinate> coordsOfTopLeft = bracketCoordinates(sgroup).get(0);

        // One count byte, then four shorts per bracket: the bottom-right x and y, then the
        // top-left x and y.
        bracketCoordinates.add(Byte.valueOf(writer.convertIntToByte(coordsOfBottomRight.size())));
        for (int i = 0; i < coordsOfBottomRight.size(); i++) {
            final Coordinate bottomRight = coordsOfBottomRight.get(i);
            final Coordinate topLeft = coordsOfTopLeft.get(i);
            bracketCoordinates.add(writer.convertDoubleToShort(bottomRight.getX()));
            bracketCoordinates.add(writer.convertDoubleToShort(bottomRight.getY()));
            bracketCoordinates.add(writer.convertDoubleToShort(topLeft.getX()));
            bracketCoordinates.add(writer.convertDoubleToShort(topLeft.getY()));
        }

        final List<Object> atomsAndBonds = new ArrayList<Object>();
        final MolBond[] crossingBonds = sgroup.findCrossingBonds();
        final MolAtom[] crossingAtoms = sgroup.getCrossingAtoms(crossingBonds);
        final List<Object> segmentObjects = seg.getObjects();

        // Each crossing bond is written with the atom at the same position in getCrossingAtoms,
        // followed by three zero bytes.
        if (crossingBonds != null && crossingBonds.length > 0) {
            atomsAndBonds
                    .add(Byte.valueOf(writer.convertIntToByte(crossingAtoms != null ? crossingAtoms.length : 0)));
            atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(crossingBonds != null ? crossingBonds.length
                    : 0)));
            for (int i = 0; i < crossingBonds.length; i++) {
                atomsAndBonds.add(writer.convertIntToShort(segmentObjects.indexOf(crossingBonds[i])));
                atomsAndBonds.add(writer.convertIntToShort(segmentObjects.indexOf(crossingAtoms[i])));
                atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
                atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
                atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
            }
        } else {
            // Without crossing bonds, each child segment is written as -1, its index in the object
            // list, 0, 0 and 1. The count byte is the number of children.
            atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(seg.getChildren().size())));
            atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
            for (final Object segment : segmentObjects) {
                if (segment instanceof Segment) {
                    atomsAndBonds.add(writer.convertIntToShort(-1));
                    atomsAndBonds.add(writer.convertIntToShort(segmentObjects.indexOf(segment)));
                    atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
                    atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
                    atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(1)));
                }
            }
        }

        final MultipleSgroup mulgroup = (MultipleSgroup) sgroup;

        writer.outputFeatureFlagData(34);
        writer.outputPropertyArrayData(164, atomsAndBonds.toArray());
        writer.outputFlagAndShortAndByteData(54, writer.convertIntToByte(16));
        writer.outputShortAndFlagData(249, writer.convertIntToShort(10));
        writer.outputPropertyArrayData(242, bracketCoordinates.toArray());

        // Writes the multiplier saved before prepareSgroups reset it to 1. A sgroup missing from
        // the map would make the unboxing fail.
        writer.outputShortAndFlagData(244, writer.convertIntToShort(multiplierMap.get(mulgroup)));

        // Only the first bracket decides the type: bracket type 1 is written as 0 and any other
        // type as 1.
        final int bracketType = sgroup.getBrackets().get(0).getType() == 1 ? 0 : 1;
        writer.outputFlagAndShortAndByteData(247, writer.convertIntToByte(bracketType));
    }

    /**
     * Writes the group header and bracket type, and writes bracket coordinates only for skc group
     * types 3 to 18. It then writes the references to crossing atoms, each paired with the bond at
     * the same position, followed by references to the child segments.
     */
    private void writeGenericSgroup(final Sgroup sgroup, final Segment seg) {
        final byte sgroupType = SgroupUtil.getSkcGroupType(sgroup);

        writer.outputFeatureFlagData(34);
        writer.outputShortAndFlagData(249, writer.convertIntToShort(10));

        final int bracketType = sgroup.getBrackets().get(0).getType() == 1 ? 0 : 1;
        writer.outputFlagAndShortAndByteData(247, writer.convertIntToByte(bracketType));

        writer.outputFlagAndShortAndByteData(54, sgroupType);
        // Group types outside 3 to 18 get no bracket coordinate record.
        if (sgroupType >= 3 && sgroupType <= 18) {
            final List<Object> brackets = new ArrayList<Object>();
            final List<Coordinate> bottomRightCoordinates = bracketCoordinates(sgroup).get(1);

            final List<Coordinate> topLeftCoordinates = bracketCoordinates(sgroup).get(0);

            brackets.add(Byte.valueOf(writer.convertIntToByte(bottomRightCoordinates.size())));
            for (int i = 0; i < bottomRightCoordinates.size(); i++) {
                final Coordinate bottomRight = bottomRightCoordinates.get(i);
                final Coordinate topLeft = topLeftCoordinates.get(i);
                brackets.add(writer.convertDoubleToShort(bottomRight.getX()));
                brackets.add(writer.convertDoubleToShort(bottomRight.getY()));
                brackets.add(writer.convertDoubleToShort(topLeft.getX()));
                brackets.add(writer.convertDoubleToShort(topLeft.getY()));
            }
            writer.outputPropertyArrayData(242, brackets.toArray());
        }

        final MolBond[] crossingBonds = sgroup.findCrossingBonds();
        final MolAtom[] crossingAtoms = sgroup.getCrossingAtoms(crossingBonds);
        final List children = seg.getChildren();
        final ArrayList<Object> atomsBondsSegments = new ArrayList<Object>();
        // The count covers both the crossing atoms and the child segments, while the second byte
        // counts only the bonds.
        final int count = crossingAtoms.length + (children != null ? children.size() : 0);
        atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(count)));
        atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(crossingBonds.length)));

        final int lenght = crossingAtoms.length;
        final List<Object> segmentObjects = seg.getObjects();
        for (int i = 0; i < lenght; i++) {
            final MolAtom atom = crossingAtoms[i];
            // When there are more crossing atoms than bonds, the extra atoms get a null bond,
            // which is written as index -1 with flag byte 1.
            final MolBond bond = i >= crossingBonds.length ? null : crossingBonds[i];
            atomsBondsSegments.add(indexOfBond(segmentObjects, bond));
            atomsBondsSegments.add(indexOfAtom(segmentObjects, atom));
            atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(0)));
            atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(0)));
            atomsBondsSegments.add(Byte.valueOf(bondFlagByte(bond)));
        }
        // Each child segment entry follows the same layout as in writeMultipleSgroup: -1, its
        // index, 0, 0, 1.
        if (children != null) {
            for (final Segment s : (List<Segment>) children) {
                atomsBondsSegments.add(writer.convertIntToShort(-1));
                atomsBondsSegments.add(writer.convertIntToShort(seg.getObjects().indexOf(s)));
                atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(0)));
                atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(0)));
                atomsBondsSegments.add(Byte.valueOf(writer.convertIntToByte(1)));
            }
        }
        writer.outputPropertyArrayData(164, atomsBondsSegments.toArray());
    }

    /**
     * Connectivity "HT" is written as 0, "HH" as 1 and "EU" as 2. Any other value writes nothing.
     */
    private void writeConnectivity(final Sgroup sgroup) {
        final String subtype = SgroupUtil.getSkcConnectivity(sgroup);
        int type = -1;
        if (subtype.equals("HT")) {
            type = 0;
        } else if (subtype.equals("HH")) {
            type = 2 - 1;
        } else if (subtype.equals("EU")) {
            type = 3 - 1;
        }
        if (type > -1) {
            writer.outputPropertyArrayData(241, new Object[] { writer.convertIntToByte(type) });
        }
    }

    // Sgroup index
    private void writeSgroupIndex(final Sgroup sgroup) {
        // Only type 13 writes an index. It is taken from the subscript with every "c" removed, and
        // an empty result gives 0. Example: "c3" gives 3. Text that is still not a number makes
        // Integer.parseInt throw NumberFormatException.
        if (sgroup.getType() == 13) {
            String n = sgroup.getSubscript();
            n = n.replace("c", "");
            int ni = 0;
            if (!n.equals("")) {
                ni = Integer.parseInt(n);
            }
            writer.outputShortAndFlagData(245, writer.convertIntToShort(ni));
        }
    }

    // Bottom right subscript
    private void writeSgroupSubscript(final Sgroup sgroup) {
        // Only type 2 writes its subscript as code 248.
        if (sgroup.getType() == 2) {
            final String subscript = sgroup.getSubscript();
            writer.outputSymbolData(248, subscript);
        }
    }

    // Bracket thickness, type and color
    private void writeSgroupBracket(final Sgroup sgroup) {
        // Reads only the first bracket and writes nothing when the brackets are hidden or the list
        // is null.
        if (sgroup.getBrackets() != null && sgroup.isBracketVisible()) {

            final MBracket br = sgroup.getBrackets().get(0);
            if (br == null) {
                return;
            }

            // The thickness is truncated, not rounded. A result of exactly 17 writes no thickness
            // record, and larger values are capped at 255.
            final int t = (int) (br.getThickness() / 0.009142857142857144);
            if (t != 17) {
                final int thickness = t > 255 ? 255 : t;
                writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(thickness));
            }

            final int bracketType = br.getType() == 1 ? 0 : 1;
            writer.outputFlagAndShortAndByteData(247, writer.convertIntToByte(bracketType));
            writer.outputFlagAndColorData(88, br.getLineColor());
        }
    }

    /**
     * Writes the group type and the subscript without the leaving-group marker, plus a class name:
     * LGRP, AA or XLINKAA, DNA, or RNA. A contracted flag follows when the sgroup was contracted,
     * and then the crossing data.
     */
    private void writeSuperatomSgroup(final Sgroup sgroup, final Segment seg) {
        final SuperatomSgroup supgroup = (SuperatomSgroup) sgroup;
        writer.outputFeatureFlagData(34);
        final byte sgroupType = SgroupUtil.getSkcGroupType(sgroup);
        writer.outputFlagAndShortAndByteData(54, sgroupType);

        // The marker is tested before it is removed, and removing it changes the subscript on the
        // working molecule's sgroup.
        final boolean leavingGroup = supgroup.getSubscript().contains("|CXN_LGRP");
        boolean residue = false;
        supgroup.setSubscript(supgroup.getSubscript().replace("|CXN_LGRP", ""));
        writer.outputSymbolData(52, supgroup.getSubscript());
        if (leavingGroup) {
            writer.outputSymbolData(202, "LGRP");
        } else if (sgroup instanceof AminoAcidSgroup) {
            // An amino acid with three attachment points whose third point is taken is written as
            // XLINKAA; all others as AA.
            if (supgroup.getAttachmentPointCount() == 3 && !supgroup.getAttachmentPoint(3).isFree()) {
                writer.outputSymbolData(202, "XLINKAA");
            } else {
                writer.outputSymbolData(202, "AA");
            }
            residue = true;
        } else if (ResidueRecognizer.isDNA(supgroup)) {
            writer.outputSymbolData(202, "DNA");
            residue = true;
        } else if (ResidueRecognizer.isRNA(supgroup)) {
            writer.outputSymbolData(202, "RNA");
            residue = true;
        }

        // Uses the expansion state recorded before expandSgroups. A sgroup not recorded there
        // makes this unboxing fail.
        if (!sgroupExpanded.get(sgroup).booleanValue()) {
            writer.outputFlagAndShortData(61);
        }

        final MolBond[] crossingBonds = sgroup.findCrossingBonds();
        final MolAtom[] crossingAtoms = sgroup.getCrossingAtoms(crossingBonds);
        final List<MolBond> bondList = Arrays.asList(crossingBonds);
        final List<MolAtom> atomList = Arrays.asList(crossingAtoms);
        final List children = seg.getChildren();
        final List<Object> segmentObjects = seg.getObjects();
        final List<Object> crossingData = new ArrayList<Object>();

        // Crossing atoms come first, each with its bond at the same position, then the child
        // segments. The count byte covers both.
        if (atomList.size() > 0 || children.size() > 0) {
            crossingData.add(Byte.valueOf(writer.convertIntToByte(atomList.size() + children.size())));
            crossingData.add(Byte.valueOf(writer.convertIntToByte(bondList.size())));
            final int count = atomList.size();
            for (int i = 0; i < count; i++) {
                final MolAtom atom = atomList.get(i);
                MolBond bond = i >= bondList.size() ? null : bondList.get(i);
                // With two or more crossing bonds, each bond is replaced by the conversion
                // helper's abbreviation bond when one exists.
                if (bond != null && bondList.size() >= 2) {
                    bond = conversionUtil.getAbbreviationBond(bond) != null
                            ? conversionUtil.getAbbreviationBond(bond) : bond;
                }
                crossingData.add(Short.valueOf(indexOfBond(segmentObjects, bond)));
                crossingData.add(Short.valueOf(indexOfAtom(segmentObjects, atom)));
                // Residue sgroups write two bytes for the first attachment order of the atom:
                // order 1 writes 65 and 2, order 2 writes 66 and 1, order 3 writes 67 and 3. Other
                // orders add no bytes.
                if (residue) {
                    switch (supgroup.getAttachmentPointOrders(atom).get(0)) {
                    case 1:
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(65)));
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(2)));
                        break;
                    case 2:
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(66)));
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(1)));
                        break;
                    case 3:
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(67)));
                        crossingData.add(Byte.valueOf(writer.convertIntToByte(3)));
                        break;
                    default:
                        break;
                    }
                } else {
                    crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
                    crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
                }
                crossingData.add(Byte.valueOf(bondFlagByte(bond)));
            }
            for (final Segment child : (List<Segment>) children) {
                crossingData.add(Short.valueOf(writer.convertIntToShort(-1)));
                crossingData.add(Short.valueOf(writer.convertIntToShort(segmentObjects.indexOf(child))));
                crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
                crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
                crossingData.add(Byte.valueOf(writer.convertIntToByte(1)));
            }
        }
        // With no crossing atoms and no children, a single placeholder entry is written: count 1,
        // the bond count, -1, 0, 0, 0, 1.
        if (atomList.size() == 0 && children.size() == 0) {
            crossingData.add(Byte.valueOf(writer.convertIntToByte(1)));
            crossingData.add(Byte.valueOf(writer.convertIntToByte(bondList.size())));
            crossingData.add(Short.valueOf(writer.convertIntToShort(-1)));
            crossingData.add(Short.valueOf(writer.convertIntToShort(0)));
            crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
            crossingData.add(Byte.valueOf(writer.convertIntToByte(0)));
            crossingData.add(Byte.valueOf(writer.convertIntToByte(1)));
        }
        writer.outputPropertyArrayData(164, crossingData.toArray());
    }

    // Export rgroup definitions and their members----------------------------
    private void writeRgroups(final Molecule molecule) {
        // Writes one definitions record for all R-groups, then a member segment per R-group.
        // Nothing is written when the molecule is not an R-group molecule or has no R-groups.
        if (molecule instanceof RgMolecule) {
            final RgMolecule rgMolecule = (RgMolecule) molecule;
            if (rgMolecule.getRgroupCount() > 0) {
                writer.outputFeatureFlagData(20);
                final List<Object> rgroupData = new ArrayList<Object>();
                // The R-group count is written as a single byte.
                rgroupData.add(Byte.valueOf(writer.convertIntToByte(rgMolecule.getRgroupCount())));
                MPoint labelPoint = null;
                for (int i = 0; i < rgMolecule.getRgroupCount(); i++) {
                    final int rgroupId = rgMolecule.getRgroupId(i);
                    rgroupData.add(Byte.valueOf(writer.convertIntToByte(rgroupId)));
                    // The R-logic range object is added as it is, so the writer is left to encode
                    // it.
                    rgroupData.add(rgMolecule.getRlogicRange(i));
                    final int rlogic = rgMolecule.getRlogic(i);
                    int logicFlag;
                    // The sign bit of rlogic becomes the logic flag byte.
                    if ((rlogic & 0x80000000) != 0) {
                        logicFlag = 1;
                    } else {
                        logicFlag = 0;
                    }
                    rgroupData.add(Byte.valueOf(writer.convertIntToByte(logicFlag)));
                    int logicValue = 0;
                    // When bit 0x8000 is set, the logic value is taken from bits 16 to 30.
                    // Example: 0x00038000 gives (0x38000 >> 16) & 0x7fff = 3. Otherwise it is 0.
                    if ((rlogic & 0x8000) != 0) {
                        logicValue = rlogic >> 16 & 0x7fff;
                    }
                    rgroupData.add(Byte.valueOf(writer.convertIntToByte(logicValue)));
                    final int memberCount = rgMolecule.getRgroupMemberCount(i);
                    for (int j = 0; j < memberCount; j++) {
                        final Molecule member = rgMolecule.getRgroupMember(i, j);
                        final List<MolAtom> memberAtoms = new ArrayList<MolAtom>();
                        for (int k = 0; k < member.getAtomArray().length; k++) {
                            memberAtoms.add(member.getAtomArray()[k]);
                        }
                        // The label point is overwritten for every member, so only the last member
                        // of the last R-group places the shared label.
                        labelPoint = leftMiddlePoint(memberAtoms);
                    }
                }
                writeRgroupMembers(rgMolecule, rgroupData, labelPoint);
            }
        }
    }

    /**
     * Writes the label box and the definitions record. Then each R-group becomes a segment holding
     * its members, written through writeFragments, followed by a label feature at the left of all
     * member atoms and the R-group id.
     */
    private void writeRgroupMembers(final RgMolecule molecule, final List rgroupData, final MPoint labelPoint) {
        // The label box is a single point offset by +5 in x and -5 in y from labelPoint before
        // conversion.
        writer.outputPropertyArrayData(13, new Object[] {
                Short.valueOf(writer.convertDoubleToShort(Coordinate.getXOfSkc(labelPoint.getLocation().x + 5.0))),
                Short.valueOf(writer.convertDoubleToShort(Coordinate.getYOfSkc(labelPoint.getLocation().y - 5.0))),
                Short.valueOf(writer.convertDoubleToShort(Coordinate.getXOfSkc(labelPoint.getLocation().x + 5.0))),
                Short.valueOf(writer.convertDoubleToShort(Coordinate.getYOfSkc(labelPoint.getLocation().y - 5.0))) });
        writer.outputPropertyArrayData(50, rgroupData.toArray(), true);
        for (int i = 0; i < molecule.getRgroupCount(); i++) {
            writer.outputFeatureFlagData(12);
            writer.outputPropertyArrayData(48,
                    new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });
            writer.outputPropertyArrayData(59, new Object[] { Byte.valueOf(writer.convertIntToByte(2)) });
            writer.outputFlagAndShortData(19);
            final int memberCount = molecule.getRgroupMemberCount(i);
            final List<MolAtom> allMemberAtoms = new ArrayList<MolAtom>();
            // The count is one more than the member count; the extra matches the label feature
            // written after the members.
            writer.outputPropertyArrayData(2,
                    new Object[] { Short.valueOf(writer.convertIntToShort(memberCount + 1)) });
            for (int j = 0; j < memberCount; j++) {
                final Molecule member = molecule.getRgroupMember(i, j);
                // writeFragments is called with the member molecule, so it splits and writes that
                // member on its own and clears segmentsWithSpecial afterwards.
                writeFragments(member);
                for (int k = 0; k < member.getAtomArray().length; k++) {
                    allMemberAtoms.add(member.getAtomArray()[k]);
                }
            }
            writer.outputFeatureFlagData(17);
            writer.outputPropertyArrayData(48,
                    new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(0) });
            // The label is placed using the atoms of every member of this R-group together.
            final MPoint memberPoint = leftMiddlePoint(allMemberAtoms);
            writer.outputPropertyArrayData(13, new Object[] {
                    Short.valueOf(writer.convertDoubleToShort(Coordinate.getXOfSkc(memberPoint.getLocation().x))),
                    Short.valueOf(writer.convertDoubleToShort(Coordinate.getYOfSkc(memberPoint.getLocation().y))),
                    Short.valueOf(writer.convertDoubleToShort(Coordinate.getXOfSkc(memberPoint.getLocation().x))),
                    Short.valueOf(writer.convertDoubleToShort(Coordinate.getYOfSkc(memberPoint.getLocation().y))) });
            writer.outputFlagAndShortAndByteData(49, writer.convertIntToByte(molecule.getRgroupId(i)));
            writer.outputFlagAndShortData(20);
        }
    }

    // Point left of the leftmost atom, halfway to the topmost atom
    private MPoint leftMiddlePoint(final List<MolAtom> atoms) {
        // Finds the leftmost atom and the atom with the largest y. The result lies 2.5 left of the
        // leftmost atom, halfway in y between the two atoms, at the leftmost atom's z. Example:
        // atoms (0,0), (1,2) and (-1,1) give (-3.5, 1.5). An empty list fails when xs[0] is read.
        final int size = atoms.size();
        final double[] xs = new double[size];
        final double[] ys = new double[size];
        // The maps are keyed by coordinate value, so when several atoms share a coordinate, the
        // last one put is the one found.
        final Map<Double, MolAtom> atomsByX = new HashMap<Double, MolAtom>();
        final Map<Double, MolAtom> atomsByY = new HashMap<Double, MolAtom>();
        for (int i = 0; i < size; i++) {
            final MolAtom atom = atoms.get(i);
            final double x = atom.getX();
            xs[i] = x;
            atomsByX.put(x, atom);
            final double y = atom.getY();
            ys[i] = y;
            atomsByY.put(y, atom);
        }
        Arrays.sort(xs);
        Arrays.sort(ys);
        final MolAtom leftAtom = atomsByX.get(xs[0]);
        final MolAtom topAtom = atomsByY.get(ys[size - 1]);
        final double x = leftAtom.getX();
        final double y = (leftAtom.getY() + topAtom.getY()) / 2.0;
        final double z = leftAtom.getZ();
        return new MPoint(x - 2.5, y, z);
    }

    /**
     * A component counts as a full path when the sgroup holds all of its atoms, which is found by
     * comparing the sizes of the two atom lists.
     */
    private Map<Integer, List<MolAtom>> fullPathes(final SgroupBeanInfo beanInfo) {
        final Map<Integer, List<MolAtom>> pathes = beanInfo.getPathes();
        final Map<Integer, List<MolAtom>> fullPathes = new HashMap<Integer, List<MolAtom>>();
        for (final Integer key : pathes.keySet()) {
            if (pathes.get(key).size() == segmentAtoms.get(key).size()) {
                fullPathes.put(key, pathes.get(key));
            }
        }
        return fullPathes;
    }

    /**
     * A component counts as a partial path when the sgroup holds some but not all of its atoms.
     */
    private Map<Integer, List<MolAtom>> partialPathes(final SgroupBeanInfo beanInfo) {
        final Map<Integer, List<MolAtom>> pathes = beanInfo.getPathes();
        final Map<Integer, List<MolAtom>> partialPathes = new HashMap<Integer, List<MolAtom>>();
        for (final Integer key : pathes.keySet()) {
            if (pathes.get(key).size() != segmentAtoms.get(key).size()) {
                partialPathes.put(key, pathes.get(key));
            }
        }
        return partialPathes;
    }

    /**
     * Returns 0 for an empty set as well as when 0 is the largest key.
     */
    private int maxKey(final Set<Integer> segmentAtomsKeysToMap) {
        int max = 0;
        for (final Integer key : segmentAtomsKeysToMap) {
            if (max < key) {
                max = key;
            }
        }
        return max;
    }

    /**
     * Moves the atom lists of the given keys into one list under the new key and removes the old
     * keys. Keys that are missing are skipped, and nothing happens when segmentAtoms is empty.
     */
    private void mergeSegmentAtoms(final Set<Integer> keys, final Integer into) {
        if (segmentAtoms != null && !segmentAtoms.isEmpty()) {
            final List<MolAtom> newAtoms = new ArrayList<MolAtom>();
            for (final Integer key : keys) {
                if (segmentAtoms.keySet().contains(key)) {
                    newAtoms.addAll(segmentAtoms.get(key));
                    segmentAtoms.remove(key);
                }
            }
            segmentAtoms.put(into, newAtoms);
        }
    }

    /**
     * Writes a circular arc given by the polyline's two end points and its arc angle. It writes
     * the circle's bounding box, the arrow heads, then the end points, mid point and centre.
     * Nothing is written when the angle exceeds 360 degrees in absolute value.
     */
    private void writeArc(final MPolyline obj) {
        Color col = obj.getLineColor() == null ? obj.getColor() : obj.getLineColor();
        final int t = (int) (obj.getThickness() / 0.009142857142857144);
        // A value of exactly 17 is kept as it is; any other value is capped at 255.
        final int thickness = t != 17 ? t > 255 ? 255 : t : t;
        final MPoint[] points = obj.getPoints();
        // The radius is used below to build the square that bounds the circle around the computed
        // centre.
        final double r = obj.getArcRadius(null);
        final Coordinate p2c = new Coordinate().getSkcPoint3d(points[0].getLocation().x, points[0].getLocation().y,
                points[0].getLocation().y);
        final Coordinate p1c = new Coordinate().getSkcPoint3d(points[1].getLocation().x, points[1].getLocation().y,
                points[1].getLocation().y);
        // The centre is computed from point 1 to point 0 with the arc angle.
        final DPoint3 rightCenterp = MPolyline.getArcCenter(points[1].getLocation(), points[0].getLocation(),
                obj.getArcAngle());
        final Coordinate rightCenter = new Coordinate().getSkcPoint3d(rightCenterp.x, rightCenterp.y, rightCenterp.y);
        final Coordinate midPoint = new Coordinate().getSkcPoint3d(obj.getMidPointLocation(0, null).x,
                obj.getMidPointLocation(0, null).y, obj.getMidPointLocation(0, null).y);

        // The box corners are the centre moved by r in both axes: (cx - r, cy + r) and (cx + r, cy
        // - r) before conversion.
        final Coordinate arcRect1 = new Coordinate().getSkcPoint3d(rightCenterp.x - r, rightCenterp.y + r, rightCenterp.y + r);
        final Coordinate arcRect2 = new Coordinate().getSkcPoint3d(rightCenterp.x + r, rightCenterp.y - r, rightCenterp.y - r);
        // This check comes after the geometry is computed but before any output, so a rejected arc
        // writes no partial record.
        if (Math.abs(obj.getArcAngle()) > 360D) {
            return;
        }
        // arc coords and arc center (double radius)
        writer.outputFeatureFlagData(24);
        writer.outputFlagAndColorData(88, col);
        writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(thickness));

        Object[] points3d = { writer.convertDoubleToShort(arcRect1.getX()), writer.convertDoubleToShort(arcRect1.getY()),
                writer.convertDoubleToShort(arcRect2.getX()), writer.convertDoubleToShort(arcRect2.getY()) };

        writer.outputPropertyArrayData(13, points3d);
        writeArrowHeads(obj);

        final Object p1cx = writer.convertDoubleToShort(p1c.getX());
        final Object p1cy = writer.convertDoubleToShort(p1c.getY());
        final Object p2cx = writer.convertDoubleToShort(p2c.getX());
        final Object p2cy = writer.convertDoubleToShort(p2c.getY());
        final Object midPointx = writer.convertDoubleToShort(midPoint.getX());
        final Object midPointY = writer.convertDoubleToShort(midPoint.getY());
        final Object rightCenterPointX = writer.convertDoubleToShort(rightCenter.getX());
        final Object rightCenterPointY = writer.convertDoubleToShort(rightCenter.getY());
        // Property 205 holds point 1, point 0, the mid point and the centre, each as an x, y pair
        // of shorts.
        final Object[] propertyArray205 = { p1cx, p1cy, p2cx, p2cy, midPointx, midPointY, rightCenterPointX,
                rightCenterPointY };
        writer.outputPropertyArrayData(205, propertyArray205);
    }

    /**
     * Writes a rectangle with line colour, fill colour and fill flag, then the thickness when
     * positive, then the two corners. Without both corners it stops after the style records.
     */
    private void writeRectangle(final MRectangle obj, final Coordinate coord1, final Coordinate coord2) {
        writer.outputFeatureFlagData(2);
        // The line colour falls back to the object colour; with neither set, no colour record is
        // written.
        if (obj.getLineColor() != null || obj.getColor() != null) {
            writer.outputFlagAndColorData(88, obj.getLineColor() == null ? obj.getColor() : obj.getLineColor());
        }
        if (obj.getBackground() != null) {
            writer.outputFlagAndColorData(89, obj.getBackground());
        }

        // The fill flag is 1 exactly when a background colour exists.
        int color = 0;
        if (obj.getBackground() != null) {
            color = 1;
        }
        writer.outputFlagAndShortAndByteData(9, writer.convertIntToByte(color));

        // The thickness uses the same factor as brackets and is truncated; values of 0 or less are
        // not written.
        final int t = (int) (obj.getThickness() / 0.009142857142857144);
        final int thickness = t != 17 ? t > 255 ? 255 : t : t;
        if (thickness > 0) {
            writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(thickness));
        }

        if (coord1 == null || coord2 == null) {
            return;
        }
        Object x1 = writer.convertDoubleToShort(coord1.getX());
        Object y1 = writer.convertDoubleToShort(coord1.getY());
        Object x2 = writer.convertDoubleToShort(coord2.getX());
        Object y2 = writer.convertDoubleToShort(coord2.getY());

        Object[] objArray = new Object[] { x1, y1, x2, y2 };

        writer.outputPropertyArrayData(13, objArray); // 13, 2*4
    }

    /**
     * Same style records as writeRectangle, under feature 3. Afterwards the corner radius is read
     * from the arcWidth and arcHeight attributes and scaled by 288.
     */
    private void writeRoundedRectangle(final MObject obj1, final MRectangle obj, final Coordinate coord1,
                                       final Coordinate coord2) {
        int t;
        int thickness;
        int color;
        Object x1;
        Object y1;
        Object x2;
        Object y2;
        Object[] objArray;
        final MRoundedRectangle roundRect = (MRoundedRectangle) obj1;
        writer.outputFeatureFlagData(3);
        writer.outputFlagAndColorData(88,
                obj.getLineColor() == null ? obj.getColor() : obj.getLineColor());
        if (obj.getBackground() != null) {
            writer.outputFlagAndColorData(89, obj.getBackground());
        }

        color = 0;
        if (obj.getBackground() != null) {
            color = 1;
        }
        writer.outputFlagAndShortAndByteData(9, writer.convertIntToByte(color));

        // The division is turned into an int by the writer here, where writeRectangle and
        // writeEllipse use a plain cast.
        t = writer.convertDoubleToInt(obj.getThickness() / 0.009142857142857144);
        thickness = t != 17 ? t > 255 ? 255 : t : t;
        if (thickness > 0) {
            writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(thickness));
        }

        if (coord1 != null && coord2 != null) {
            x1 = writer.convertDoubleToShort(coord1.getX());
            y1 = writer.convertDoubleToShort(coord1.getY());
            x2 = writer.convertDoubleToShort(coord2.getX());
            y2 = writer.convertDoubleToShort(coord2.getY());

            objArray = new Object[] { x1, y1, x2, y2 };

            writer.outputPropertyArrayData(13, objArray); // 13, 2*4
        }

        // The attributes are parsed as doubles and scaled. Example: an arcWidth of 0.5 gives 144.
        final Coordinate rectRadius = new Coordinate(new Double(roundRect.getAttribute("arcWidth")).doubleValue()
                * 288.0, new Double(roundRect.getAttribute("arcHeight")).doubleValue() * 288.0);
        writer.outputCoordinateData(15, rectRadius);
    }

    /**
     * Same records as writeRectangle, under feature 6, with the two corners describing the box
     * around the ellipse.
     */
    private void writeEllipse(final MRectangle obj, final Coordinate coord1, final Coordinate coord2) {
        writer.outputFeatureFlagData(6);
        writer.outputFlagAndColorData(88,
                obj.getLineColor() == null ? obj.getColor() : obj.getLineColor());
        if (obj.getBackground() != null) {
            writer.outputFlagAndColorData(89, obj.getBackground());
        }

        int color = 0;
        if (obj.getBackground() != null) {
            color = 1;
        }
        writer.outputFlagAndShortAndByteData(9, writer.convertIntToByte(color));

        final int t = (int) (obj.getThickness() / 0.009142857142857144);
        final int thickness = t != 17 ? t > 255 ? 255 : t : t;
        if (thickness > 0) {
            writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(thickness));
        }
        if (coord1 == null || coord2 == null) {
            return;
        }
        Object x1 = writer.convertDoubleToShort(coord1.getX());
        Object y1 = writer.convertDoubleToShort(coord1.getY());
        Object x2 = writer.convertDoubleToShort(coord2.getX());
        Object y2 = writer.convertDoubleToShort(coord2.getY());

        Object[] objArray = new Object[] { x1, y1, x2, y2 };

        writer.outputPropertyArrayData(13, objArray); // 13, 2*4
    }

    /**
     * Writes a standalone bracket as group type 17, with its corner pairs and an empty atom and
     * bond list. Orientation 5 gives two corner pairs and orientation 4 one; any other orientation
     * gives none.
     */
    private void writeBracketObject(final MObject obj1) {
        MBracket obj = (MBracket) obj1;

        writer.outputFeatureFlagData(34);
        writer.outputShortAndFlagData(249, writer.convertIntToShort(10));
        final int bracketType = obj.getType() == 1 ? 0 : 1;
        writer.outputFlagAndShortAndByteData(247, writer.convertIntToByte(bracketType));
        // Fixed group type 17 for brackets that do not belong to an sgroup.
        writer.outputFlagAndShortAndByteData(54, writer.convertIntToByte(17));

        ArrayList<Coordinate> topLeftPoints = new ArrayList<Coordinate>();
        ArrayList<Coordinate> bottomRightPoints = new ArrayList<Coordinate>();

        Coordinate tmpCoord = new Coordinate();

        if (obj.getBracketOrientation() == 5) {
            topLeftPoints.add(0, tmpCoord.getSkcPoint3d(obj.getPoints()[3].getLocation().x, obj.getPoints()[3]
                    .getLocation().y, 0));
            topLeftPoints.add(1, tmpCoord.getSkcPoint3d(obj.getPoints()[1].getLocation().x, obj.getPoints()[1]
                    .getLocation().y, 0));

            bottomRightPoints.add(0, tmpCoord.getSkcPoint3d(obj.getPoints()[0].getLocation().x, obj.getPoints()[0]
                    .getLocation().y, 0));
            bottomRightPoints.add(1, tmpCoord.getSkcPoint3d(obj.getPoints()[2].getLocation().x, obj.getPoints()[2]
                    .getLocation().y, 0));
        } else if (obj.getBracketOrientation() == 4) {
            // For orientation 4, point 0 is the top-left and point 3 the bottom-right.
            topLeftPoints.add(tmpCoord.getSkcPoint3d(obj.getPoints()[0].getLocation().x, obj.getPoints()[0]
                    .getLocation().y, 0));

            bottomRightPoints.add(tmpCoord.getSkcPoint3d(obj.getPoints()[3].getLocation().x, obj.getPoints()[3]
                    .getLocation().y, 0));
        }

        List<Object> bracketCoordinates = new ArrayList<Object>();
        bracketCoordinates.add(Byte.valueOf(writer.convertIntToByte(bottomRightPoints.size())));

        for (int i = 0; i < bottomRightPoints.size(); i++) {
            final Coordinate bottomRight = bottomRightPoints.get(i);
            final Coordinate topLeft = topLeftPoints.get(i);
            bracketCoordinates.add(writer.convertDoubleToShort(bottomRight.getX()));
            bracketCoordinates.add(writer.convertDoubleToShort(bottomRight.getY()));
            bracketCoordinates.add(writer.convertDoubleToShort(topLeft.getX()));
            bracketCoordinates.add(writer.convertDoubleToShort(topLeft.getY()));
        }

        writer.outputPropertyArrayData(242, bracketCoordinates.toArray());

        // Two zero bytes record that the bracket holds no atoms and no bonds.
        List<Object> atomsAndBonds = new ArrayList<Object>();

        // no atoms and no bonds
        atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));
        atomsAndBonds.add(Byte.valueOf(writer.convertIntToByte(0)));

        writer.outputPropertyArrayData(164, atomsAndBonds.toArray());
    }

    /**
     * Writes each text box in the molecule's document as feature 9 with its box, RTF content,
     * alignment and scale, then its background and text colours.
     */
    private void writeTextBoxes(final Molecule molecule) {
        MDocument doc = molecule.getDocument();

        if (doc == null) {
            doc = new MDocument(molecule);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            final MObject obj = doc.getObject(i);
            if (obj instanceof MTextBox) {
                MTextBox tb = (MTextBox) obj;
                // The RTF text is built first, so a text box can still be skipped if the result is
                // empty.
                final String rtf = buildRtf(tb);
                int allignment = textBoxAlignmentFlags(tb);

                if (rtf != null && rtf.length() > 0) {
                    writer.outputFeatureFlagData(9);

                    MPoint points[] = tb.getPoints();
                    if (points != null) {
                        // The box is given by points 0 and 2, and is written only when both are
                        // present.
                        if (points[0] != null && points[2] != null) {
                            final short x_1 = writer.convertFloatToShort(Coordinate.getXOfSkc(points[0]
                                    .getLocation().x));
                            final short y_1 = writer.convertFloatToShort(Coordinate.getYOfSkc(points[0]
                                    .getLocation().y));
                            final short x_2 = writer.convertFloatToShort(Coordinate.getXOfSkc(points[2]
                                    .getLocation().x));
                            final short y_2 = writer.convertFloatToShort(Coordinate.getYOfSkc(points[2]
                                    .getLocation().y));

                            final Object[] obj13 = { x_1, y_1, x_2, y_2 };

                            writer.outputPropertyArrayData(13, obj13);
                        }
                    }

                    // The font scale is divided by 10 before it is written as a float.
                    writer.outputTextContentData(rtf, allignment,
                            writer.convertDoubleToFloat(tb.getFontScale() / 10d));
                    if (tb.getBackground() != null) {
                        writer.outputFlagAndColorData(89, tb.getBackground());
                    }
                    if (tb.getColor() != null) {
                        writer.outputFlagAndColorData(88, tb.getColor());
                    }
                }
            }
        }
    }

    /**
     * Starts from ChemUtil.getFactorValue(3) and ORs in one bit: 2 for horizontal alignment 1, 4
     * for alignment 2, and 1 for alignment 0 or any other value.
     */
    private int textBoxAlignmentFlags(final MTextBox tb) {
        int style = 0;
        style = ChemUtil.getFactorValue(3);
        int alignment = 0;

        // Alignment 0 maps to 3, which the next switch treats like any unmatched value.
        switch (tb.getHorizontalAlignment()) {
        case 0:
            alignment = 3;
            break;
        case 1:
            alignment = 2;
            break;
        case 2:
            alignment = 4;
            break;
        }

        switch (alignment) {
        case 2:
            style = style | 2;
            break;
        case 4:
            style = style | 4;
            break;
        default:
            style = style | 1;
        }
        return style;
    }

    /**
     * Builds an RTF document with a font table from appendRtfSections, then the section text,
     * closed by the outer brace.
     */
    private String buildRtf(final MTextBox textbox) {
        StringBuilder rtf;
        final StringBuilder fonttable = new StringBuilder();
        final StringBuilder data = new StringBuilder();

        final Map<String, Integer> fontmap = appendRtfSections(textbox, data);

        // Each font entry uses its number both as the font index and as the charset value. The
        // entries follow HashMap iteration order, not their numbers.
        for (final String font : fontmap.keySet()) {
            fonttable.append(" {\\f").append(fontmap.get(font));
            fonttable.append("\\fcharset").append(fontmap.get(font));
            fonttable.append(" ").append(font).append(";}\n");
        }
        fonttable.append("}");
        // The header is placed before the font table, so the table is only assembled after every
        // section has been read and all fonts are known.
        rtf = new StringBuilder("{\\rtf1\\defformat\\pc \n{\\fonttbl \n");
        rtf.append(fonttable).append(data);
        rtf.append("}");
        return rtf.toString();
    }

    /**
     * Numbers font families as they are first seen, with the default font as 0. Each section
     * becomes a \plain block with font, size and style words, a sub or super marker and the
     * escaped text. The font map is returned for the font table.
     */
    private Map<String, Integer> appendRtfSections(final MTextBox textbox, final StringBuilder data) {
        // process all items.
        int fontcount = 0;

        final MTextDocument tdoc = textbox.getTextDocument();

        final MFont defont = tdoc.getDefaultFont();

        // font table:
        final Map<String, Integer> fontmap = new HashMap<String, Integer>();
        // The default font always gets number 0, even when no section uses it.
        fontmap.put(defont.getFamily(), Integer.valueOf(fontcount++));

        for (int i = 0; i < tdoc.getSectionCount(); i++) {
            final MTextDocument.Section section = textbox.getTextDocument().getSection(i);
            final MTextAttributes textAttribs = section.getAttributes();
            final MFont bf = textAttribs.getBaseFont();

            // A base font family that has not been seen gets the next number.
            if (bf != null && !fontmap.containsKey(bf.getFamily())) {
                fontmap.put(bf.getFamily(), Integer.valueOf(fontcount++));
            }

            // text data:
            data.append("\n\\plain \n");
            if (bf != null) {
                data.append("\\f").append(fontmap.get(bf.getFamily()));
                // The size is cast to int before doubling, so 10.5 is written as \fs20. RTF \fs
                // counts half points.
                data.append("\\fs").append((int) bf.getSizeDouble() * 2 + " ");
                if (bf.isBold()) {
                    data.append("\\b ");
                }
                if (bf.isItalic()) {
                    data.append("\\i ");
                }
            } else if (textAttribs.getSet() == 0) {
                // A section with no base font and set 0 uses the default font's words. With any
                // other set, no font or size word is written.
                data.append("\\f").append(fontmap.get(defont.getFamily()));
                data.append("\\fs").append((int) defont.getSizeDouble() * 2 + " ");
                if (defont.isBold()) {
                    data.append("\\b ");
                }
                if (defont.isItalic()) {
                    data.append("\\i ");
                }
            }
            // A sub level of -1 writes \sub and +1 writes \super; 0 writes neither.
            if (textAttribs.getSubLevel() == -1) {
                data.append("\\sub ");
            }
            if (textAttribs.getSubLevel() == +1) {
                data.append("\\super ");
            }
            // Backslashes are escaped first so the escapes added for braces are not doubled, and
            // newlines become \par. Example: "a{b}" followed by a newline becomes "a\{b\}\par ".
            data.append(section.getString().replace("\\", "\\\\").replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}")
                    .replaceAll("\\n", "\\\\par "));
        }
        return fontmap;
    }

    /**
     * Writes a data sgroup. Stereo-group sgroups made in prepareSgroups are written as an "abs",
     * "or" or "&" label with a field name from the group number and a single atom reference.
     * Others write their query operator, data and tag as text, with atom, inner-bond and parent
     * references.
     */
    private void writeDataSgroup(final Sgroup sgroup, final Segment seg) {
        final DataSgroup dsgroup = (DataSgroup) sgroup;
        final float layer = 0.5f;
        // The default position is the sgroup's own point, moved by 0.5 in both skc axes.
        short coordX = writer.convertFloatToShort(Coordinate.getXOfSkc(dsgroup.getX()) + layer);
        short coordY = writer.convertFloatToShort(Coordinate.getYOfSkc(dsgroup.getY()) + layer);

        final String fieldName = dsgroup.getFieldName();
        final List propertyArray251 = new ArrayList();

        writer.outputFeatureFlagData(35);

        // Membership means the sgroup was created for a stereo group, and its label is placed near
        // that atom instead.
        if (stereoGroupSgroups.contains(dsgroup)) {
            final MolAtom molAtom = stereoGroupAtoms.get(dsgroup);

            // The label sits 100.5 left of the atom and 1.5 off in y.
            coordX = writer.convertFloatToShort(Coordinate.getXOfSkc(molAtom.getX()) - 100.5f);
            coordY = writer.convertFloatToShort(Coordinate.getYOfSkc(molAtom.getY()) + 1.5f);

            final int stereoAsInt = molAtom.getStereoGroupNumber();

            // Type 1 writes "abs", type 2 "or" plus the group number, and type 3 "&" plus the
            // number. Other types write no text.
            switch (molAtom.getStereoGroupType()) {
            case 1:
                writer.outputTextContentData("abs", 0x01, 1f);
                break;
            case 2:
                writer.outputTextContentData("or" + stereoAsInt, 0x01, 1f);
                break;
            case 3:
                writer.outputTextContentData("&" + stereoAsInt, 0x01, 1f);
                break;
            }

            switch (molAtom.getStereoGroupType()) {
            case 1:
                writer.outputSymbolData(252, "MDL_STEABS");
                break;
            case 2:
                final String typeOr = "MDL_STEREL" + stereoAsInt;
                writer.outputSymbolData(252, typeOr);
                break;
            case 3:
                final String typeAnd = "MDL_STERAC" + stereoAsInt;
                writer.outputSymbolData(252, typeAnd);
                break;
            }

            // The only reference is the atom's index, so the count written under 250 is 1.
            propertyArray251.add(writer.convertIntToShort(seg.getObjects().indexOf(molAtom)));
            writer.outputShortAndFlagData(250, writer.convertIntToShort(propertyArray251.size()));
            writer.outputShortArrayData(251, propertyArray251);
            writer.outputFlagAndShortAndByteData(253, writer.convertIntToByte(0));
            writer.outputSymbolData(254, "");
            writer.outputFlagAndShortAndByteData(255, writer.convertIntToByte(1));

        } else {
            // The operator is put in front of the data with a space, and a tag other than a space
            // adds "tag=" in front. Example: tag 'x', operator ">" and data "5" give "x=> 5".
            String data = dsgroup.getData();
            final String quaryOp = dsgroup.getQueryOp();
            String valueComplete;
            if (quaryOp != null) {
                valueComplete = quaryOp + " " + data;
            } else {
                valueComplete = data;
            }
            final char tag = dsgroup.getTag();
            if (tag != ' ') {
                valueComplete = String.valueOf(tag) + "=" + valueComplete;
            }

            // Arrays.asList never returns null, so this block always runs.
            final List<MolAtom> atoms = Arrays.asList(dsgroup.getAtomArray());
            if (atoms != null) {
                final List<MolBond> bonds = new ArrayList<MolBond>();
                for (final MolAtom molAtom : atoms) {
                    propertyArray251.add(writer.convertIntToShort(seg.getObjects().indexOf(molAtom)));

                    // Collects every bond touching the sgroup's atoms once. Only bonds with both
                    // ends inside the sgroup are referenced below.
                    for (int i = 0; i < molAtom.getBondCount(); i++) {
                        final MolBond bnd = molAtom.getBond(i);
                        if (!bonds.contains(bnd)) {
                            bonds.add(bnd);
                        }
                    }
                }
                // Bond references follow all atom references, in the order the bonds were first
                // met.
                for (final MolBond bond : bonds) {
                    final MolAtom a1 = bond.getAtom1();
                    final MolAtom a2 = bond.getAtom2();
                    // if both atoms of the bond are in dsgroup export it
                    if (atoms.contains(a1) && atoms.contains(a2)) {
                        propertyArray251.add(writer.convertIntToShort(seg.getObjects().indexOf(bond)));
                    }
                }
            }
            writer.outputTextContentData(valueComplete, 0x01, 1f);

            // The parent sgroup's index comes last. A parent not found in the object list is
            // written as 0 instead of -1.
            if(dsgroup.getParentSgroup() != null){
                Short parentIndex = writer.convertIntToShort(seg.getObjects().indexOf(dsgroup.getParentSgroup()));

                if(parentIndex < 0){
                    parentIndex = 0;
                }

                propertyArray251.add(parentIndex);
            }

            // The count under 250 equals the number of references written under 251.
            writer.outputShortAndFlagData(250, writer.convertIntToShort(propertyArray251.size()));
            writer.outputShortArrayData(251, propertyArray251);
            writer.outputSymbolData(252, fieldName);

            // output display info
            writer.outputFlagAndShortAndByteData(253, writer.convertIntToByte(4));
            writer.outputSymbolData(254, ""); // field units
            writer.outputFlagAndShortAndByteData(255, writer.convertIntToByte(1));
        }

        // The box is a single point, written twice.
        final Object[] objArray = new Object[] { coordX, coordY, coordX, coordY };
        writer.outputPropertyArrayData(13, objArray);
    }

    /**
     * Writes the polylines of the document. Rectangle kinds go to writeRectangleObject and
     * electron-flow arrows to writeArc. Straight polylines become one line feature per
     * neighbouring point pair, and curved ones are written as arcs.
     */
    private void writeGraphicObjects(final Molecule workMoleculer) {
        MDocument doc = workMoleculer.getDocument();
        if (doc == null) {
            doc = new MDocument(workMoleculer);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            // The loop bound comes from doc, but the objects are read from the molecule's own
            // document.
            final MObject obj = workMoleculer.getDocument().getObject(i);
            if (obj instanceof MPolyline) {
                final MPolyline obj15 = (MPolyline) obj;
                final Color col = obj15.getLineColor() == null ? obj15.getColor() : obj15.getLineColor();
                // The thickness is clamped to 255, except that exactly 17 is kept.
                int t = writer.convertDoubleToInt(obj15.getThickness() / 0.009142857142857144);
                if (t != 17) {
                    t = t > 255 ? 255 : t;
                }

                final MObject obj2 = obj;

                final MPoint ppp[] = obj15.getPoints();
                // Arc -Ellipse
                if (obj2 instanceof MRectangle) {

                    // The thickness and colour computed above are not used on this path; the
                    // rectangle writers work them out again.
                    writeRectangleObject(obj2);
                }
                else if(obj2 instanceof MEFlow){
                    // Electron-flow arrows are always written as arcs, whatever their arc angle.
                    writeArc((MEFlow) obj2);
                }
                else {
                    // An arc angle of 0 means a straight polyline.
                    if (obj15.getArcAngle() == 0D) {
                        // Each pass writes the segment from point j to point j + 1, and the break
                        // after j = length - 2 stops at the last pair. Example: three points give
                        // segments 0-1 and 1-2.
                        for (int j = 0; j < ppp.length; j++) {
                            Coordinate p1 = new Coordinate().getSkcPoint3d(ppp[j].getLocation().x,
                                    ppp[j].getLocation().y, ppp[j].getLocation().z);

                            Coordinate p2 = new Coordinate().getSkcPoint3d(ppp[j + 1].getLocation().x,
                                    ppp[j + 1].getLocation().y, ppp[j + 1].getLocation().z);

                            writer.outputFeatureFlagData(4);
                            writer.outputFlagAndColorData(88, col);
                            writer.outputFlagAndShortAndByteData(5, writer.convertIntToByte(t));

                            writeArrowHeads(obj15);

                            writer.outputPropertyArrayData(48,
                                    new Object[] { writer.convertIntToShort(-1), writer.convertIntToShort(-1) });

                            Object[] points = { writer.convertDoubleToShort(p1.getX()),
                                    writer.convertDoubleToShort(p1.getY()), writer.convertDoubleToShort(p2.getX()),
                                    writer.convertDoubleToShort(p2.getY()) };

                            writer.outputPropertyArrayData(13, points);
                            // Ends the loop once the last pair is written, since ppp[j + 1] would
                            // go past the end on the next pass.
                            if (j == ppp.length - 2) {
                                break;
                            }
                        }
                    } else {
                        // A polyline with a nonzero arc angle is written as an arc.
                        writeArc(obj15);
                    }
                }
            }
        }
    }

    /**
     * Converts corners 0 and 2 and dispatches by object kind: brackets use their own points, text
     * boxes are left to writeTextBoxes, ellipses and rounded rectangles have their own writers,
     * and everything else is a rectangle.
     */
    private void writeRectangleObject(final MObject obj1) {
        MRectangle obj = (MRectangle) obj1;
        MPoint pp[] = obj.getPoints();
        // The corners are converted before dispatch, even for brackets and text boxes, which do
        // not use them.
        Coordinate ppi = new Coordinate().getSkcPoint3d(pp[0].getLocation().x, pp[0].getLocation().y, pp[0]
                .getLocation().z);
        Coordinate ppi2 = new Coordinate().getSkcPoint3d(pp[2].getLocation().x, pp[2].getLocation().y, pp[2]
                .getLocation().z);

        if (obj instanceof MBracket) {
            writeBracketObject(obj);
        } else if (obj instanceof MTextBox) {
            // text boxes are written separately
        } else if (obj instanceof MEllipse) {
            // The ellipse test comes before the rounded-rectangle test and the plain-rectangle
            // fallback, so the order of these checks decides which writer is used.
            writeEllipse(obj, ppi, ppi2);
        } else if (obj instanceof MRoundedRectangle) {
            writeRoundedRectangle(obj1, obj, ppi, ppi2);
        } else {
            writeRectangle(obj, ppi, ppi2);
        }
    }

    // polylines
    private void writeArrowHeads(final MPolyline obj) {
        // Arrow length and width are multiplied by 10 here and again when written, 100 times in
        // total. Example: a length of 0.3 is written as 30.
        double size = obj.getArrowLength(1) * 10D;
        double width = obj.getArrowWidth(1) * 10D;

        double size2 = obj.getArrowLength(0) * 10D;
        double width2 = obj.getArrowWidth(0) * 10D;

        int arrow = 0;
        // The head at index 1 is written first when it has a size. Flag 0 writes 1 and 1, flags 2
        // or 4 write 1 and 11, flag 1 writes 2 and 1, and any other flag writes 2 and 11.
        if (size != 0D || width != 0D) {
            if (obj.getArrowFlags(1) == 0) {
                arrow = arrow + 1;
                writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(1));
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(1));
            } else if (obj.getArrowFlags(1) == 2
                    || obj.getArrowFlags(1) == 4) {
                arrow = arrow + 1;
                writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(1));
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(11));
            } else if (obj.getArrowFlags(1) == 1) {

                arrow = arrow + 1;
                writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(2));
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(1));
            } else {
                arrow = arrow + 1;
                writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(2));
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(11));
            }
            // Length comes before width in property 229, followed by two zero bytes.
            Object[] objects7 = { writer.convertDoubleToShort(size * 10D),
                    writer.convertDoubleToShort(width * 10D), writer.convertIntToByte(0),
                    writer.convertIntToByte(0) };
            writer.outputPropertyArrayData(229, objects7);
        }

        // The head at index 0 uses the counter to see whether it is the only head. When alone it
        // writes its own code (2 for flags 1, 3 and 5, or 1 for flag 0 and others). When both
        // heads exist it writes 3.
        if (size2 != 0D || width2 != 0D) {
            if (obj.getArrowFlags(0) == 1) {
                arrow = arrow + 1;
                // Example: a polyline with both heads writes 56 with 3 here, after the first head
                // wrote its own code.
                if (arrow == 1) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(2));
                } else if (arrow == 2) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(3));
                }
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(1));
            } else if (obj.getArrowFlags(0) == 3
                    || obj.getArrowFlags(0) == 5) {
                arrow = arrow + 1;
                if (arrow == 1) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(2));
                } else if (arrow == 2) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(3));
                }
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(11));
            } else if (obj.getArrowFlags(0) == 0) {
                arrow = arrow + 1;
                if (arrow == 1) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(1));
                } else if (arrow == 2) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(3));
                }
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(1));
            } else {
                arrow = arrow + 1;
                if (arrow == 1) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(1));
                } else if (arrow == 2) {
                    writer.outputFlagAndShortAndByteData(56, writer.convertIntToByte(3));
                }
                writer.outputFlagAndShortAndByteData(57, writer.convertIntToByte(11));
            }

            Object[] objects7 = { writer.convertDoubleToShort(size2 * 10D),
                    writer.convertDoubleToShort(width2 * 10D), writer.convertIntToByte(0),
                    writer.convertIntToByte(0) };
            writer.outputPropertyArrayData(229, objects7);
        }

    }

    // Flag byte: 0 if there is a bond, 1 otherwise
    private byte bondFlagByte(final MolBond bond) {
        // Each crossing entry ends in 0 when it has a bond and 1 when it has none.
        if (bond != null) {
            return writer.convertIntToByte(0);
        } else {
            return writer.convertIntToByte(1);
        }

    }

    // Index of atom in object list
    private short indexOfAtom(final List<Object> objects, final MolAtom atom) {
        // An atom not in the list gives -1.
        return writer.convertIntToShort(objects.indexOf(atom));
    }

    // Index of bond in object list
    private short indexOfBond(final List<Object> objects, final MolBond bond) {
        // A missing bond is written as -1, the same value indexOf gives for a bond not in the
        // list.
        if (bond == null) {
            return writer.convertIntToShort(-1);
        } else {
            return writer.convertIntToShort(objects.indexOf(bond));
        }
    }

    // Bracket end points as two coordinate lists
    private List<ArrayList<Coordinate>> bracketCoordinates(final Sgroup s) {
        // Returns two lists: index 0 holds the top-left points and index 1 the bottom-right
        // points. Orientation 5 brackets add two pairs and orientation 4 brackets add one; other
        // orientations add none.
        final List<ArrayList<Coordinate>> bracketPoints = new ArrayList<ArrayList<Coordinate>>();
        final ArrayList<Coordinate> topLeftPoints = new ArrayList<Coordinate>();
        final ArrayList<Coordinate> bottomRightPoints = new ArrayList<Coordinate>();
        final ArrayList brackets = s.getBrackets();
        if (brackets != null) {
            for (final MBracket bracket : (ArrayList<MBracket>) brackets) {

                Coordinate tmpCoord = new Coordinate();

                // Orientation 5 inserts its points at positions 0 and 1, so a later bracket's
                // points come before an earlier one's. Example: brackets A then B give [B3, B1,
                // A3, A1] as top-left points.
                if (bracket.getBracketOrientation() == 5) {

                    topLeftPoints.add(0, tmpCoord.getSkcPoint3d(bracket.getPoints()[3].getLocation().x, bracket
                            .getPoints()[3].getLocation().y, 0));
                    topLeftPoints.add(1, tmpCoord.getSkcPoint3d(bracket.getPoints()[1].getLocation().x, bracket
                            .getPoints()[1].getLocation().y, 0));

                    bottomRightPoints.add(0, tmpCoord.getSkcPoint3d(bracket.getPoints()[0].getLocation().x,
                            bracket.getPoints()[0].getLocation().y, 0));
                    bottomRightPoints.add(1, tmpCoord.getSkcPoint3d(bracket.getPoints()[2].getLocation().x,
                            bracket.getPoints()[2].getLocation().y, 0));
                } else if (bracket.getBracketOrientation() == 4) {
                    // Orientation 4 appends point 0 as top-left and point 3 as bottom-right.
                    topLeftPoints.add(tmpCoord.getSkcPoint3d(bracket.getPoints()[0].getLocation().x, bracket
                            .getPoints()[0].getLocation().y, 0));
                    bottomRightPoints.add(tmpCoord.getSkcPoint3d(bracket.getPoints()[3].getLocation().x, bracket
                            .getPoints()[3].getLocation().y, 0));
                }
            }
        }
        // Index 0 is top-left and index 1 is bottom-right, which is how the callers read the
        // result.
        bracketPoints.add(topLeftPoints);
        bracketPoints.add(bottomRightPoints);

        return bracketPoints;
    }

    /**
     * Data sgroups created by prepareSgroups for stereo-group atoms. writeDataSgroup uses
     * membership here to choose the stereo label path.
     */
    private List<DataSgroup> stereoGroupSgroups = new ArrayList<DataSgroup>();
    /**
     * Links each stereo data sgroup to the atom whose stereo group it labels.
     */
    private Map<DataSgroup, MolAtom> stereoGroupAtoms = new HashMap<DataSgroup, MolAtom>();

    /**
     * Gets the working molecule ready for export. It records atom locations, wraps each
     * stereo-group atom in a new data sgroup, and replaces type-9 bonds with new bonds between the
     * same atoms. It then records each superatom's expanded state, subscript and position, expands
     * all sgroups, and contracts multiple sgroups to multiplier 1 after saving their multipliers.
     */
    private void prepareSgroups(final Molecule mol) {
        final Sgroup[] sgroups = mol.getSgroupArray();
        final MolAtom[] atoms = mol.getAtomArray();

        for (final MolAtom atom : atoms) {
            // Locations are stored before expandSgroups can move atoms.
            originalLocations.put(atom, atom.getLocation());

            // Stereo group types 1, 2 and 3 each get their own data sgroup with that atom as its
            // only member.
            switch(atom.getStereoGroupType()){
            case 1:
            case 2:
            case 3:
                final DataSgroup dsgroup = new DataSgroup(mol);
                stereoGroupSgroups.add(dsgroup);
                stereoGroupAtoms.put(dsgroup, atom);

                dsgroup.setUnitDisplayed(true);
                mol.setSgroupParent(atom, dsgroup, true);
            }
        }

        final MolBond[] bonds = mol.getBondArray();
        if (bonds != null && bonds.length > 0) {
            for (int i = 0; i < bonds.length; i++) {
                final MolBond bond = bonds[i];
                // The replacement bond is built from the same two atoms and takes the place of the
                // type-9 bond in the molecule.
                if (bond.getType() == 9) {
                    final MolAtom atom1 = bond.getAtom1();
                    final MolAtom atom2 = bond.getAtom2();
                    final MolBond newBond = new MolBond(atom1, atom2);
                    mol.replaceBond(bond, newBond);
                }
            }
        }

        if (sgroups != null && sgroups.length > 0) {
            for (final Sgroup sgroup : sgroups) {
                // The sgroup array was read before the stereo data sgroups were added, so only
                // sgroups that existed before are looked at here.
                if (sgroup instanceof SuperatomSgroup) {
                    // Recorded before expandSgroups changes the state, so writeSuperatomSgroup
                    // sees the original contracted or expanded state.
                    sgroupExpanded.put(sgroup, SgroupUtil.isSgroupExpanded(sgroup));
                    this.knownPseudoAtoms.add(sgroup.getSubscript());

                    final DPoint3 point3d = ((SuperatomSgroup) sgroup).getSuperAtom().getLocation();
                    originalLocations.put(sgroup, point3d);
                }
            }

            // Created only in this branch, so a molecule with no sgroups has no multiplier map.
            multiplierMap = new HashMap<MultipleSgroup, Integer>();
            // The array is read again after expansion, so multiple sgroups present afterwards are
            // the ones handled.
            mol.expandSgroups();
            final Sgroup[] allSgroups = mol.getSgroupArray();
            for (final Sgroup sg : allSgroups) {
                if (sg instanceof MultipleSgroup) {
                    final MultipleSgroup mulsg = (MultipleSgroup) sg;
                    multiplierMap.put(mulsg, mulsg.getMultiplier());
                    // The multiplier is set to 1 before contracting, and writeMultipleSgroup
                    // writes the value saved in multiplierMap.
                    mulsg.setMultiplier(1);
                    mulsg.contract(8);
                }
            }

        }

    }

    // Utility methods----------------------------------------------
    private Coordinate centroid(final Molecule mol) {
        // Averages the atom coordinates in float and converts the mean point to skc coordinates. A
        // molecule with no atoms gives 0/0, which is NaN in float arithmetic.
        float x1 = 0, y1 = 0, z1 = 0;

        final MolAtom[] molAtoms = mol.getAtomArray();

        for (final MolAtom atom : molAtoms) {
            x1 += atom.getX();
            y1 += atom.getY();
            z1 += atom.getZ();
        }
        final int atomNumber = mol.getAtomCount();
        return new Coordinate().getSkcPoint3d(x1 / atomNumber, y1 / atomNumber, z1 / atomNumber);
    }

    /**
     * Casts to float; the multiplication by 1 changes nothing.
     */
    private float toSkcFloat(double q) {
        return (float) q * 1f;
    }

    /**
     * Returns the negated value as a float.
     */
    private float toSkcFloatNegated(double q) {
        return (float) (-1D * q * 1D);
    }

    /**
     * Writes a link node as group type 1 with its maximum repetitions. It scans every bond of the
     * molecule for those touching the node, and lists the node twice so that it can pair with up
     * to two bonds.
     */
    private void writeLinkNode(final Molecule workMoleculeInternal, final MolAtom linkNode,
                               final Segment segment) {
        writer.outputFeatureFlagData(34);
        writer.outputFlagAndShortAndByteData(54, writer.convertIntToByte(1));
        final short repetition = writer.convertIntToShort(linkNode.getMaxRepetitions());
        writer.outputShortAndFlagData(244, repetition);

        // The node appears twice so that each of its first two bonds is written with the node as
        // its atom.
        final List<MolAtom> atoms = new ArrayList<MolAtom>();
        atoms.add(linkNode);
        atoms.add(linkNode);

        final List<MolBond> bonds = new ArrayList<MolBond>();
        final MolBond[] allBonds = workMoleculeInternal.getBondArray();
        // Every bond of the molecule is scanned; bonds past the second are counted in the bond
        // byte but get no entry of their own.
        for(int i = 0, n = allBonds.length; i < n; i++){
            if(allBonds[i].getAtom1().equals(linkNode) || allBonds[i].getAtom2().equals(linkNode)){
                bonds.add(allBonds[i]);
            }
        }

        writeLinkNodeBonds(segment, atoms, bonds);
    }

    /**
     * Writes the atom count and bond count, then one entry per atom: the index of the bond at the
     * same position (-1 if none), the atom's index, two zero bytes and the bond flag.
     */
    private void writeLinkNodeBonds(final Segment segment,
                                    final List<MolAtom> atoms,
                                    final List<MolBond> bonds) {

        final List<Object> crossingData = new ArrayList<Object>();

        crossingData.add(writer.convertIntToByte(atoms.size()));
        crossingData.add(writer.convertIntToByte(bonds.size()));

        // Example: a node with two bonds writes 2 and 2, then (index(b1), index(node), 0, 0, 0)
        // and (index(b2), index(node), 0, 0, 0).
        for (int j = 0, n = atoms.size(); j < n; j++) {
            final MolAtom atom = atoms.get(j);
            final MolBond bond = j >= bonds.size() ? null : bonds.get(j);

            final List<Object> objects = segment.getObjects();
            final short index1 = indexOfBond(objects, bond);
            crossingData.add(index1);
            final short index2 = indexOfAtom(objects, atom);
            crossingData.add(index2);
            crossingData.add(writer.convertIntToByte(0));
            crossingData.add(writer.convertIntToByte(0));
            crossingData.add(bondFlagByte(bond));
        }

        writer.outputPropertyArrayData(164, crossingData.toArray());
    }

    // Absolute stereo flag placed above the fragment
    private void writeAbsStereoFlag(final MoleculeGraph graph) {
        // Starts from the fragment's centre and moves it up by half the fragment height plus 1, so
        // the flag sits just above the fragment.
        final DPoint3 point = graph.calcCenter();
        point.y += graph.calcHeight() / 2.0 + 1.0;
        final Coordinate coordinate = new Coordinate(Coordinate.getXOfSkc(point.x), Coordinate.getYOfSkc(point.y));
        writer.outputFeatureFlagData(19);
        // The records after the special flag are written as raw shorts: the fixed value 10, then
        // the same point twice.
        writer.outputSpecialFlag(13);
        writer.outputShortData((short) 10);
        writer.outputShortData((short) (int) coordinate.getX());
        writer.outputShortData((short) (int) coordinate.getY());
        writer.outputShortData((short) (int) coordinate.getX());
        writer.outputShortData((short) (int) coordinate.getY());
    }
}
