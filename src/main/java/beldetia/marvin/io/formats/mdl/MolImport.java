/*
 * Reads connection-table records (plain and packed V2000 molfiles, SDfiles, RDfiles, with V3000,
 * reaction and R-group parsing handed to MolImportX) into a Molecule and then normalizes the
 * result. readMol drives each record: it inspects the first line, routes to a block reader, and
 * those readers share one line cursor, currentLine plus column, which readNextLine advances and
 * the fixed-width readers readIntField, readTextField and readCoordinateField consume. Property
 * lines fill per-record S-group state (sgroupArray, the crossing-bond maps, the leaving-group and
 * residue lists), which readPropertyBlock resolves once its loop ends. Afterwards readMol rescales
 * coordinates, contracts and re-expands expandable S-groups, turns program-specific data S-groups
 * into settings, and sets metal implicit hydrogens and valences. The stream must be set by
 * initMolImport or setStream before readMol, and setOptions must run before readMol for its
 * options to take effect.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.common.util.IntVector;
import beldetia.common.util.text.SimpleTeX;
import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.smiles.SmartsAtomQuerifier;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.BondType;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.MoleculeUtil;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.atomutil.AtomSymbol;
import beldetia.struc.util.atomutil.LeavingAtomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields below hold the parse state of the record being read, so one instance parses one
 * record at a time and carries some of that state, such as the dictionary cache and the computed
 * bond length scale, into the next readMol call.
 */
public class MolImport extends MolImportModule implements StereoConstants {

    /**
     * readSuperatomAttachments treats an M  SAP line no longer than this as the short form with a
     * single attachment atom; a line cut after its leaving-atom field, 21 characters, takes that
     * branch.
     */
    private static final int OLD_SAP_INFORMATION_LENGTH = 23;
    /**
     * Maps the three-letter codes of M  SST lines to integer subtypes (ALT 1, RAN 2, BLO 3);
     * readSubtype returns null for any other code, which readSgroupSubtypeList turns into a
     * MolFormatException.
     */
    private static final Map<String, Integer> SGROUP_SUBTYPES;
    private static final int XYZSCALE_SET = 1;
    private static final int XYZSCALE_AVERAGE = 2;

    /**
     * Translates the 7-bit atomic number field of packed atom lines: the static block fills it
     * with the identity, then sends entries 110 to 118 to numbers above 127.
     */
    private static final int[] OLD_ATNO_MAP;

    /**
     * Format bits are ORed together while reading: FMT_COMPRESSED whenever a packed atom or bond
     * line is met, FMT_SDF from the input format hint or a $$$$ terminator, FMT_V3 when a V3000
     * connection table follows; their sum, 0 to 7, indexes FORMATS.
     */
    final static int FMT_COMPRESSED = 1;
    final static int FMT_SDF = 2; // used for determining mol (false) or SD (true) formats
    final static int FMT_V3 = 1 << 2;


    /**
     * DEFAULT rescales 2D records so their average bond length becomes 1.54, BY_GIVEN_SCALE comes
     * from a numeric b option, TO_CXN_LENGTH from "bA"; with any other value
     * computeBondLengthScale leaves bondLengthScale untouched.
     */
    private static enum BondLengthRescale {
        DEFAULT,
        BY_GIVEN_SCALE,
        TO_CXN_LENGTH,
        NO_RESCALING;
    }

    /**
     * One name per combination of the three format bits, filled in the static block below; for
     * example index 3 becomes "cssdf", index 4 "mol:V3" and index 7 "cssdf:V3".
     */
    final static String[] FORMATS = new String[8];

    static {
        SGROUP_SUBTYPES = new HashMap<String, Integer>();
        SGROUP_SUBTYPES.put("ALT",
                            new Integer(1));
        SGROUP_SUBTYPES.put("RAN",
                            new Integer(2));
        SGROUP_SUBTYPES.put("BLO",
                            new Integer(3));

        // Bit 0 adds the "cs" prefix, bit 1 picks "sdf" over "mol", and bit 2 appends ":V3".
        for (int i = 0; i < FORMATS.length; i++) {
            StringBuffer buffer = new StringBuffer((i & FMT_COMPRESSED) != 0 ? "cs" : "");

            buffer.append((i & FMT_SDF) != 0 ? "sdf" : "mol");

            if ((i & FMT_V3) != 0) {
                buffer.append(":V3");
            }
            FORMATS[i] = buffer.toString();
        }
        // Every entry starts as its own index so the packed atomic number passes through unchanged
        // unless it is one of the nine remapped entries.
        OLD_ATNO_MAP = new int[128];
        for (int i = 0; i < OLD_ATNO_MAP.length; i++) {
            OLD_ATNO_MAP[i] = i;
        }
        OLD_ATNO_MAP[110] = 128;
        OLD_ATNO_MAP[111] = 130;
        OLD_ATNO_MAP[112] = 131;
        OLD_ATNO_MAP[113] = 132;
        OLD_ATNO_MAP[114] = 133;
        OLD_ATNO_MAP[115] = 134;
        OLD_ATNO_MAP[116] = 135;
        OLD_ATNO_MAP[117] = 136;
        OLD_ATNO_MAP[118] = 137;
    }

    /**
     * Parsed by parseBondLengthOption this gives 1.54 / 1.54 = 1.0 with BY_GIVEN_SCALE, so
     * computeBondLengthScale leaves the scale at 1.0 and scaleMolecule does nothing.
     */
    final static String NOSCALEOPT = "b1.54";

    /**
     * The line the field readers parse; readNextLine replaces it, and readDataSgroupDetails swaps
     * a data string in temporarily and restores the line afterwards.
     */
    String currentLine;

    /**
     * Zero-based read position in currentLine; readNextLine resets it to 0, the field readers
     * advance it by their width, and many callers set it directly to a fixed column of the format.
     */
    int column;

    String programLine;

    /**
     * Chosen per atom or bond line from the line length; while true, readIntField decodes
     * characters as 6-bit digits and readCoordinateField reads 4-character packed numbers instead
     * of 10-character decimals.
     */
    private boolean base64Encoding;

    /**
     * Multiplied into every coordinate by scaleMolecule; while parsing, 1.54 divided by it gives
     * the distance for R-group attachment ligands and the bracket offset, so those come out at
     * 1.54 and 0.385 once the scale is applied.
     */
    private double bondLengthScale = 1.0;

    private BondLengthRescale bondLengthRescale = BondLengthRescale.DEFAULT;


    /**
     * Source of lines; the parsers rely on putBackLine to return the last line read so the next
     * reader starts on it.
     */
    MolInputStream input;


    /**
     * Set by the skipMMRV option; M  MRV property lines are then ignored.
     */
    private boolean skipMrvBlocks = false;
    /**
     * Set by the Xsg option; readMol then passes 0 instead of 4 to contract and 0 instead of 6 to
     * expand.
     */
    private boolean noContractSgroups = false;
    /**
     * Set by the Usg option; it zeroes the contract and expand flags like Xsg and additionally
     * ungroups every S-group at the end of post-processing.
     */
    private boolean ungroupAllSgroups = false;
    /**
     * Set by the z option; readMol then turns carbon-numbered atoms aliased "Z" or "Z<digits>"
     * into R-group attachment atoms.
     */
    private boolean convertZAliases = false;
    /**
     * Cleared by the noLG option, which stops both dictionary passes from adding leaving groups.
     */
    private boolean residueDictionaryEnabled = true;
    /**
     * Set by the Fsg option; superatoms with more than two attachment points are then collected
     * into sgroupList and ungrouped by readMol.
     */
    protected boolean fixSgroups = false;
    /**
     * Created by readSgroupTypes together with sgroupArray and filled at the end of
     * readPropertyBlock, so it is non-null whenever sgroupArray is.
     */
    protected List<Sgroup> sgroupList = null;

    // false if the skipAtomValue option is set
    private boolean readAtomValues = true;

    /**
     * S-groups listed on M  SDS EXP lines; readMol skips them in both the contract and the expand
     * pass so they stay expanded. Null means none were listed.
     */
    Set<Sgroup> keepExpandedSgroups = null;
    /**
     * S-groups whose M  SBT flag is 1; readMol resets it per record and sets the type of each of
     * their brackets to 0 between contracting and expanding.
     */
    ArrayList<Sgroup> bracketedSgroups = null;

    /**
     * True after an M  SED line and false after M  SCD or M  SDD; readSgroupDataLine uses it to
     * decide whether the next data text starts a new data line or is appended to the last one.
     */
    private boolean continuedDataLine = false;

    /**
     * S-groups whose M  SCL role is LGRP; handed to MolImportX.createLeavingGroup and cleared at
     * the end of readPropertyBlock.
     */
    private final List<Sgroup> leavingGroupSgroups = new ArrayList<Sgroup>();

    /**
     * Parallel to residueDictionaryNames: entry i of each belongs together, and
     * applyDictionaryLeavingGroups walks both by the same index.
     */
    private final List<Sgroup> residueSgroups = new ArrayList<Sgroup>();

    private final List<ResidueRecognizer.DictionaryName> residueDictionaryNames = new ArrayList<ResidueRecognizer.DictionaryName>();
    /**
     * Lazily loaded dictionaries indexed by the DICT_SLOT constants; a slot is filled on first use
     * and reused for later S-groups and records.
     */
    private DefaultDictionary[] residueDictionaries = new DefaultDictionary[4];
    private final int DICT_SLOT_AMINO_ACID_1 = 0;
    private final int DICT_SLOT_AMINO_ACID_3 = 1;
    private final int DICT_SLOT_DNA = 2;
    private final int DICT_SLOT_RNA = 3;

    /**
     * Set by readMol when the target's input format contains "rdf"; it makes formatNameForFlags
     * produce rdf names and enables the RDF record headers. setOptions and a record that opens
     * with a data header clear it.
     */
    boolean rdfMode = false;

    /**
     * Reset to 0 at the start of each readMol; FMT_SDF is added when the target's format hint
     * contains "sdf", and every block reader starts its own flags from this value.
     */
    private int formatFlags = 0;

    /**
     * Indexed by the zero-based S-group number from M  STY lines; it stays null until the first M
     * STY line of the record, and readSgroupIndex rejects every S-group reference while it is
     * null.
     */
    private Sgroup[] sgroupArray = null;
    /**
     * End crossing bonds from M  SBL lines and start crossing bonds from M  CRS lines, both keyed
     * by zero-based S-group index; whichever line comes second completes the repeating unit's
     * crossing bonds.
     */
    private HashMap<Integer, ArrayList<MolBond>> sgroupEndBonds = null;
    private HashMap<Integer, ArrayList<MolBond>> sgroupStartBonds = null;
    private int sgroupCountDeclared; // highest S-group number seen, not nec. equal to sgroupArray.length
    int molfileVersion; // 2 or 3

    /**
     * Options are scanned left to right: whole words are tested first, then X, U or F followed by
     * "sg", then b with its number, then z; any other character is skipped one at a time, so
     * separators are ignored. For example "Xsg,b1.0" sets noContractSgroups and a scale of 1.54
     * with BY_GIVEN_SCALE. A stray b or z inside an unrecognised word still triggers that option.
     */
    @Override
    public void setOptions(String options) {
        skipMrvBlocks = false;
        noContractSgroups = false;
        ungroupAllSgroups = false;
        keepExpandedSgroups = null;
        rdfMode = false;
        bondLengthScale = 1.0;

        // A null option string leaves the defaults just set.
        if (options == null) {
            return;
        }

        for (int i = 0; i < options.length();) {
            char c = options.charAt(i);

            // "nomolp" is consumed without any effect so its letters are not read as single-letter
            // options.
            if ((options.length() >= i + "nomolp".length()) &&
                options.substring(i, i + "nomolp".length()).equals("nomolp")) {
                i += "nomolp".length();
            } else if ((options.length() >= i + "skipMMRV".length()) &&
                       options
                               .substring(i, i + "skipMMRV".length()).equals("skipMMRV")) {
                skipMrvBlocks = true;
                i += "skipMMRV".length();
            } else if ((options.length() >= i + "skipAtomValue".length()) &&
                       options
                               .substring(i, i + "skipAtomValue".length()).equals("skipAtomValue")) {
                readAtomValues = false;
                i += "skipAtomValue".length();
            } else if ((options.length() >= i + "noLG".length()) &&
                       options.substring(i, i + "noLG".length()).equals("noLG")) {
                residueDictionaryEnabled = false;
                i += "noLG".length();
            } else if ((c == 'X' || c == 'U' || c == 'F')) {
                if ((i + 2 < options.length()) &&
                    (options.substring(i + 1, i + 3)
                            .equals("sg"))) {
                    if (c == 'X') {
                        noContractSgroups = true;
                    } else if (c == 'U') {
                        ungroupAllSgroups = true;
                    } else {
                        fixSgroups = true;
                    }
                    i += 3;
                } else {
                    throw new IllegalArgumentException(
                            "Unknown import option(s) " +
                            options.substring(i));
                }
            }

            else if (c == 'b') {
                // parseBondLengthOption returns the index just past the number it consumed, so
                // scanning resumes after it.
                i = parseBondLengthOption(options, i);
            }

            else if (c == 'z') {
                i++;
                convertZAliases = true;
            }

            else {
                i++;
            }
        }
    }

    /**
     * Scans after the b either a single 'A' or a run of digits and dots. "bA" selects
     * TO_CXN_LENGTH; "b2.0" gives 1.54 / 2.0 = 0.77 with BY_GIVEN_SCALE, so a file drawn with 2.0
     * bonds ends up with 1.54 bonds; "b0" gives 1.0. If the text is empty or malformed, as in "bx"
     * or "b1.2.3", the NumberFormatException is swallowed and nothing changes. Returns the index
     * after the scanned text.
     */
    private int parseBondLengthOption(String options, int optStart) {
        int str;
        int pos = optStart + 1;

        for (str = pos; str < options.length(); str++) {
            char c = options.charAt(str);

            // The 'A' form is recognised only right after the b; the index is moved past it before
            // leaving the loop so the substring includes it.
            if ((str == pos) && (c == 'A')) { // first character only

                str++;
                break;
            }

            if (!((c >= '0') && (c <= '9')) && (c != '.')) {
                break;
            }
        }

        String scanStr = options.substring(pos, str);

        try {
            if (scanStr.equals("A")) {
                bondLengthRescale = BondLengthRescale.TO_CXN_LENGTH;
            } else {
                double d = Double.valueOf(scanStr);

                // A zero length would divide by zero, so it is treated as a scale of 1.0.
                bondLengthScale = (d == 0.0) ? 1.0 : 1.54 / d;
                bondLengthRescale = BondLengthRescale.BY_GIVEN_SCALE;
            }

        } catch (NumberFormatException nfe) {
        }

        return str;
    }

    /**
     * Consumes an RDfile preamble, a "$RDFILE " line whose version starts with 1 followed by a
     * "$DATM" line; any other first line is put back so readMol sees it. An empty stream is
     * accepted silently.
     */
    @Override
    public void initMolImport(MolInputStream in)
            throws MolFormatException, IOException {
        setStream(in);
        String line = in.readLine();

        if (line != null) {
            if (line.startsWith("$RDFILE ")) {
                String version = line.substring(8);

                if (!version.startsWith("1")) {
                    throw new MolFormatException(
                            "Only version 1 RDfiles can be imported");
                }
                line = in.readLine();
                if (line == null) {
                    throw new MolFormatException(
                            "Missing \"$DATM\" line in RDfile");
                }
                if (!line.startsWith("$DATM")) {
                    throw new MolFormatException(
                            "Bad RDfile line, \"$DATM\" expected");
                }
            } else {
                in.putBackLine();
            }
        }
    }

    void setStream(MolInputStream in) {
        this.input = in;
    }

    /**
     * Reads one record into target, which is cleared first. Returns false at end of input or when
     * the chosen reader reports no structure; in that case the rescaling, S-group and reaction
     * post-processing is skipped, but the Z-alias conversion, attachment point handling, metal
     * hydrogens, valence check and document finishing still run.
     */
    @Override
    public boolean readMol(Molecule target) throws MolFormatException, IOException {
        target.removeAll();
        bracketedSgroups = null;

        boolean reaction = false;
        boolean result = false;
        MolInputStream in = this.input;
        String firstLine = in.readLine();

        if (firstLine == null) {
            return false;
        }

        // Filled with template atom data while V3000 connection tables are read, then consumed by
        // readTemplates and applyResidueDictionaries.
        final List<MDLTemplateAtomInfo> templateAtomInfo = new ArrayList<MDLTemplateAtomInfo>();

        // this won't be the final value of the line but for now
        programLine = "";

        String inputFormat = target.getInputFormat();

        // Flags are rebuilt per record from the format hint the caller put on the target.
        formatFlags = 0;
        if (inputFormat != null) {
            if (inputFormat.contains("sdf")) {
                formatFlags |= FMT_SDF;
            }

            if (inputFormat.contains("rdf")) {
                rdfMode = true;
            }
        }

        // RDF record header line: a $RIREG or $REREG tag and then a $MIREG or $MEREG tag each
        // store $REGNO as the two letters after the $ plus the trimmed text after the
        // six-character tag, for example "$MIREG 42" gives "MI42"; when both kinds are present the
        // molecule tag is written last and wins.
        if (rdfMode && ((firstLine.startsWith("$MFMT") ||
                         firstLine.startsWith("$RFMT")))) {
            // extract registry number
            if (firstLine.contains("$RIREG") || firstLine.contains("$REREG")) {
                String regNumberSection = firstLine.contains("$RIREG") ?
                                          firstLine.substring(firstLine.indexOf("$RIREG")) :
                                          firstLine.substring(firstLine.indexOf("$REREG"));
                target.setProperty("$REGNO",
                                   regNumberSection.substring(1, 3) + regNumberSection.substring(6)
                                           .trim());
            }
            if (firstLine.contains("$MIREG") || firstLine.contains("$MEREG")) {
                String regNumberSection = firstLine.contains("$MIREG") ?
                                          firstLine.substring(firstLine.indexOf("$MIREG")) :
                                          firstLine.substring(firstLine.indexOf("$MEREG"));
                target.setProperty("$REGNO",
                                   regNumberSection.substring(1, 3) + regNumberSection.substring(6)
                                           .trim());
            }
            // The following line is only peeked: putBackLine returns it so the chosen reader
            // starts on it, and its prefix picks the V3000 reaction, V2000 reaction, R-group file
            // or plain molecule reader.
            String nextLine = in.readLine();

            in.putBackLine();
            if (nextLine.startsWith("$RXN")) {
                if (nextLine.startsWith("$RXN V3000")) {
                    result = readRxnV3(target, templateAtomInfo) != -1;
                } else {
                    result = readRxnV2(target) != -1;
                }
            } else if (nextLine.startsWith("$MDL ")) {
                result = readRgfV2(target, false);
            } else {
                result = readMolBlock(target, false, templateAtomInfo);
            }
            if (target.getInputFormat() == null) {
                target.setInputFormat("rdf");
            }
            // Set for every record routed through an RDF header, including plain molecules, so
            // reCalcReaction runs for all of them.
            reaction = true;
        } else if (rdfMode && ((firstLine.startsWith("$MIREG") ||
                                firstLine.startsWith("$MEREG") ||
                                firstLine.startsWith("$RIREG") ||
                                firstLine.startsWith("$REREG")))) {
            readNextLine();

            target.clearForImport("rdf");
            target.setProperty("$REGNO",
                               firstLine.substring(1, 3) + firstLine.substring(6)
                                       .trim());
            result = true;

            if (target.getInputFormat() == null) {
                target.setInputFormat("rdf");
            }
            reaction = true;
        } else if (firstLine.startsWith("$RXN")) {
            // The $RXN line is put back so the reaction reader parses its own header.
            in.putBackLine();
            reaction = true;
            if (firstLine.startsWith("$RXN V3000")) {
                result = readRxnV3(target, templateAtomInfo) != -1;
            } else {
                result = readRxnV2(target) != -1;
            }
        } else if (firstLine.startsWith("$MDL ")) {
            in.putBackLine();
            result = readRgfV2(target, true);
        } else if (firstLine.startsWith(">  <")) {
            // A record that opens with a data header has no structure; the line does not start
            // with "$$$$", so readRecordTerminator puts it back and returns false, and result
            // stays false.
            rdfMode = false;
            target.clear();
            target.setInputFormat("sdf");
            currentLine = firstLine;
            result = readRecordTerminator(target, FMT_SDF);
        } else {
            in.putBackLine();
            // A plain molfile or SDfile record; passing true makes readMolBlock also read the
            // record terminator.
            result = readMolBlock(target, true, templateAtomInfo);
        }

        if (FeatureSwitcher.isLeavingGroupAllowed) {
            applyResidueDictionaries(templateAtomInfo);
        }

        if (result) {
            // initDim takes the largest dimension of reaction components and R-group members;
            // computeBondLengthScale then returns false only when all bonds have zero length,
            // after it has moved every atom to the origin and set dimension 0, so initDim runs
            // again to carry that down to the container.
            initDim(target);

            if (computeBondLengthScale((MoleculeGraph) target)) {
                scaleMolecule(target);
            } else {
                initDim(target);
            }

            // Superatoms collected under the Fsg option are ungrouped before the contract and
            // expand passes so those passes do not touch them.
            if (target.getSgroupCount() != 0) {
                // With the "Fsg" option, superatoms that have more than two attachment points,
                // collected in readPropertyBlock, are ungrouped.
                if (fixSgroups && (sgroupList != null)) {
                    for (Sgroup sg : sgroupList) {
                        target.ungroupSgroup(sg);
                    }
                }
                int contractFlag = 0;
                if (!(noContractSgroups || ungroupAllSgroups)) {
                    contractFlag = 4;
                }

                // Contracting walks the sorted S-groups from last to first; S-groups listed by M
                // SDS EXP are left alone.
                Sgroup[] sgroups = target.getSortedSgroups();

                for (int i = sgroups.length - 1; i >= 0; i--) {
                    Sgroup sgroup = sgroups[i];

                    if (sgroup instanceof Expandable) {
                        Expandable esgroup = (Expandable) sgroup;

                        if ((keepExpandedSgroups == null) ||
                            !keepExpandedSgroups.contains(esgroup)) {
                            esgroup.contract(contractFlag);
                        }
                    }
                }

                // Brackets of S-groups flagged visible by M  SBT get type 0 before re-expansion.
                if (bracketedSgroups != null) {
                    for (int i = 0; i < bracketedSgroups.size(); i++) {
                        ArrayList<MBracket> brackets = bracketedSgroups
                                .get(i).getBrackets();

                        for (int j = 0; j < brackets.size(); j++) {
                            brackets.get(j).setType(0);
                        }
                    }
                }
                // Expansion uses the contract flag with 2 added, 6, unless the Xsg or Usg option
                // zeroed both flags.
                int expandFlag = 0;
                if (!(noContractSgroups || ungroupAllSgroups)) {
                    expandFlag = contractFlag | 2;
                }
                for (int i = 0; i < sgroups.length; i++) {
                    Sgroup sgroup = sgroups[i];

                    if (sgroup instanceof Expandable) {
                        Expandable esgroup = (Expandable) sgroup;

                        if ((keepExpandedSgroups == null) ||
                            !keepExpandedSgroups.contains(esgroup)) {
                            esgroup.expand(expandFlag);
                            // Expanding can change the molecule's S-groups, so the sorted array is
                            // fetched again and the loop continues at the next index of the new
                            // array.
                            sgroups = target.getSortedSgroups();
                        }
                    }

                }
                // With the Usg option every S-group is ungrouped after the passes, and brackets
                // are then generated for whatever S-groups remain.
                if (ungroupAllSgroups) {
                    target.ungroupSgroups();
                }
                MolImportUtil.generateBrackets(target);
            }
            if (reaction) {
                reCalcReaction(target);
            }
            // The reaction arrow is set for any reaction found in the target, whether or not it
            // came through an RDF header.
            applyReactionArrow(target);

            // A record with no atoms whose $REGNO starts with "R", that is one stored from a
            // $RIREG or $REREG tag, gets the RDF registration fix-up from MolImportUtil.
            if (target.isEmpty() && isRegistrationRecord(target)) {
                fixBeilsteinRDF(target);
            }
            applyMrvDataSgroups(target);
            target.revalidateCoordDependentProps();
        }

        // Runs even when the record produced no structure; convertZAliasesToRgroups walks R-group
        // members and reaction components itself.
        if (convertZAliases) {
            convertZAliasesToRgroups(target);
        }

        // Files written by an older program version get their S-group-like R-group attachments
        // converted; other V2000 files compute attachment points at the current bond length scale;
        // newer V3000 files skip both.
        if (isLegacyVersion() || (molfileVersion == 3 && parseMrvVersion() < 541)) {
            MolImportUtil.convertSgroupLikeRgroupAttachments(target);
        } else if (molfileVersion != 3) {
            MolImportUtil.calcAttachmentPoints(target, bondLengthScale);
        }
        // The metal hydrogen defaults must be set before valenceCheck so it sees them.
        setMetalImplicitHydrogens(target);
        target.valenceCheck();

        // empty molecule handling
        finishDocument(target, reaction);

        return result;
    }

    /**
     * Only when isExperimentalImport holds: empty reaction fragments are replaced by placeholders
     * at their locations, and an empty molecule gets one placeholder at the origin, in a new
     * document if it has none.
     */
    private void finishDocument(Molecule molecule, boolean reaction) {
        if (isExperimentalImport()) {
            if (reaction) {
                removeEmptyReactionFragments(molecule);
            } else {
                if (molecule.isEmpty()) {
                    MDocument doc = molecule.getDocument();

                    if (doc == null) {
                        doc = new MDocument(molecule);
                    }
                    NoStructure.createInDocumentAt(new DPoint3(), doc);
                }
            }
        }
    }

    /**
     * True when the "experimental" system property reads as true (case is ignored) or when the
     * program line starts with "Mrv" and parseMrvVersion gives more than 202020.
     */
    private boolean isExperimentalImport() {
        if (Boolean.valueOf(System.getProperty("experimental"))) {
            return true;
        }
        if (programLine.startsWith("Mrv")) {
            return parseMrvVersion() > 202020;
        }
        return false;
    }
    
    /**
     * Empty fragments are collected before removeEmptyComponents runs so their locations can still
     * be read when a placeholder is created for each one.
     */
    private void removeEmptyReactionFragments(Molecule reaction) {
        MDocument doc = reaction.getDocument();

        if (doc == null) {
            doc = new MDocument(reaction);
        }
        RxnMolecule mol = RxnMolecule.getReaction(reaction);

        if (mol != null) {
            List<Molecule> emptyFragments = new ArrayList<Molecule>();

            for (Molecule molecule : mol.getAllFragments()) {
                if (molecule.isEmpty()) {
                    emptyFragments.add(molecule);
                }
            }
            mol.removeEmptyComponents();
            for (Molecule empty : emptyFragments) {
                NoStructure.createInDocumentAt(empty.getLocation(), doc);
            }
        }
    }

    /**
     * Only metal atoms with no implicit hydrogens, zero charge and valence property -1 (the atom
     * block's value for an unset valence) are changed; the count depends on the element's periodic
     * column, and metals in other columns are left as they are.
     */
    private void setMetalImplicitHydrogens(Molecule molecule) {
        for (MolAtom atom : molecule.getAtomReferenceList()) {
            if (PeriodicSystem.isMetal(atom.getAtno())) {
                if (atom.getImplicitHcount() == 0 && atom.getCharge() == 0 && atom.getValenceProp() == -1) {
                    switch (PeriodicSystem.getColumn(atom.getAtno())) {
                        case 1:
                            atom.setImplicitHcount(1);
                            break;
                        case 2:
                            // The count is 2 minus the bond count, clamped at 0: one bond gives 1,
                            // three bonds give 0.
                            atom.setImplicitHcount(2 - atom.getBondCount() < 0 ? 0 : 2 - atom.getBondCount());
                            break;
                        case 13:
                            atom.setImplicitHcount(3);
                            // Atomic number 81 with fewer than two bonds gets 1 hydrogen and
                            // valence 1 instead of 3 hydrogens.
                            if (atom.getAtno() == 81 && atom.getBondCount() < 2) {
                                atom.setImplicitHcount(1);
                                atom.setValenceProp(1);
                            }
                            break;
                        case 14:
                            atom.setImplicitHcount(2);
                            // Atomic number 50 with at most two bonds also gets valence 2 fixed as
                            // a property.
                            if (atom.getAtno() == 50 && atom.getBondCount() <= 2) {
                                atom.setValenceProp(2);
                            }
                            break;
                        case 16:
                            atom.setImplicitHcount(1);
                            break;
                    }
                }
            }
        }
    }

    /**
     * A registration record is one whose $REGNO property starts with "R"; a missing property gives
     * false.
     */
    private boolean isRegistrationRecord(Molecule molecule) {
        final String regNo = MPropHandler.convertToString(molecule.properties(), "$REGNO");
        if (regNo == null) return false;
        return regNo.startsWith("R");
    }

    /**
     * Turns an attachment point number from an M  APO line into R-group attachment ligands placed
     * at 1.54 divided by the scale: 1 adds order 1, 2 adds order 2, 3 adds both orders and returns
     * 2; any other number adds nothing and returns 0.
     */
    private int addRgroupAttachments(MolAtom atom, int nAttachments) {
        final double sgroupLength = 1.54 / bondLengthScale;
        int counts = 0;

        if (nAttachments == 1) {
            int order = atom.addRgroupAttachmentPoint(1, 1);

            GeomUtil.setBestLigandPosition(atom, atom.getLigand(order), sgroupLength);
            counts = 1;
        }
        if (nAttachments == 2) {
            int order = atom.addRgroupAttachmentPoint(2, 1);

            GeomUtil.setBestLigandPosition(atom, atom.getLigand(order), sgroupLength);
            counts = 1;
        }
        if (nAttachments == 3) {
            int order = atom.addRgroupAttachmentPoint(1, 1);

            GeomUtil.setBestLigandPosition(atom, atom.getLigand(order), sgroupLength);
            order = atom.addRgroupAttachmentPoint(2, 1);
            GeomUtil.setBestLigandPosition(atom, atom.getLigand(order), sgroupLength);
            counts = 2;
        }
        return counts;
    }

    /**
     * Parses a page setting from a data S-group; an unparsable value gives 0 and leaves page
     * settings disabled. A document is created when missing, on the parent if the molecule has
     * one, because callers then read the page settings through molecule.getDocument(). The data
     * S-group is removed, so the caller must step its index back.
     */
    private int parseIntPageSetting(String dataString, Molecule molecule, int sgroupIndex) {
        int integerData = 0;
        boolean valid = true;

        try {
            integerData = Integer.parseInt(dataString);
        } catch (NumberFormatException e) {
            valid = false;
        }
        MDocument doc = molecule.getDocument();

        if (doc == null) {
            if (molecule.getParent() == null) {
                doc = new MDocument(molecule);
            } else {
                doc = new MDocument(molecule.getParent());
            }
        }
        if (valid) {
            doc.getPageSettings().setEnabled(true);
        }
        molecule.ungroupSgroup(sgroupIndex);
        return integerData;
    }

    /**
     * Same as parseIntPageSetting for decimal settings such as page width or margins; unparsable
     * text gives 0.0.
     */
    private double parseDoublePageSetting(String dataString, Molecule molecule, int sgroupIndex) {
        double doubleData = 0.0;
        boolean valid = true;

        try {
            doubleData = Double.parseDouble(dataString);
        } catch (NumberFormatException e) {
            valid = false;
        }
        MDocument doc = molecule.getDocument();

        if (doc == null) {
            if (molecule.getParent() == null) {
                doc = new MDocument(molecule);
            } else {
                doc = new MDocument(molecule.getParent());
            }
        }

        if (valid) {
            doc.getPageSettings().setEnabled(true);
        }
        molecule.ungroupSgroup(sgroupIndex);
        return doubleData;
    }

    /**
     * Recurses into the root and every R-group member of an R-group molecule and into all
     * reactants, agents and products of a reaction; on a plain molecule it turns data S-groups
     * with the listed MRV_ field names into implicit hydrogen counts, page settings, multicenter
     * S-groups, coordinate bonds or a group charge location, removing each consumed S-group.
     */
    private void applyMrvDataSgroups(Molecule molecule) {
        if (molecule instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) molecule;
            applyMrvDataSgroups(rg.getRoot());

            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    applyMrvDataSgroups(rg.getRgroupMember(i, j));
                }
            }
        } else if (molecule instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) molecule;

            for (int i = 0; i < rxn.getReactantCount(); i++) {
                applyMrvDataSgroups(rxn.getReactant(i));
            }

            for (int i = 0; i < rxn.getAgentCount(); i++) {
                applyMrvDataSgroups(rxn.getAgent(i));
            }

            for (int i = 0; i < rxn.getProductCount(); i++) {
                applyMrvDataSgroups(rxn.getProduct(i));
            }
        } else {
            for (int i = 0; i < molecule.getSgroupCount(); i++) {
                Sgroup sg = molecule.getSgroup(i);

                if (sg instanceof DataSgroup) {
                    DataSgroup dsg = (DataSgroup) sg;

                    String data = dsg.getData();

                    // Data "IMPL_H3" gives 3 hydrogens in total, so an atom with one explicit
                    // hydrogen gets 2 implicit; data must be longer than six characters, so a bare
                    // "IMPL_H" is left untouched.
                    if ("MRV_IMPLICIT_H".equalsIgnoreCase(dsg.getFieldName()) &&
                        (data != null) &&
                        ((data.length() > 6) &&
                         "IMPL_H".equalsIgnoreCase(
                                 data.substring(0, "IMPL_H".length())))) {
                        String implHStr =
                                dsg.getData().substring("IMPL_H".length(),
                                                        dsg.getData().length());
                        int implH;

                        try {
                            implH = Integer.parseInt(implHStr);
                        } catch (NumberFormatException nfex) {
                            // A non-numeric count leaves this data S-group in place and moves on.
                            continue;
                        }

                        // apply data on atoms
                        for (int j = 0; j < dsg.getAtomCount(); j++) {
                            MolAtom matom = dsg.getAtom(j);

                            matom.setImplicitHcount(implH -
                                                    matom.getExplicitHcount());
                        }
                        // remove S-group MRV_IMPL_H
                        molecule.ungroupSgroup(i);
                        // The S-group at i was removed, so the index is stepped back to visit the
                        // one that moved into its place.
                        i--;
                    } else if ("MRV_PAGE_WIDTH".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        // Each page setting branch parses the value, which also removes the data
                        // S-group and creates a document if needed, stores it, and steps the index
                        // back.
                        double width = parseDoublePageSetting(data, molecule,
                                                              i);

                        molecule.getDocument().getPageSettings().setWidth(width);
                        i--;
                    } else if ("MRV_PAGE_HEIGHT".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        double height = parseDoublePageSetting(data, molecule,
                                                               i);

                        molecule.getDocument().getPageSettings().setHeight(height);
                        i--;
                    } else if ("MRV_PAGE_COLUMN_COUNT".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        int count = parseIntPageSetting(data, molecule, i);

                        molecule.getDocument().getPageSettings()
                                .setColumnCount(count);
                        i--;
                    } else if ("MRV_PAGE_ROW_COUNT".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        int count = parseIntPageSetting(data, molecule, i);

                        molecule.getDocument().getPageSettings().setRowCount(count);
                        i--;
                    } else if ("MRV_PAGE_SELECTED".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        int count = parseIntPageSetting(data, molecule, i);

                        molecule.getDocument().getPageSettings()
                                .setSelectedPage(count);
                        i--;
                    } else if ("MRV_PAGE_LEFT_MARGIN".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        double margin = parseDoublePageSetting(data, molecule,
                                                               i);

                        molecule.getDocument().getPageSettings()
                                .setLeftMargin(margin);
                        i--;
                    } else if ("MRV_PAGE_RIGHT_MARGIN".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        double margin = parseDoublePageSetting(data, molecule,
                                                               i);

                        molecule.getDocument().getPageSettings()
                                .setRightMargin(margin);
                        i--;
                    } else if ("MRV_PAGE_TOP_MARGIN".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        double margin = parseDoublePageSetting(data, molecule,
                                                               i);

                        molecule.getDocument().getPageSettings()
                                .setTopMargin(margin);
                        i--;
                    } else if ("MRV_PAGE_BOTTOM_MARGIN".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               (data != null)) {
                        double margin = parseDoublePageSetting(data, molecule,
                                                               i);

                        molecule.getDocument().getPageSettings()
                                .setBottomMargin(margin);
                        i--;
                    } else if ("MRV_MULTICENTER_ATOM_INDEX".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               data != null) {
                        // Each of the last three conversions removes the data S-group, hence the
                        // index step back.
                        convertMulticenterSgroup(dsg, molecule);
                        i--;
                    } else if ("MRV_COORDINATE_BOND_TYPE".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               data != null) {
                        convertCoordinateBond(dsg, molecule);
                        i--;
                    } else if ("MRV_CHARGE_ON_GROUP".equalsIgnoreCase(dsg
                            .getFieldName()) &&
                               data != null) {
                        applyChargeOnGroup(dsg, molecule);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Moves the data S-group's atoms into a new multicenter S-group under the same parent; the
     * data holds a 1-based central atom index, so "3" selects atom index 2, while 0, a negative
     * number or unparsable text leaves no central atom.
     */
    private void convertMulticenterSgroup(DataSgroup dsg, Molecule molecule) {
        String data = dsg.getData();
        MulticenterSgroup msg = new MulticenterSgroup(molecule);
        for(int i = 0; i < dsg.getAtomCount(); i++) {
            molecule.setSgroupParent(dsg.getAtom(i), msg, true);
        }

        Sgroup par = dsg.getParentSgroup();
        if(par != null) {
            par.addChildSgroup(msg);
        }

        int centerAtom = -1;
        try {
            centerAtom = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            // no valid central atom index given
        }

        if(centerAtom > 0) {
            msg.setCentralAtom(molecule.getAtom(centerAtom  -1));
        }
        molecule.ungroupSgroup(dsg);
    }

    /**
     * The data holds a 1-based bond index whose bond gets type 9; an empty, invalid or
     * non-positive value changes no bond, and the data S-group is removed either way.
     */
    private void convertCoordinateBond(DataSgroup dsg, Molecule molecule) {
        String data = dsg.getData();
        int bondIndex = -1;
        try {
            bondIndex = Integer.parseInt(data);
        } catch (NumberFormatException ex) {
            // coordinate bond index is empty or invalid
        }

        if(bondIndex > 0) {
            molecule.getBond(bondIndex - 1).setType(9);
        }
        molecule.ungroupSgroup(dsg);
    }

    /**
     * Marks the enclosing S-group's charge location as 2, so the data S-group must have a parent,
     * and then removes the data S-group.
     */
    private void applyChargeOnGroup(DataSgroup dsg, Molecule molecule) {
        Sgroup parent = dsg.getParentSgroup();
        parent.setChargeLocation(2);
        molecule.ungroupSgroup(dsg);
    }

    /**
     * Returns an empty <code>RgMolecule</code> instance.
     * @return <code>RgMolecule</code>
     * @see RgMolecule
     */
    @Override
    public Molecule createMol() {
        // A stream whose format is "rxn" or "csrxn" gets a reaction as the root of the R-group
        // molecule.
        String format = input.getFormat();

        if (format.equals("rxn") || format.equals("csrxn")) {
            RgMolecule rg = new RgMolecule();

            rg.setRoot(new RxnMolecule());

            return rg;
        }
        return new RgMolecule();
    }

    protected int getMolfileVersion() {
        return this.molfileVersion;
    }

    /**
     * Header, connection table and, for V3000, R-group blocks, templates and the M  END check are
     * read in that order. Returns false on end of input in the header or counts line; a
     * NumberFormatException from any field is rethrown as a MolFormatException.
     */
    private boolean readMolBlock(Molecule result, boolean isReaction, List<MDLTemplateAtomInfo> templateAtomInfo)
            throws MolFormatException, IOException {
        int flags;
        Object[] headerBlockSummary = readHeaderBlock();

        if (headerBlockSummary == null) {
            return false;
        }

        try {
            flags = readCtabBlock(result, headerBlockSummary, null, null, null, templateAtomInfo);

            if (flags < 0) {
                return false;
            }
            flags |= formatFlags;

            if ((flags & FMT_V3) != 0) {
                // Each V3000 R-group block read must consume its lines so currentLine reaches the
                // next block or the templates.
                while (currentLine.startsWith("BEGIN RGROUP ")) {
                    readRgroupBlockV3((RgMolecule) result, templateAtomInfo);
                }
                readTemplates(result, templateAtomInfo);
                checkMolfileEnd();
            }
            result.setInputFormat(formatNameForFlags(flags));
            // The isReaction argument only decides whether the $$$$ terminator is looked for;
            // readMol passes true for top-level records and false for records inside RDF.
            if (isReaction) {
                readRecordTerminator(result, flags);
            }
        } catch (NumberFormatException e) {
            throw new MolFormatException("Neither in MDL mol nor in SDfile format.", e);
        }

        return true;
    }

    /**
     * Lays out a template chain starting at a head residue: free leaving groups of the head go
     * 1.54 left for order 1, right for order 2 and above for order 3, then each bonded S-group
     * atom continues the chain through layoutTemplateChain with sequence 2.
     */
    private void layoutTemplateLeavingGroups(List<MDLTemplateAtomInfo> templateAtomInfos, MDLTemplateAtomInfo info) {
        SgroupAtom sgroupAtom = ((SuperatomSgroup) info.getMainSgroup()).getSuperAtom();
        DPoint3 ssLoc = sgroupAtom.getLocation();

        for (AttachmentPoint ap : sgroupAtom.getSgroup().getAttachmentPoints()) {
            // It has explicit leaving group and free
            if (ap.hasLeavingGroup() && ap.isFree()) {
                LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
                leavingAtom.setY(ssLoc.y);

                switch (ap.getOrder()) {
                    case 1:
                        leavingAtom.setX(ssLoc.x - 1.54);
                        break;

                    case 2:
                        leavingAtom.setX(ssLoc.x + 1.54);
                        break;

                    case 3:
                        leavingAtom.setX(ssLoc.x);
                        leavingAtom.setY(ssLoc.y + 1.54);
                        break;

                    default:
                        break;
                }
            }
        }

        for (int i = 0; i < sgroupAtom.getBondCount(); i++) {
            if (sgroupAtom.getBond(i).getOtherAtom(sgroupAtom) instanceof SgroupAtom) {
                layoutTemplateChain(((SgroupAtom) sgroupAtom.getBond(i).getOtherAtom(sgroupAtom)).getSgroup(), 1,
                                    ssLoc, templateAtomInfos);
            }
        }
    }

    /**
     * Places the residue whose template info has the next sequence number and the given S-group
     * 1.54 to the right of lastPoint, puts its free leaving groups around it like the head, then
     * recurses into each bonded S-group atom; if no info matches, nothing moves and the recursion
     * stops there.
     */
    private boolean layoutTemplateChain(SuperatomSgroup sgroup, int seqId, DPoint3 lastPoint, List<MDLTemplateAtomInfo> templateAtomInfos) {
        seqId++; // Looking for the next in chain.

        for (MDLTemplateAtomInfo info : templateAtomInfos) {
            if ((info.getSeqID() == seqId) && (info.getMainSgroup() == sgroup)) {
                SgroupAtom sgroupAtom = sgroup.getSuperAtom();

                sgroupAtom.setY(lastPoint.y);
                sgroupAtom.setX(lastPoint.x + 1.54);

                // Sequence numbers 11, 21 and so on get an extra 0.75, so residue 11 sits 2.29 to
                // the right of residue 10.
                if (seqId % 10 == 1) {
                    sgroupAtom.setX(sgroupAtom.getX() + .75);
                }

                // place the free leaving groups around the S-group atom
                for (AttachmentPoint ap : sgroupAtom.getSgroup().getAttachmentPoints()) {
                    if (ap.hasLeavingGroup() && ap.isFree()) {
                        LeavingGroupAtom leavingAtom = ap.getLeavingGroupAtom();
                        leavingAtom.setY(lastPoint.y);

                        switch (ap.getOrder()) {
                            case 1:
                                leavingAtom.setX(sgroupAtom.getX() - 1.54);
                                break;

                            case 2:
                                leavingAtom.setX(sgroupAtom.getX() + 1.54);
                                break;

                            case 3:
                                leavingAtom.setX(sgroupAtom.getX());
                                leavingAtom.setY(lastPoint.y + 1.54);
                                break;
                        }

                    }
                }

                for (int i = 0; i < sgroupAtom.getBondCount(); i++) {
                    if (sgroupAtom.getBond(i).getOtherAtom(sgroupAtom) instanceof SgroupAtom) {
                        if (layoutTemplateChain(((SgroupAtom) sgroupAtom.getBond(i).getOtherAtom(sgroupAtom))
                                .getSgroup(), seqId,
                                                sgroupAtom.getLocation(), templateAtomInfos)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }
        return false;
    }

    /**
     * Reads a V3000 template section, which requires template atoms in the connection table. For
     * each TEMPLATE line the name parts select the matching template infos, whose super atoms
     * replace the template atoms; then attachments are set, leaving groups restored and dictionary
     * groups added when the feature is on, every template S-group is contracted, and chains are
     * laid out from their heads.
     */
    private void readTemplates(Molecule result, List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException, IOException {
        if(currentLine.startsWith("BEGIN TEMPLATE")){
            if (templateAtomInfo.size() == 0) {
                throw new MolFormatException("Invalid template information: "
                        + "CTAB does not have template informations.");
            }
            readNextLine();
            // Leaving groups to restore after extraction
            Map<SuperatomSgroup, List<AttachmentPoint>> aps = new HashMap<SuperatomSgroup, List<AttachmentPoint>>();

            // Inside the loop, currentLine moves forward only in the TEMPLATE branch, through
            // readNextLine and the template connection table reader.
            while(!(currentLine.startsWith("END TEMPLATE")
                    || currentLine.startsWith("M  V30 END TEMPLATE"))) {
                if(currentLine.startsWith("M  V30 TEMPLATE")
                        || currentLine.startsWith("TEMPLATE")) {
                    String[] nameParts = readTemplateNameParts();
                    // A template name needs at least a class and a name, separated by slashes.
                    if (nameParts.length < 2) {
                        throw new MolFormatException("Invalid template information: Template definition does not have name and/or class information.");
                    }
                    readNextLine();
                    List<MDLTemplateAtomInfo> infos = matchTemplateInfos(templateAtomInfo, nameParts);
                    expandTemplateSuperatoms(result, infos, aps);
                }
            }
            // Skips the END TEMPLATE line so the M  END check that follows sees the next line.
            readNextLine();
            setTemplateAttachments(result, templateAtomInfo);
            if (FeatureSwitcher.isLeavingGroupAllowed) {
                restoreLeavingGroups(result, aps);
                applyResidueDictionaries(templateAtomInfo);
            }
            for (MDLTemplateAtomInfo info : templateAtomInfo) {
                ((SuperatomSgroup)info.getMainSgroup()).contract(4);
            }
            // Drawing the templates
            for (MDLTemplateAtomInfo info : templateAtomInfo) {
                // Only heads, sequence 1, start a layout; the rest of each chain is placed by
                // recursion from its head.
                if(info.getSeqID() == 1){
                    layoutTemplateLeavingGroups(templateAtomInfo, info);
                }
            }
        }
    }

    /**
     * For each template atom the dictionary follows its class type and the lookup key is its name;
     * classes without a dictionary change nothing.
     */
    private void applyResidueDictionaries(List<MDLTemplateAtomInfo> templateAtomInfo) {
        if (residueDictionaryEnabled) {
            for (MDLTemplateAtomInfo info : templateAtomInfo) {
                ResidueRecognizer.DictionaryName name = residueDictionaryOf(info
                        .getClassType());

                String subscript = info.getName();

                setLeavingGroupsFromDictionary((SuperatomSgroup) info
                        .getMainSgroup(), name, subscript);
            }
        }
    }

    /**
     * AA and XLINKAA use the amino acid dictionaries, DNA and RNA their own; any other class,
     * including null, gives null.
     */
    private ResidueRecognizer.DictionaryName residueDictionaryOf(
            String classType) {
        if ("AA".equals(classType) || "XLINKAA".equals(classType)) {
            return ResidueRecognizer.DictionaryName.AMINO_ACID;
        } else if ("DNA".equals(classType)) {
            return ResidueRecognizer.DictionaryName.DNA;
        } else if ("RNA".equals(classType)) {
            return ResidueRecognizer.DictionaryName.RNA;
        }

        return null;
    }

    /**
     * Same as applyResidueDictionaries for S-groups whose M  SCL role named a residue class, using
     * each S-group's subscript as the key.
     */
    private void applyDictionaryLeavingGroups() {
        if (residueDictionaryEnabled) {
            for (int i = 0; i < residueSgroups.size(); i++) {
                ResidueRecognizer.DictionaryName dicName = residueDictionaryNames
                        .get(i);
                SuperatomSgroup superatomSgroup = (SuperatomSgroup) residueSgroups
                        .get(i);
                String subscript = superatomSgroup.getSubscript();

                setLeavingGroupsFromDictionary(superatomSgroup, dicName,
                                               subscript);
            }
        }
    }

    /**
     * Attachment points that already have a leaving group are skipped, so repeating this for the
     * same S-group changes nothing more. For amino acids a three-character key such as "Ala" uses
     * the three-letter dictionary and any other length the one-letter one; a null name adds
     * nothing.
     */
    private void setLeavingGroupsFromDictionary(SuperatomSgroup sgroup,
                                                ResidueRecognizer.DictionaryName name, String dicSub) {

        for (AttachmentPoint ap : sgroup.getAttachmentPoints()) {
            if (ap.hasLeavingGroup()) {
                continue;
            }

            int order = ap.getOrder();
            int slot = dicSub.length() == 3 ? DICT_SLOT_AMINO_ACID_3
                    : DICT_SLOT_AMINO_ACID_1;

            if (name == ResidueRecognizer.DictionaryName.AMINO_ACID) {
                if (residueDictionaries[slot] == null) {
                    residueDictionaries[slot] = Dictionaries.getAminoAcidDictionary(
                                                        slot == DICT_SLOT_AMINO_ACID_3);
                }
                copyDictionaryLeavingGroup(sgroup, dicSub, order, slot);
            } else if (name == ResidueRecognizer.DictionaryName.DNA) {
                if (residueDictionaries[DICT_SLOT_DNA] == null) {
                    residueDictionaries[DICT_SLOT_DNA] = Dictionaries
                            .getFastaDNADictionary();
                }
                copyDictionaryLeavingGroup(sgroup, dicSub, order, DICT_SLOT_DNA);
            } else if (name == ResidueRecognizer.DictionaryName.RNA) {
                if (residueDictionaries[DICT_SLOT_RNA] == null) {
                    residueDictionaries[DICT_SLOT_RNA] = Dictionaries
                            .getFastaRNADictionary();
                }
                copyDictionaryLeavingGroup(sgroup, dicSub, order, DICT_SLOT_RNA);
            }
        }
    }

    /**
     * Copies the leaving atom number, alternative name and crossing bond type of the dictionary
     * entry's attachment point with the same order, then places the leaving atom; a key missing
     * from the dictionary or an order the entry lacks adds nothing.
     */
    private void copyDictionaryLeavingGroup(SuperatomSgroup sgroup,
                                            String dicSub, int order, int slot) {
        SuperatomSgroup dicSgroup = residueDictionaries[slot]
                .get(dicSub);

        if (dicSgroup == null) {
            return;
        }

        if (dicSgroup.getAttachmentPointOrders().contains(order)) {
            AttachmentPoint dicAp = dicSgroup.getAttachmentPoint(order);

            // For E, D, Glu and Asp the order 3 leaving atom of the dictionary entry is set to
            // atomic number 1 before it is copied.
            if (((slot == DICT_SLOT_AMINO_ACID_1) || (slot == DICT_SLOT_AMINO_ACID_3)) && (order == 3) &&
                (dicSub.equals("E") || dicSub.equals("D") || dicSub.equals("Glu") || dicSub.equals("Asp"))) {
                dicAp.getLeavingGroupAtom().setAtno(1);
            }
            sgroup.setLeavingGroup(order, dicAp.getLeavingGroupAtom().getAtno(),
                                   dicAp.getLeavingGroupAlternativeName(), BondType.createBondType(dicAp
                                           .getCrossingBondType()));
            LeavingAtomUtil.setLeavingAtomCoordinates(sgroup, order);
        }
    }

    /**
     * Re-applies, on each cloned S-group, the leaving groups recorded from the original template's
     * attachment points, including their saved locations, so leaving groups read from the file are
     * kept.
     */
    private void restoreLeavingGroups(Molecule result, Map<SuperatomSgroup, List<AttachmentPoint>> aps) {
        for (Map.Entry<SuperatomSgroup, List<AttachmentPoint>> entry : aps.entrySet()) {
            List<AttachmentPoint> attatchmentPoints = entry.getValue();
            SuperatomSgroup sgroup = entry.getKey();

            for (AttachmentPoint attatchmentPoint : attatchmentPoints) {
                if (attatchmentPoint.hasLeavingGroup()) {
                    sgroup.setLeavingGroup(
                        attatchmentPoint.getOrder(),
                        attatchmentPoint.getLeavingGroupAtom().getAtno(),
                        attatchmentPoint.getLeavingGroupAlternativeName(),
                        BondType.createBondType(attatchmentPoint.getCrossingBondType())
                    );
                    AttachmentPoint ap = sgroup.getAttachmentPoint(attatchmentPoint.getOrder());
                    ap.getLeavingGroupAtom().setLocation(attatchmentPoint
                            .getLeavingGroupAtom().getLocation());
                }
            }
        }
    }

    /**
     * An info matches when both its class type and its name equal the first two parts; each match
     * takes the third part as alternate name, or the name itself when only two parts are given.
     */
    private List<MDLTemplateAtomInfo> matchTemplateInfos(List<MDLTemplateAtomInfo> templateAtomInfos, String[] nameParts) {
        List<MDLTemplateAtomInfo> matches = new ArrayList<MDLTemplateAtomInfo>();
        for (MDLTemplateAtomInfo info : templateAtomInfos) {
            if (info.getClassType().equals(nameParts[0]) && info.getName().equals(nameParts[1])) {
                matches.add(info);
                if (nameParts.length == 3) {
                    info.setAlternateName(nameParts[2]);
                } else {
                    info.setAlternateName(nameParts[1]);
                }
            }
        }
        return matches;
    }

    /**
     * Reads the template's connection table into the matched infos, then clones each main
     * superatom S-group (AA templates through SuperatomSgroupUtil.convert), adds its atoms and the
     * S-group to the molecule, contracts it, and puts its S-group atom into the template atom's
     * index, rebuilding that atom's bonds to the new atom; the original attachment points are
     * recorded in apMap for restoreLeavingGroups.
     */
    private void expandTemplateSuperatoms(Molecule result, List<MDLTemplateAtomInfo> infos,
                                Map<SuperatomSgroup, List<AttachmentPoint>> apMap) throws IOException {
        readTemplateCtab(infos);
        int index;

        for (MDLTemplateAtomInfo info : infos) {
            Sgroup sgroup = info.getMainSgroup();

            if (sgroup instanceof SuperatomSgroup) {
                SuperatomSgroup cloned;

                if (info.getClassType().equals("AA")) {
                    cloned = SuperatomSgroupUtil.convert((SuperatomSgroup) sgroup);
                } else {
                    cloned = (SuperatomSgroup) sgroup.cloneSgroup(null, null);
                }
                info.setMainSgroup(cloned);

                for (MolAtom atom : cloned.getAtomArray()) {
                    result.add(atom);
                }
                result.addSgroup(cloned, true);
                cloned.contract(4);
                // The S-group atom is taken out of the atom list so that setAtom below can place
                // it at the template atom's own index, keeping the other atom indices as they are.
                result.removeAtom(result.indexOf(cloned.getSuperAtom()));

                index = info.getIndex();

                // replace the template atom by the S-group atom, keeping its bonds
                MolBond[] bondArray = getBonds(result.getAtom(index));
                MolAtom[] otherArray = result.getAtom(index).getLigands();
                cloned.getSuperAtom().setXYZ(result.getAtom(index).getX(),
                                             result.getAtom(index).getY(), result.getAtom(index).getZ());
                result.setAtom(index, cloned.getSuperAtom());

                for (int i = 0; i < bondArray.length; i++) {
                    result.removeBond(bondArray[i]);
                    result.add(new MolBond(result.getAtom(index), otherArray[i], bondArray[i].getType()));
                }
                apMap.put(cloned, ((SuperatomSgroup)sgroup).getAttachmentPoints());
            }
        }
    }

    /**
     * For each template atom that is not expanded, clears the crossing bonds of its S-group and
     * sets one for each recorded order and neighbour index. A super atom with three bonds but
     * fewer recorded orders gets its remaining bond assigned to the first free attachment order,
     * and throws when the S-group has no free attachment atom.
     */
    private void setTemplateAttachments(Molecule result, List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException {
        SuperatomSgroup sgroup;

        for (MDLTemplateAtomInfo info : templateAtomInfo) {
            if(info.isExpanded()){
                continue;
            }
            SgroupAtom superAtom = (SgroupAtom) result.getAtom(info.getIndex());
            sgroup = superAtom.getSgroup();
            // Bond positions 0, 1 and 2 add up to 3, so subtracting the position of each bond
            // already assigned leaves the position of the remaining one; with bonds 0 and 2
            // assigned, freeBond becomes 1.
            int freeBond = 3;
            SuperatomSgroupUtil.clearBondsFromAttachmentPoints(sgroup);

            for (int orderPos = 0; orderPos < info.getOrders().size(); orderPos++) {
                MolBond aliasBond = superAtom.getBondTo(result.getAtom(info.getIndices().get(orderPos)));

                SuperatomSgroupUtil.setCrossingBond(sgroup, info.getOrders().get(orderPos), aliasBond);
                freeBond -= superAtom.indexOf(aliasBond);
            }
            // if the attachment point order is missing in file (missing 3rd
            // bond), assume the order from bonds
            if (superAtom.getBondCount() == 3) {
                if(sgroup.getFreeAttachAtoms().length == 0){
                    throw new MolFormatException("Invalid attachment point information: not enough attachment points.");
                }
                SuperatomSgroupUtil.setCrossingBond(sgroup,
                                                    sgroup.getFreeAttachmentPointOrders(sgroup.getFreeAttachAtoms()[0])
                                                    .get(0), superAtom.getBond(freeBond));
            }
        }
    }

    private void readTemplateCtab(List<MDLTemplateAtomInfo> infos) throws IOException {
        MolImportX.readTemplateCtab(this, parseMrvVersion(), infos);
    }

    /**
     * A copy of the atom's bonds taken before they are removed, so the loop in
     * expandTemplateSuperatoms does not depend on the atom's changing bond list.
     */
    private static MolBond[] getBonds(MolAtom atom) {
        MolBond[] toReturn = new MolBond[atom.getBondCount()];
        for (int i = 0; i < atom.getBondCount(); i++) {
            toReturn[i] = atom.getBond(i);
        }
        return toReturn;
    }

    /**
     * The last space-separated token of the TEMPLATE line split on slashes, e.g. "AA/Gly/G" gives
     * class "AA", name "Gly" and alternate name "G".
     */
    private String[] readTemplateNameParts() {
        String[] titleParts = currentLine.split(" ");
        return titleParts[titleParts.length - 1].split("/");
    }

    private void applyReactionArrow(Molecule result) {
        RxnMolecule mol = RxnMolecule.getReaction(result);

        if (mol != null) {
            mol.setReactionArrow();
        }
    }

    /**
     * Reads the three header lines into data: 0 the name, 1 the dimension as an Integer (-1 when
     * absent), 2 the comment, 3 the energy or null; slot 4 stays null. Returns null when the
     * stream ends inside the header.
     */
    Object[] readHeaderBlock() throws IOException {
        Object[] data = new Object[5];
        String line;
        int dim = -1;

        for (int i = 0; i < 3; i++) {
            line = this.input.readLine();

            if (line == null) {
                return null;
            }
            if ((i == 0) || (i == 2)) {
                // A literal backslash followed by n in the name or comment line becomes a real
                // line break.
                data[i] = line.replace("\\n", "\n");
            } else if (i == 1) {
                // Second line: program name (columns 1-10), dimension
                // code "2D" or "3D" (columns 21-22) and energy
                // (columns 35-46).
                programLine = (line.length() > 10) ? line.substring(0, 10)
                                                : line;
                programLine = programLine.trim();
                if (line.length() >= 22) {
                    // Columns 21-22 (zero-based 20-21) hold for example "2D"; the digit before D
                    // is the dimension, and a value above 3 is dropped to -1.
                    if (line.charAt(21) == 'D') {
                        dim = line.charAt(20) - '0';

                        if (dim > 3) {
                            dim = -1;
                        }
                    }

                    // Energy is read from zero-based columns 34-45; a zero or unparsable value is
                    // stored as null, so no Energy property is set.
                    if (line.length() > 34) {
                        String ergInput = line.substring(34, Math.min(46, line.length())).trim();
                        Double ergOutput = null;

                        if (ergInput.length() > 0) {
                            try {
                                ergOutput = Double.valueOf(ergInput);
                                if (ergOutput.doubleValue() == 0.0) {
                                    ergOutput = null;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                        data[3] = ergOutput;
                    }
                }
            }
        }
        data[1] = new Integer(dim);

        return data;
    }

    /**
     * Returns true when currentLine is the $$$$ terminator, which then stays consumed; any other
     * line is put back for the next record. The flags must stay below 8 since they index FORMATS.
     */
    boolean readRecordTerminator(Molecule result, int flags) throws IOException {
        boolean sdF = false;
        MolInputStream in = this.input;
        String line = currentLine;

        if (line != null) {
            if (line.startsWith("$$$$")) {
                sdF = true;
            } else {
                in.putBackLine();
            }

            if (sdF) {
                flags |= FMT_SDF;
            }
            result.setInputFormat(FORMATS[flags]);
        }
        return sdF;
    }

    /**
     * Returns -1 when the stream ends before the counts line, otherwise the format flags of the
     * block. The header summary is applied to result after the counts line, atoms and bonds come
     * from fixed columns, and V3000 content is read once the property block reports version 3.
     */
    int readCtabBlock(Molecule result, Object[] headerBlockSummary, Object[] rlogicData, List<Integer> fragNos, List<String> fragLogic,
                          List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException, IOException, NumberFormatException {
        String name = (String) headerBlockSummary[0];
        int dim = ((Integer) headerBlockSummary[1]).intValue();
        String comment = (String) headerBlockSummary[2];
        Double energy = (Double) headerBlockSummary[3];
        int flags = formatFlags;

        if (readNextLine() == null) {
            return -1;
        }

        // The counts line must mention V2000 or V3000 or consist only of space-separated digit
        // groups, such as "  3  2".
        if (!(this.currentLine.contains("V2000") ||
              this.currentLine.contains("V3000") ||
              this.currentLine.matches("(\\s*(\\d)+)+"))) {
            throw new MolFormatException("Invalid header block.");
        }
        // Atoms, bonds and atom lists take three columns each from column 0; the chiral flag is at
        // zero-based columns 12-14.
        int atoms = readIntField(3);
        int bonds = readIntField(3);
        int atomLists = readIntField(3);
        this.column = 12; // chiral flag
        int absStereo = readIntField(3);

        result.clearForImport(formatNameForFlags(flags));
        result.setName(name);
        result.setComment(comment);
        result.setAbsStereo(absStereo != 0);
        // A missing or unreadable dimension from the header becomes 0; readAtomBlock later raises
        // it from the coordinates.
        result.setDim((dim >= 0) ? dim : 0);
        if (energy != null) {
            result.setProperty("Energy", energy.toString());
        }

        // rgAtom is shared by the atom and bond blocks: the atom block marks atoms, the bond block
        // flags double bonds between two marked atoms.
        if (atoms > 0) {
            boolean[] rgAtom = new boolean[atoms];

            flags = (flags | readAtomBlock(result, rgAtom) |
                     readBondBlock(result, rgAtom, bonds));
        } else if (bonds != 0) {
            throw new MolFormatException(
                    "Molfile contains bonds but no atoms");
        }

        readAtomListBlock(result, atomLists);

        readPropertyBlock(result, rlogicData, fragNos, fragLogic);
        // molfileVersion is set by readPropertyBlock, which stops at "M  V30 BEGIN CTAB".
        if (molfileVersion == 3) {
            flags |= FMT_V3;
            readCtab2V3(result, templateAtomInfo);
        }

        result.setInputFormat(formatNameForFlags(flags));

        return flags;
    }

    /**
     * In RDF mode the SDF bit is ignored: flags 5 give "csrdf:V3" there but FORMATS[5],
     * "csmol:V3", otherwise.
     */
    private String formatNameForFlags(int flags) {
        if (rdfMode) {
            String ctFmt = (flags & FMT_COMPRESSED) != 0 ? "csrdf" : "rdf";
            StringBuffer nameBuffer = new StringBuffer(ctFmt);

            if ((flags & FMT_V3) != 0) {
                nameBuffer.append(":V3");
            }
            return nameBuffer.toString();
        } else {
            return FORMATS[flags];
        }
    }

    /**
     * Only multiple S-groups need a correction; other types pass unchanged.
     */
    void applySgroupCorrections(Sgroup sg) {
        if (sg instanceof MultipleSgroup) {
            correctMultipleSgroup((MultipleSgroup) sg);
        }
    }

    /**
     * A null currentLine is accepted as end of input; otherwise the line must start with M  END or
     * $MOL and is consumed.
     */
    void checkMolfileEnd() throws MolFormatException, IOException {
        if (currentLine != null) {
            if (currentLine.startsWith("M  END") || currentLine.startsWith("$MOL")) {
                readNextLine();
            } else {
                throw new MolFormatException("Molfile does not end with M  END");
            }
        }
    }

    /**
     * Reads one atom per line. Lines of exactly 10 or 14 characters are packed, any other line
     * must have at least 32 characters. The dimension becomes 3 on any nonzero z, 0 when every
     * atom is at the origin, and at least 2 otherwise. Returns the format flags, with
     * FMT_COMPRESSED when any line was packed.
     */
    private int readAtomBlock(Molecule result, boolean[] rgAtom) throws MolFormatException, IOException, NumberFormatException {
        String symbol;
        int charge;
        int parity;
        int flags = formatFlags;
        int length = rgAtom.length;
        boolean allAtOrigin = true;

        for (int i = 0; i < length; i++) {
            readNextLine();

            int actLength = currentLine.length();

            // A packed line holds two (10 characters) or three (14 characters) 4-character
            // coordinates followed by a 2-character atom value.
            if (actLength == 10 || actLength == 14) {
                base64Encoding = true; // packed integer fields
            } else {
                base64Encoding = false;
                if (actLength < 32) {
                    throw new MolFormatException(
                            "Line too short in atom block.");
                }
            }

            boolean is2D;
            double atomX = readCoordinateField();
            double atomY = readCoordinateField();
            double atomZ = (actLength == 14 || !base64Encoding) ? readCoordinateField() : 0.0;

            // is2D is true only when both x and y are within 0.00005 of zero; a nonzero z clears
            // it below, so allAtOrigin stays true only when every atom sits at the origin.
            if (atomX > -0.00005 && atomX < 0.00005 && atomY > -0.00005 && atomY < 0.00005) {
                is2D = true;
            } else {
                is2D = false;
            }

            if (atomZ < -0.00005 || atomZ > 0.00005) {
                result.setDim(3);
                is2D = false;
            }
            allAtOrigin &= is2D;

            MolAtom atom;

            if (base64Encoding) {
                charge = 0;
                // The 12-bit atom value carries the atomic number in its low 7 bits and the parity
                // in bits 7 and 8; for hydrogen the whole value is also used for the isotope.
                int value = readIntField(2);
                int atno = OLD_ATNO_MAP[value & 127];
                parity = decodeMDLParity(value >> 7 & 3);
                atom = new MolAtom(atno);
                atom.setXYZ(atomX, atomY, atomZ);
                atom.setFlags(parity, 7);

                if (atno == 1) {
                    setHydrogenIsotope(atom, value);
                }
                flags |= FMT_COMPRESSED;
            } else {
                // The symbol sits in zero-based columns 31-33 and may be cut short by a short
                // line.
                symbol = this.currentLine.substring(31, (actLength < 34 ? actLength : 34)).trim();

                // A symbol that is not an element is kept as an alias on an atom of number 136.
                int atno = getAtomicNumberOf(symbol);
                if (atno == 0) { // unknown symbol: alias
                    atno = 136;
                }

                atom = new MolAtom(atno);
                if (atno == 136) {
                    atom.setAliasstr(convertMDL2Short(symbol));
                }

                atom.setForSpecIsotopeSymbol(symbol);
                atom.setXYZ(atomX, atomY, atomZ);

                this.column = 34;
                // The mass difference is added to the most frequent natural isotope of the
                // element, so 1 gives one more than that isotope; 0 leaves the mass unset.
                int massdiff = readIntField(2);
                if (massdiff != 0) {
                    atom.setMassno(
                            massdiff +
                                    PeriodicSystem.getMostFrequentNaturalIsotope(atno));
                }

                int cmo = readIntField(3);
                parity = readIntField(3);
                atom.setFlags(decodeMDLParity(parity), 7);

                int hyd = readIntField(3);
                if (hyd > 0) {
                    // the coded value is one higher than the H count
                    atom.setQProp("H", hyd - 1);
                }
                // A '1' at zero-based column 47 marks the atom in rgAtom.
                rgAtom[i] = ((actLength > 47) && (currentLine.charAt(47) == '1'));
                this.column = 48;
                int valence = readIntField(3);

                // A value of 0 becomes -1 (no valence given) and 15 becomes 0; other values are
                // kept, so 3 stays 3.
                switch (valence) {
                    case 0:
                        valence = -1; // No marking means don't care.
                        break;

                    case 15:
                        valence = 0;
                        break;
                }
                atom.setValenceProp(valence);
                charge = 0;

                // Codes 0 and 4 leave the charge at 0; M  CHG lines read later overwrite whatever
                // is set here.
                if ((cmo != 0) && (cmo != 4)) {
                    // charge codes 1..3 are +3..+1, 5..7 are -1..-3
                    charge = 4 - cmo;
                }

                this.column = 60;
                // A map number of -1 is stored as 0; the reaction stereo value follows in the next
                // three columns.
                int mapno = readIntField(3);

                if (mapno == -1) {
                    mapno = 0;
                }
                atom.setAtomMap(mapno);

                atom.setReactionStereo(readIntField(3));
            }
            atom.setCharge(charge);
            result.add(atom);
        }

        if (allAtOrigin) {
            result.setDim(0);
        } else if (result.getDim() < 2) {
            result.setDim(2);
        }
        return flags;
    }

    /**
     * The packed atom value is decoded into a mass number; only values of 2 or more are applied,
     * with the isotope symbol preferred.
     */
    private void setHydrogenIsotope(MolAtom atom, int value) {
        int massno = MolfileUtil.decodeHIsotopeMass(value);

        if (massno >= 2) {
            atom.setSpecIsotopeSymbolPreferred(true);
            atom.setMassno(massno);
        }
    }

    /**
     * Parity codes 1 to 3 pass through and every other value, including 0 and anything above 3,
     * becomes 0.
     */
    static int decodeMDLParity(int parityValue) {
        switch (parityValue) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Reads one bond per line; a line of exactly 5 characters is packed, any other must have at
     * least 9. The result type combines bond order, stereo, topology, reacting center and the
     * 0x200 flag. Returns the format flags.
     */
    private int readBondBlock(Molecule result, boolean[] rgAtom,
                              int numberOfBonds) throws MolFormatException, IOException, NumberFormatException {
        int flags = formatFlags;
        int atomCount = rgAtom.length;

        for (int i = 0; i < numberOfBonds; i++) {
            readNextLine();

            int actLength = this.currentLine.length();

            if (actLength == 5) {
                base64Encoding = true; // packed integer fields
            } else {
                base64Encoding = false;
                if (actLength < 9) {
                    throw new MolFormatException("Line too short in bond block.");
                }
            }

            int intCount = (base64Encoding) ? 2 : 3;
            // Only the low ten bits of each index are kept in both encodings, so indices above
            // 1023 wrap; 1-based indices must then lie within the atom count and differ from each
            // other.
            int index1 = readIntField(intCount) & 1023;
            int index2 = readIntField(intCount) & 1023;

            if ((index1 < 1) || (index1 > atomCount) ||
                (index2 < 1) || (index2 > atomCount) ||
                (index1 == index2)) {
                throw new MolFormatException(
                        "Invalid atom indices in bond definition (" + index1 +
                        ", " + index2 + ")");
            }

            --index1;
            --index2;

            int type;

            if (base64Encoding) {
                // The packed type character is a 6-bit value: the low three bits are the bond
                // order and the upper three the stereo code.
                type = readIntField(1);

                int stereoType = type >> 3;

                type = convertMolStereoToFlags(stereoType) | (type & 7);

                // rgAtom is only set from text atom lines, so packed atoms never trigger this
                // flag.
                if (rgAtom[index1] && rgAtom[index2] &&
                    ((type & 0xf) == 2)) {
                    type |= 0x200;
                }
                flags |= FMT_COMPRESSED;
            } else {
                int bondType = readIntField(3);
                // Type 8 is stored as 0; any type outside 1 to 8 is rejected.
                if (bondType == 8) {
                    bondType = 0;
                } else if ((bondType < 1) || (bondType > 8)) {
                    throw new MolFormatException(
                            "Bad bond type " + bondType);
                }

                int stereoType = convertMolStereoToFlags(readIntField(3));

                int topology = 0;
                int reactionStatus = 0;

                // Topology sits in zero-based columns 15-17 after three reserved columns, and the
                // reacting center code in 18-20; 1 and 2 map to 1024 and 2048, any other topology
                // to 0.
                if (currentLine.length() >= 18) {
                    this.column += 3; // reserved
                    topology = readIntField(3);
                    if (topology == 1) {
                        topology = 1024;
                    } else if (topology == 2) {
                        topology = 2048;
                    } else {
                        topology = 0;
                    }
                    this.column = 18;
                    reactionStatus = readIntField(3);
                    if (reactionStatus != 0) {
                        reactionStatus = convertTopology(reactionStatus);
                    }
                }
                type = bondType | stereoType | topology | reactionStatus;

                // double bond between two flagged atoms
                if (rgAtom[index1] && rgAtom[index2] && (bondType == 2)) {
                    type |= 0x200;
                }
            }

            MolAtom bondStartAtom = result.getAtom(index1);
            MolAtom bondEndAtom = result.getAtom(index2);

            result.add(new MolBond(bondStartAtom, bondEndAtom, type));
        }
        return flags;
    }

    /**
     * Maps reacting center codes to bond flags: -1 and 15 share a value, 1, 2, 4, 8 and 12 each
     * have their own, and any other code gives 0.
     */
    int convertTopology(int value) {
        int ret;

        switch (value) {
            case -1:
            case 15:
                ret = 20480;
                break;

            case 1:
                ret = 4096;
                break;

            case 2:
                ret = 24576;
                break;

            case 4:
                ret = 8192;
                break;

            case 8:
                ret = 12288;
                break;

            case 12:
                ret = 16384;
                break;

            default:
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Reads up to atomLists legacy atom list lines; a line whose first field is not a number, such
     * as "M  END", or whose index is below 1 is put back and ends the block early. Each line needs
     * T or F in column 5 (T also turns the atom into an atom of number 129) and a one-digit count
     * in column 10, so at most nine elements; "  5 T    3   6   7   8" gives atom 5 the list 6, 7,
     * 8.
     */
    private void readAtomListBlock(Molecule result, int atomLists) throws MolFormatException,
            IOException, NumberFormatException {
        MolInputStream in = this.input;
        int atomCount = result.getAtomCount();

        for (int i = 0; i < atomLists; i++) {
            if (readNextLine() == null) {
                return;
            }
            boolean oldBase64Encoding = this.base64Encoding;

            // Atom list fields are always plain text, so packed decoding is switched off while
            // they are read and the previous mode restored afterwards.
            this.base64Encoding = false;

            int index;

            try {
                index = readIntField(3);
            } catch (NumberFormatException e) { // No atom list definitions
                                                // follow, end.
                in.putBackLine();
                return;
            }

            this.base64Encoding = oldBase64Encoding;
            if (index < 1) { // Bad line. Probably no atom list
                                // definitions follow, end.
                in.putBackLine();
                return;
            }

            if (index <= atomCount) {
                MolAtom atom = result.getAtom(index - 1);
                char c = currentLine.charAt(4);

                if (c == 'T') {
                    atom.setAtno(129);
                } else if (c != 'F') {
                    throw new MolFormatException(
                            "T or F expected in column 5 of atom list block");
                }

                int numberOfListedAtoms = currentLine.charAt(9) - '0';
                int[] atnos = new int[numberOfListedAtoms];

                this.column = 10;
                this.base64Encoding = false;
                for (int j = 0; j < numberOfListedAtoms; j++) {
                    atnos[j] = readIntField(4);
                    if (atnos[j] < 0) {
                        this.base64Encoding = oldBase64Encoding;
                        throw new MolFormatException(
                                "Invalid atomic number " + atnos[j] +
                                " in atom list block");
                    }
                }
                this.base64Encoding = oldBase64Encoding;
                atom.setList(atnos);
            } else {
                throw new MolFormatException(
                        "atom index too in atom list block too large, " +
                        index + " > " + atomCount);
            }
        }
    }

    /**
     * Reads V2000 property lines, each dispatched by its first six characters, until $MOL, $DTYPE,
     * a data header, $$$$ or M  END, then resolves S-group parents, brackets, residues, attachment
     * points and leaving groups. Returns at once with molfileVersion 3 on M  V30 BEGIN CTAB,
     * before any S-group state is reset. The returned value is 0 in every path shown.
     */
    private int readPropertyBlock(Molecule result, Object[] rlogicData, List<Integer> fragNos,
                              List<String> fragLogic) throws MolFormatException, IOException, NumberFormatException {
        MolInputStream in = this.input;
        int chainFlags = 0;

        this.base64Encoding = false;
        this.column = 0;

        if (this.readNextLine() == null) {
            this.molfileVersion = 2;
            return chainFlags;
        }

        if (this.currentLine.equals("$$$$")) {
            this.molfileVersion = 2;
            return chainFlags;
        }

        if (this.currentLine.startsWith("M  V30 BEGIN CTAB")) {
            this.molfileVersion = 3;
            return chainFlags;
        }

        // S-group state is per record; these are reset only once a V2000 property block is known
        // to follow.
        this.sgroupCountDeclared = 0;
        this.sgroupList = null;
        this.sgroupArray = null;

        int atomCount = result.getAtomCount();

        boolean readingTemplate = false;
        // Residue indexes for SGroups
        int residueIndex = 0;

        // indices of the template data S-groups, removed after reading
        final List<Integer> templateSgroupIndices = new ArrayList<Integer>();

        // Collected from M  APO lines for non-legacy files and turned into R-group attachment
        // ligands after all other processing; each M  APO line replaces the map with a fresh one.
        Map<Integer, MolAtom> rGroupAttachments = null;

        while (!(this.currentLine.startsWith("$MOL") ||
                 this.currentLine.startsWith("$DTYPE "))) {
            if (this.currentLine.length() >= 6) {
                String cargo = this.currentLine.substring(0, 6);

                if (cargo.startsWith(">") || cargo.startsWith("$$$$")) {
                    break;
                }

                // The line after M  END is consumed: a $RXN line is put back for the reaction
                // reader, anything else stays in currentLine, where readRecordTerminator looks for
                // $$$$.
                if (cargo.equals("M  END")) {
                    String nextLine = readNextLine();

                    if ((nextLine != null) && nextLine.startsWith("$RXN")) {
                        in.putBackLine();
                    }
                    break;
                } else {
                    // Fields of property lines start after the six-character tag; the alias and
                    // value lines reset the column themselves.
                    this.column = 6;

                    if (cargo.startsWith("A  ")) {
                        readAliasLine(result, in, atomCount);
                    } else if (cargo.startsWith("V  ")) {
                        if(readAtomValues) {
                            readExtraLabel(result, atomCount);
                        }
                    } else if (cargo.equals("M  CHG")) {
                        readAtomCharges(result, atomCount);
                    } else if (cargo.equals("M  RAD")) {
                        readRadicals(result, atomCount);
                    } else if (cargo.equals("M  ISO")) {
                        readAtomMassNumbers(result, atomCount);
                    } else if (cargo.equals("M  LOG")) {
                        // M  LOG fills rlogicData with a fragment number and a logic string, which
                        // are appended to fragNos and fragLogic, so the caller must pass non-null
                        // lists.
                        readRlogicLine(0, false, rlogicData);
                        fragNos.add((Integer) rlogicData[0]);
                        fragLogic.add((String) rlogicData[1]);
                    } else if (cargo.equals("M  RGP")) {
                        readRgroupNumbers(result, atomCount);
                    } else if (cargo.equals("M  APO")) {
                        rGroupAttachments = readAttachmentPoints(result, chainFlags, atomCount);
                    } else if (cargo.equals("M  ALS")) {
                        readAtomAliasList(result, atomCount, cargo);
                    } else if (cargo.equals("M  LIN")) {
                        readLinkNodes(result, atomCount);
                    } else if (cargo.equals("M  SUB")) {
                        readSubstitutionCounts(result, atomCount);
                    } else if (cargo.equals("M  RBC")) {
                        readRingBondCounts(result, atomCount);
                    } else if (cargo.equals("M  UNS")) {
                        readUnsaturatedAtoms(result, atomCount);
                    } else if (cargo.equals("M  STY")) {
                        readSgroupTypes(result, cargo);
                    } else if (cargo.equals("M  SPL")) {
                        readSgroupParents();
                    } else if (cargo.equals("M  SNC")) {
                        readSgroupSubscripts();
                    } else if (cargo.equals("M  SBT")) {
                        readSgroupBracketList();
                    } else if (cargo.equals("M  SST")) {
                        readSgroupSubtypeList(cargo);
                    } else if (cargo.equals("M  SMT")) {
                        readSgroupSubscriptLine();
                    } else if (cargo.equals("M  SAP")) {
                        readSuperatomAttachments(result);
                    } else if (cargo.equals("M  SCN")) {
                        readSgroupConnectivityList(cargo);
                    } else if (cargo.equals("M  SDS")) {
                        readSgroupExpansionList();
                    } else if (cargo.equals("M  SAL")) {
                        readSgroupAtomList(result, atomCount);
                    } else if (cargo.equals("M  SPA")) { // Only for
                                                            // MULTIPLE
                                                            // Group
                        readRepeatingUnitAtoms(result, atomCount);
                    } else if (cargo.equals("M  SBL")) {
                        readSgroupBondList(result);
                    } else if (cargo.equals("M  CRS")) {
                        readCrossingBonds(result);
                    } else if (cargo.equals("M  SDI")) {
                        readBracketCoordinates(result);
                    } else if (cargo.equals("M  SDT")) {
                        // Template data fields are not read as data S-groups: their index is kept
                        // for removal later and the M  SDD line that follows is skipped once
                        // through readingTemplate.
                        if (!(currentLine.contains("SMMX:") ||
                              currentLine.contains("MDL_RESIDUE_ATTACHMENT_ORDER"))) {
                            readSgroupDataField();
                        } else {
                            readingTemplate = true;
                            templateSgroupIndices.add(Integer.valueOf(readSgroupIndex()));
                        }
                    } else if (cargo.equals("M  SDD")) {
                        if (readingTemplate) {
                            readingTemplate = false;
                        } else {
                            readSgroupDataValue();
                        }
                    } else if (cargo.equals("M  SCD")) {
                        readSgroupDataLine(false);
                    } else if (cargo.equals("M  SED")) {
                        readSgroupDataLine(true);
                    } else if (cargo.equals("M  MRV")) {
                        if (skipMrvBlocks == false) {
                            parseMrvLine(result, atomCount, cargo);
                        }
                    } else if (cargo.equals("M  SCL")) {
                        readSgroupRole(result, cargo);
                    }
                }
            }

            if (this.readNextLine() == null) {
                break;
            }
        }

        // Parent links, attachment parents and reparenting of S-groups with empty parents are
        // resolved only after the loop, when every M  SPL and M  SAL line has been read.
        MolImportUtil.setSgroupParentSgroups(result);
        MolImportUtil.fixAttachParentsFromHierarchy(result);
        // clean up S-groups with empty parents
        MolImportUtil.reparentEmptySgroups(result);

        // init brackets (they should be in the right place by now)
        MolImportUtil.recalcBrackets(result, 1.54 / (4 * bondLengthScale));

        if (sgroupArray != null) {
            for (int i = 0; i < sgroupArray.length; i++) {
                Sgroup sgroup = sgroupArray[i];

                if (sgroup != null) {
                    if (sgroup.getParentSgroup() == null) {
                        // Top-level S-groups get consecutive residue numbers in S-group number
                        // order, starting at 0, and their children share the parent's number.
                        setResidues(sgroup, residueIndex++);
                    }
                    applySgroupCorrections(sgroup);

                    // S-groups with no atoms other than data S-groups are added to the molecule,
                    // to the root of an R-group molecule.
                    if (sgroup.getAtomCount() == 0 && !(sgroup instanceof DataSgroup)) {
                        if (result instanceof RgMolecule) {
                            ((RgMolecule) result).getRoot().addSgroup(sgroup, true);
                        } else {
                            result.addSgroup(sgroup, true);
                        }
                    }
                }

                if (sgroup instanceof SuperatomSgroup) {
                    SuperatomSgroup superAtom = (SuperatomSgroup) sgroup;

                    superAtom.calculateAttachmentPoints();
                    // Under the Fsg option, superatoms with more than two computed attachment
                    // points are queued for ungrouping in readMol.
                    if (fixSgroups && superAtom.getAttachmentPointCount() > 2) {
                        sgroupList.add(sgroup);
                    }
                }
            }
        }

        // molfileVersion reaches 2 only here and in the early returns above, so it is 3 only when
        // a V3000 connection table follows.
        this.molfileVersion = 2;
        removeSgroupsAt(result, templateSgroupIndices);
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            MolImportX.createLeavingGroup(result, leavingGroupSgroups);
            applyDictionaryLeavingGroups();
        }

        if (rGroupAttachments != null) {
            // Convert the collected M APOs to R# labels
            for (Map.Entry<Integer, MolAtom> entry : rGroupAttachments.entrySet()) {
                addRgroupAttachments(entry.getValue(), entry.getKey());
            }
        }
        leavingGroupSgroups.clear();

        return chainFlags;
    }

    /**
     * Removes the S-groups at the given 1-based indices after detaching their children; each
     * removal shifts the later S-groups down by one, which the running offset subtracts, so the
     * indices must be in ascending order.
     */
    private void removeSgroupsAt(Molecule result, List<Integer> indices) {
        int position = 0;

        for (Integer index : indices) {
            Sgroup sgroup = result.getSgroup(index.intValue() - position);

            for (int i = sgroup.getChildSgroupCount() - 1; i >= 0; i--) {
                sgroup.removeChildSgroup(sgroup.getChildSgroup(i));
            }
            result.ungroupSgroup(sgroup);
            position++;
        }
    }

    /**
     * M  SCL line: the role text after the S-group index decides the handling. LGRP queues the
     * S-group as a leaving group; AA and XLINKAA turn it into an amino acid S-group where needed,
     * replacing it in sgroupArray and, for R-group molecules, in the molecule, and queue it for
     * the amino acid dictionary; DNA and RNA queue it for their dictionaries. Other roles do
     * nothing.
     */
    private String readSgroupRole(Molecule result, String sVal) throws MolFormatException {
        int sgroupIndex = readSgroupIndex();
        Sgroup sgroup = sgroupArray[sgroupIndex];
        String role = this.currentLine.substring(column + 1);

        if ("LGRP".equals(role)) {
            leavingGroupSgroups.add(sgroup);
        } else if ("AA".equals(role)) {
            if (!(sgroup instanceof AminoAcidSgroup)) {
                sgroup = SuperatomSgroupUtil.transform(
                        (SuperatomSgroup) sgroup);
                int index = result.indexOf(sgroupArray[sgroupIndex]);

                if ((result instanceof RgMolecule) && (index != -1)) {
                    MoleculeUtil.setSgroup(result, sgroup, index);
                }
                sgroupArray[sgroupIndex] = sgroup;
            }
            residueSgroups.add(sgroup);
            residueDictionaryNames.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
        } else if ("XLINKAA".equals(role)) {
            if (!(sgroup instanceof AminoAcidSgroup)) {
                sgroup = SuperatomSgroupUtil.transform(
                        (SuperatomSgroup) sgroup);
                int index = result.indexOf(sgroupArray[sgroupIndex]);

                if ((result instanceof RgMolecule) && (index != -1)) {
                    MoleculeUtil.setSgroup(result, sgroup, index);
                }
                sgroupArray[sgroupIndex] = sgroup;
            }
            residueSgroups.add(sgroup);
            residueDictionaryNames.add(ResidueRecognizer.DictionaryName.AMINO_ACID);
        } else if ("DNA".equals(role)) {
            residueSgroups.add(sgroup);
            residueDictionaryNames.add(ResidueRecognizer.DictionaryName.DNA);
        } else if ("RNA".equals(role)) {
            residueSgroups.add(sgroup);
            residueDictionaryNames.add(ResidueRecognizer.DictionaryName.RNA);
        }

        return sVal;
    }

    /**
     * M  MRV line with a four-character subtype in zero-based columns 6-9: SMA applies the SMARTS
     * text from column 15 to the atom indexed in columns 10-13, CTU sets bond flag 256 under mask
     * 448 on each listed bond, and SDD sets a data S-group's context from a 4-character field.
     * Other subtypes are ignored.
     */
    private String parseMrvLine(Molecule result, int atomCount, String sVal) throws MolFormatException {
        String flag = currentLine.substring(6, 10);
        int applyFlags = 0;

        if (flag.equals(" SMA")) {
            this.column = 10;
            int atomIndex = readIntField(4);

            if ((atomIndex > atomCount) || (atomIndex < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M MRV SMA\". Atomcount: " +
                        atomCount + ", referenced atom: " + atomIndex);
            }
            MolAtom atom = result.getAtom(atomIndex - 1);

            sVal = currentLine.substring(15);

            SmartsAtomQuerifier.setSMARTS(atom,
                                          sVal);
            // After SMARTS is applied, aromaticity query 0 is set on atoms that have an aromatic
            // bond.
            if (atom.hasAromaticBond()) {
                atom.setQueryAromaticity(0);
            }
        } else if (flag.equals(" CTU")) {
            applyFlags = 256;
        }else if (flag.equals(" SDD")) {
            this.column += flag.length();
            int sgroupIndex = readSgroupIndex();

            DataSgroup dsg = (DataSgroup)sgroupArray[sgroupIndex];
            dsg.setContext(Integer.parseInt(readTextField(4).trim()));
        }
        if (applyFlags != 0) {
            this.column = 10;
            int bc = readIntField(3);

            while (bc > 0) {
                int bondIndex = readIntField(4);

                if ((bondIndex > result.getBondCount()) || (bondIndex < 1)) {
                    throw new MolFormatException(
                            "Invalid bond reference in section: \"M MRV\". Bondcount: " +
                            result.getBondCount() + ", referenced bond: " +
                            bondIndex);
                }
                result.getBond(bondIndex - 1)
                        .setFlags(applyFlags, 448);
                bc--;
            }
        }

        return sVal;
    }

    /**
     * M  SCD and M  SED text is joined into data lines: after an SCD line the next text is
     * appended to the last data line, and an SED line closes it. For a new S-group, SCD "abc", SCD
     * "def", SED "gh" give one line "abcdefgh", and a following SCD starts a second line.
     */
    private void readSgroupDataLine(boolean isLong) throws MolFormatException {
        int index = readSgroupIndex();
        DataSgroup dsg = (DataSgroup) sgroupArray[index];

        this.column++;

        String dataLine = readTextField(-1);
        int lastDataLineIndex = dsg.getDataLineCount() - 1;

        if (!continuedDataLine && (lastDataLineIndex != -1)) {
            dsg.setDataLine(lastDataLineIndex,
                                dsg.getDataLine(lastDataLineIndex) + dataLine);
        } else {
            dsg.addDataLine(dataLine);
        }
        continuedDataLine = isLong;
    }

    /**
     * M  SDD line: the display details start after the S-group index and one space; reading them
     * also closes any open data line.
     */
    private void readSgroupDataValue() throws MolFormatException {
        int index = readSgroupIndex();
        DataSgroup dsg = (DataSgroup) sgroupArray[index];
        this.column++;
        readDataSgroupDetails(dsg, (String) null);
        continuedDataLine = false;
    }

    /**
     * M  SDT line: after the index and one space come the field name (30 columns), field type (2),
     * units (20), query code (2) and the query operator to the end of the line; empty or missing
     * units, code and operator are not stored.
     */
    private void readSgroupDataField() throws MolFormatException {
        int index = readSgroupIndex();
        DataSgroup dsg = (DataSgroup) sgroupArray[index];

        this.column++;
        dsg.setFieldName(readTextField(30));
        dsg.setFieldType(readTextField(2));

        String units = readTextField(20);

        if ((units != null) && !units.equals("")) {
            dsg.setUnits(units);
        }

        String qcode = readTextField(2);

        if ((qcode != null) && !qcode.equals("")) {
            dsg.setQueryCode(qcode);
        }

        String qop = readTextField(-1);

        if ((qop != null) && !qop.equals("")) {
            dsg.setQueryOp(qop);
        }
    }

    /**
     * M  SDI line: after the index, a three-column count is skipped and two 10-column x, y pairs
     * give the bracket ends; they are applied with offset 1.54 / (4 × scale) except on superatoms,
     * whose coordinates are ignored.
     */
    private void readBracketCoordinates(Molecule result) throws MolFormatException {
        int index = readSgroupIndex();
        readIntField(3); // skip it

        DPoint3[] v = new DPoint3[2];

        v[0] = new DPoint3();
        v[0].x = readCoordinateField();
        v[0].y = readCoordinateField();
        v[1] = new DPoint3();
        v[1].x = readCoordinateField();
        v[1].y = readCoordinateField();

        if (sgroupArray[index] instanceof SuperatomSgroup) {
            // Superatom coordinates are ignored
            return;
        }

        MolImportUtil.readBrackets(sgroupArray[index], v, false, 1.54 / (4 * bondLengthScale));
    }

    /**
     * M  CRS line: only repeating unit S-groups are handled; the 1-based bond indices become start
     * crossing bonds, stored until M  SBL supplies the end bonds or added at once when the end
     * bonds were already read.
     */
    private void readCrossingBonds(Molecule result) throws MolFormatException {
        int index = readSgroupIndex();

        if (sgroupArray[index] instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sgroup = (RepeatingUnitSgroup) sgroupArray[index];
            ArrayList<MolBond> crossingBonds = new ArrayList<MolBond>();

            int bondsLeft = readIntField(3);

            while (bondsLeft-- > 0) {
                int ind = readIntField(4);

                if ((ind > result.getBondCount()) || (ind < 1)) {
                    throw new MolFormatException(
                            "Invalid bond reference in row: \"M CRS\". Bondcount: " +
                            result.getBondCount() + ", referenced bond: " +
                            ind);
                }
                crossingBonds.add(result.getBond(ind - 1));
            }

            if (sgroupEndBonds.get(index) != null) {
                sgroup.addCrossingBonds(
                        crossingBonds,
                        sgroupEndBonds.get(index));
            } else { // end bonds not read yet
                sgroupStartBonds.put(index, crossingBonds);
            }
        }
    }

    /**
     * M  SBL line: bond indices are not range-checked here. For repeating units they are appended
     * in reverse line order to the end bond list, and crossing bonds are added when start bonds
     * exist or the connectivity is 0.
     */
    private void readSgroupBondList(Molecule result) throws MolFormatException {
        int index = readSgroupIndex();
        Sgroup sgroup = sgroupArray[index];
        MolBond[] bondList = readBondList(result);

        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsgroup = (RepeatingUnitSgroup) sgroup;

            if ((bondList.length > 0) && (sgroupEndBonds.get(index) == null)) {
                sgroupEndBonds.put(index, new ArrayList<MolBond>());
            }

            for (int i = bondList.length - 1; i >= 0; i--) {
                sgroupEndBonds.get(index).add(bondList[i]);
            }

            if ((sgroupStartBonds.get(index) != null) ||
                (rsgroup.getConnectivity() == 0)) {
                rsgroup.addCrossingBonds(sgroupStartBonds.get(index), sgroupEndBonds.get(index));
            }
        }
    }

    /**
     * M  SPA line: only for S-groups of type 1, which createSgroup builds as multiple S-groups;
     * each listed atom becomes a member and a repeating unit atom.
     */
    private void readRepeatingUnitAtoms(Molecule result, int atomCount) throws MolFormatException {
        int index = readSgroupIndex();

        if (sgroupArray[index].getType() == 1) {
            MultipleSgroup sgroup = (MultipleSgroup) sgroupArray[index];

            int atomsLeft = readIntField(3);

            while (atomsLeft > 0) {
                int ind = readIntField(4);

                if ((ind > atomCount) || (ind < 1)) {
                    throw new MolFormatException(
                            "Invalid atom reference in row: \"M SPA\". Atomcount: " +
                            atomCount + ", referenced atom: " + atomsLeft);
                }
                MolAtom atom = result.getAtom(ind - 1);

                result.setSgroupParent(atom, sgroup, true);
                sgroup.setRepeatingUnitAtom(atom, true);
                atomsLeft--;
            }
        }
    }

    /**
     * M  SAL line: adds each listed 1-based atom to the S-group; an index outside the atom count
     * throws.
     */
    private void readSgroupAtomList(Molecule result, int atomCount) throws MolFormatException {
        int index = readSgroupIndex();
        Sgroup sgroup = sgroupArray[index];

        int atomsLeft = readIntField(3);

        while (atomsLeft > 0) {
            int ind = readIntField(4);

            if ((ind > atomCount) || (ind < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M SAL\". Atomcount: " +
                        atomCount + ", referenced atom: " + ind);
            }
            result.setSgroupParent(result.getAtom(ind - 1), sgroup, true);
            atomsLeft--;
        }
    }

    /**
     * Only the EXP form of M  SDS is read; the count starts at column 10 and each listed S-group
     * is kept expanded.
     */
    private void readSgroupExpansionList() throws MolFormatException {
        if (currentLine.startsWith("M  SDS EXP")) {
            this.column = 10;

            for (int sgroupsLeft = readIntField(3);
                    sgroupsLeft > 0; sgroupsLeft--) {
                int index = readSgroupIndex();

                Sgroup sgroup = sgroupArray[index];

                if (keepExpandedSgroups == null) {
                    keepExpandedSgroups = new HashSet<Sgroup>();
                }
                keepExpandedSgroups.add(sgroup);
            }
        }
    }

    /**
     * M  SCN line: each entry is an S-group index, a space and up to three characters trimmed and
     * cut at the line end; HH, HT and EU map to 1, 2 and 0, and anything else throws. Returns the
     * last code read.
     */
    private String readSgroupConnectivityList(String sName) throws MolFormatException {
        for (int sgroupsLeft = readIntField(3);
                sgroupsLeft > 0; sgroupsLeft--) {
            int index = readSgroupIndex();
            Sgroup sgroup = sgroupArray[index];
            int cs = column + 1;
            int ce;

            ce = cs + 3;
            if (ce > currentLine.length()) {
                ce = currentLine.length();
            }
            sName = currentLine.substring(cs, ce).trim();
            column = ce;
            sgroup.setConnectivity(readSgroupConnectivity(sName));
        }
        return sName;
    }

    /**
     * M  SMT line: everything after the index and one space is the subscript, converted as
     * setSgroupSubscript describes.
     */
    private String readSgroupSubscriptLine() throws MolFormatException {
        int index = readSgroupIndex();
        Sgroup sgroup = sgroupArray[index];
        String name = this.currentLine.substring(this.column + 1);

        setSgroupSubscript(sgroup, name);

        return name;
    }

    /**
     * M  SST line: each entry is an index, a space and a three-character subtype code; the subtype
     * table maps ALT, RAN and BLO, and anything else throws.
     */
    private String readSgroupSubtypeList(String sName) throws MolFormatException {
        for (int sgroupsLeft = readIntField(3);
                sgroupsLeft > 0; sgroupsLeft--) {
            int index = readSgroupIndex();
            Sgroup sgroup = sgroupArray[index];
            int cs = this.column + 1;
            int ce = cs + 3;

            sName = this.currentLine.substring(cs, ce);
            this.column = ce;

            Integer subtype = readSubtype(sName);

            if (subtype == null) {
                throw new MolFormatException(
                        "Unknown S-group subtype \"" + sName + "\"");
            } else {
                sgroup.setSubType(subtype.intValue());
            }
        }

        return sName;
    }

    /**
     * M  SBT line: entries are index and a 4-column flag; only flag 1 puts the S-group into
     * bracketedSgroups.
     */
    private void readSgroupBracketList() throws MolFormatException {
        if (bracketedSgroups == null) {
            bracketedSgroups = new ArrayList<Sgroup>();
        }

        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readSgroupIndex();
            int visible = readIntField(4);

            if (visible == 1) {
                bracketedSgroups.add(sgroupArray[index]);
            }
        }
    }

    /**
     * M  SNC line: each S-group's subscript becomes "c" followed by the number, so 3 gives "c3".
     */
    private void readSgroupSubscripts() throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readSgroupIndex();
            int subscript = readIntField(4);
            Sgroup sgroup = sgroupArray[index];

            sgroup.setSubscript("c" + Integer.toString(subscript));
        }
    }

    /**
     * M  SPL line: each entry is a child index then its parent index, and the child is added to
     * the parent; both must refer to allocated slots.
     */
    private void readSgroupParents() throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readSgroupIndex();
            int sl = readSgroupIndex();
            Sgroup sgroup = sgroupArray[index];

            sgroupArray[sl].addChildSgroup(sgroup);
        }
    }

    /**
     * M  STY line: each entry is a 1-based S-group number and a three-letter type. The first entry
     * allocates index + 16 slots with the bond maps and sgroupList; a later number beyond the
     * array doubles it to 2 × (index + 1). For example number 3 first gives 18 slots and a
     * declared count of 3, then number 20 needs index 19, so the array grows to 40 and the count
     * becomes 20.
     */
    private String readSgroupTypes(Molecule result, String sName) throws MolFormatException {
        for (int sgroupsLeft = readIntField(3); sgroupsLeft > 0; sgroupsLeft--) {
            int index = readIntField(4);

            if (index < 1) {
                throw new MolFormatException("Bad S-group number " + index);
            }
            --index;

            if (sgroupArray == null) {
                int toAllocate = index + 16;

                sgroupArray = new Sgroup[toAllocate];
                sgroupCountDeclared = index + 1;

                sgroupEndBonds = new HashMap<Integer, ArrayList<MolBond>>(index + 16);
                sgroupStartBonds = new HashMap<Integer, ArrayList<MolBond>>(index + 16);
                sgroupList = new ArrayList<Sgroup>();
            } else if (index >= sgroupArray.length) {
                Sgroup[] newArray = new Sgroup[2 * (index + 1)];

                System.arraycopy(sgroupArray, 0, newArray, 0, sgroupArray.length);
                sgroupArray = newArray;
                sgroupCountDeclared = index + 1;
            } else if (index >= sgroupCountDeclared) {
                sgroupCountDeclared = index + 1;
            }

            int cs = column + 1;
            int ce = cs + 3;

            sName = currentLine.substring(cs, ce);
            this.column = ce;

            // Unknown type codes throw; known ones become new S-groups through createSgroup.
            Integer sgType = MolfileUtil.getSgroupType(sName);

            if (sgType == null) {
                throw new MolFormatException(
                        "Unknown S-group type \"" + sName + "\"");
            }

            Sgroup sgroup = createSgroup(result, sgType.intValue());
            sgroupArray[index] = sgroup;
        }

        return sName;
    }

    /**
     * M  UNS line: atom and value pairs; a nonzero value sets query property "u" and 0 leaves the
     * atom unchanged.
     */
    private void readUnsaturatedAtoms(Molecule result, int atomCount) throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readIntField(4);

            if ((index > atomCount) || (index < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M UNS\". Atomcount: " +
                        atomCount + ", referenced atom: " + index);
            }
            MolAtom atom = result.getAtom(index - 1);
            int on = readIntField(4);

            if (on != 0) {
                atom.setQProp("u", on);
            }
        }
    }

    /**
     * M  RBC line: a value of -1 is stored as ring bond count 0, 0 sets nothing, and any other
     * value is stored as is.
     */
    private void readRingBondCounts(Molecule result, int atomCount) throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readIntField(4);

            if ((index > atomCount) || (index < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M RBC\". Atomcount: " +
                        atomCount + ", referenced atom: " + index);
            }
            MolAtom atom = result.getAtom(index - 1);
            int rbc = readIntField(4);

            if (rbc != 0) {
                if (rbc == -1) {
                    rbc = 0;
                }

                atom.setQProp("rb", rbc);
            }
        }
    }

    /**
     * M  SUB line: same rules as ring bond counts, under query property "s".
     */
    private void readSubstitutionCounts(Molecule result, int atomCount) throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int index = readIntField(4);

            if ((index > atomCount) || (index < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M SUB\". Atomcount: " +
                        atomCount + ", referenced atom: " + index);
            }
            MolAtom atom = result.getAtom(index - 1);
            int sc = readIntField(4);

            if (sc != 0) {
                if (sc == -1) {
                    sc = 0;
                }

                atom.setQProp("s", sc);
            }
        }
    }

    /**
     * M  LIN line: atom, repetition count and two 1-based outer atom references, each turned into
     * the link node's ligand index; a reference of 0 becomes -1, meaning none.
     */
    private void readLinkNodes(Molecule result, int atomCount) throws MolFormatException {
        for (int stuffLeft = readIntField(3); stuffLeft > 0; stuffLeft--) {
            int atomRef = readIntField(4);
            int repCount = readIntField(4);

            if ((atomRef > atomCount) || (atomRef < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M LIN\". Atomcount: " +
                        atomCount + ", referenced atom: " + atomRef);
            }

            MolAtom atom = result.getAtom(atomRef - 1);

            atom.setMaxRepetitions(repCount);

            int ref = readIntField(4) - 1;
            int outerIndex1 = (ref == -1) ? -1 : atom.getLigandIndex(result.getAtom(ref));

            atom.setLinkNodeOuterAtom(0, outerIndex1);

            ref = readIntField(4) - 1;

            int outerIndex2 = (ref == -1) ? -1 : atom.getLigandIndex(result.getAtom(ref));

            atom.setLinkNodeOuterAtom(1, outerIndex2);
        }

    }

    /**
     * M  ALS line: atom index in columns 7-10, count in 11-13, T or F at zero-based column 14 (T
     * also sets atomic number 129), then 4-character symbols from column 16. D, T and symbols that
     * are neither elements nor generic atoms throw; generic symbols are expanded by
     * addQueryAtomSymbolsAsList. Returns the last symbol read.
     */
    private String readAtomAliasList(Molecule result, int atomCount, String sVal) throws MolFormatException {
        int index = readIntField(4);

        if ((index > atomCount) || (index < 1)) {
            throw new MolFormatException(
                    "Invalid atom reference in row \"M ALS\". Atomcount: " + atomCount + ", " +
                    "referenced atom: " + index);
        }
        MolAtom atom = result.getAtom(index - 1);
        int listElements = readIntField(3);
        IntVector alist = new IntVector(listElements);
        char c = currentLine.charAt(14);

        if (c == 'T') {
            atom.setAtno(129);
        } else if (c != 'F') {
            throw new MolFormatException("Error at \"M  ALS\"");
        }

        for (int i = 0; i < listElements; ++i) {
            // Symbol i starts at 16 + 4i, so the second symbol occupies zero-based columns 20-23;
            // the last may be shorter when the line ends.
            int pos = 16 + (i << 2);

            if (pos + 4 < currentLine.length()) {
                sVal = currentLine.substring(pos, pos + 4);
            } else {
                sVal = currentLine.substring(pos);
            }

            if (isUnsupportedAtomSymbol(sVal)) {
                throw new MolFormatException("Not supported atom symbol in atom list definition: " + sVal);
            }

            int atomicNumber = getAtomicNumberOf(sVal);

            if (atomicNumber == 0) { // handle special symbols
                addQueryAtomSymbolsAsList(atom, alist, sVal);
            } else {
                alist.add(atomicNumber);
            }

        }

        atom.setList(alist.toArray());

        return sVal;
    }

    /**
     * D and T are rejected before the element lookup; other symbols are accepted when they are
     * elements in any letter case or generic atom symbols.
     */
    private boolean isUnsupportedAtomSymbol(String sVal) {
        sVal = sVal.trim();
        if (sVal.equals("D") || sVal.equals("T")) {
            return true; // D and T are not supported
        } else {
            if (getAtomicNumberOf(sVal) != 0 || AtomSymbol.isGenericAtom(sVal)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * For an atom of number 128 the generic symbol's elements are added; for any other atom every
     * number from 1 to 108 not in the generic list is added. binarySearch requires the generic
     * list to be sorted ascending.
     */
    private static void addQueryAtomSymbolsAsList(MolAtom matom, IntVector alist, String symbol) {
        // Query symbols are translated to atom lists.

        int[] atnolist = AtomSymbol.getGenericAtomAsList(symbol);

        if (atnolist != null) {
            // list atom: add the elements of the generic atom
            if (matom.getAtno() == 128) {
                for (int i = 0; i < atnolist.length; i++) {
                    alist.add(atnolist[i]);
                }
            }
            // otherwise add all elements not in the generic atom
            else {
                for (int i = 1; i < 109; i++) {
                    if (Arrays.binarySearch(atnolist, i) < 0) {
                        alist.add(i);
                    }
                }
            }
        }

    }

    /**
     * Parses the attachment points from the APO section of the file. For legacy files the attachment points are set
     * on the atoms, otherwise the atoms are collected by attachment point number.
     *
     * @param result    The molecule representing the file.
     * @param flags     Not used.
     * @param atomCount The number of atoms on the molecule.
     * @return the atoms by attachment point number
     * @throws MolFormatException on an invalid atom reference
     */
    private Map<Integer, MolAtom> readAttachmentPoints(Molecule result, int flags, int atomCount) throws MolFormatException {
        // The loop reads atom and attachment point pairs; in the non-legacy map a repeated
        // attachment point number keeps only its last atom.
        final boolean version = isLegacyVersion();
        Map<Integer, MolAtom> apoAtoms = new HashMap<Integer, MolAtom>();
        int remainingLines = readIntField(3);

        while (remainingLines > 0) {
            int rowAtomNo = readIntField(4);
            int rowAPNo = readIntField(4);

            if ((rowAtomNo > atomCount) || (rowAtomNo < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M APO\". Atomcount: " +
                                atomCount + ", referenced atom: " + rowAtomNo);
            }
            MolAtom atom = result.getAtom(rowAtomNo - 1);

            if (version) {
                atom.setAttach(rowAPNo);
            } else {
                apoAtoms.put(rowAPNo, atom);
            }
            remainingLines--;
        }
        return apoAtoms;
    }


    /**
     * M  RGP line: each atom and R-group number pair sets the atom's R-group; the atom index is
     * checked, the number is not.
     */
    private void readRgroupNumbers(Molecule result, int atomCount) throws
            MolFormatException {
        int remainingLines = readIntField(3);

        while (remainingLines > 0) {
            int rowAtomNo = readIntField(4);
            int rowRgroupNo = readIntField(4);

            if ((rowAtomNo > atomCount) || (rowAtomNo < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M RGP\". Atomcount: " +
                        atomCount + ", referenced atom: " + rowAtomNo);
            }
            MolAtom atom = result.getAtom(rowAtomNo - 1);

            atom.setRgroup(rowRgroupNo);

            remainingLines--;
        }
    }

    /**
     * M  ISO line: the value is an absolute mass number and replaces any mass set from the atom
     * block's difference.
     */
    private void readAtomMassNumbers(Molecule result, int atomCount) throws
            MolFormatException {
        int remainingLines = readIntField(3);

        while (remainingLines > 0) {
            int rowAtomNo = readIntField(4);

            if ((rowAtomNo > atomCount) || (rowAtomNo < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M ISO\". Atomcount: " +
                        atomCount + ", referenced atom: " + rowAtomNo);
            }
            int rowMassNo = readIntField(4);
            MolAtom atom = result.getAtom(rowAtomNo - 1);

            atom.setMassno(rowMassNo);

            remainingLines--;
        }
    }

    /**
     * M  RAD line: each atom's code passes through setRadical.
     */
    private void readRadicals(Molecule result, int atomCount) throws
            MolFormatException {
        int remainingLines = readIntField(3);

        while (remainingLines > 0) {
            int rowAtomNo = readIntField(4);

            if ((rowAtomNo > atomCount) || (rowAtomNo < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M RAD\". Atomcount: " +
                        atomCount + ", referenced atom: " + rowAtomNo);
            }
            int atmRad = readIntField(4);

            MolAtom atom = result.getAtom(rowAtomNo - 1);

            setRadical(atom, atmRad);
            remainingLines--;
        }
    }

    /**
     * M  CHG line: charges given here replace the ones decoded from the atom block.
     */
    private void readAtomCharges(Molecule result, int atomCount) throws
            MolFormatException {
        int remainingLines = readIntField(3);

        while (remainingLines > 0) {
            int rowAtomNo = readIntField(4);

            if ((rowAtomNo > atomCount) || (rowAtomNo < 1)) {
                throw new MolFormatException(
                        "Invalid atom reference in row: \"M CHG\". Atomcount: " +
                        atomCount + ", referenced atom: " + rowAtomNo);
            }
            MolAtom atom = result.getAtom(rowAtomNo - 1);
            int atmCharge = readIntField(4);

            atom.setCharge(atmCharge);
            remainingLines--;
        }
    }

    /**
     * "V" line: atom index in zero-based columns 3-5, label from column 7 to the end of the line.
     */
    private void readExtraLabel(Molecule result, int atomCount) throws
            MolFormatException {

        this.column = 3;
        int atomNo = readIntField(3);

        if ((atomNo > atomCount) || (atomNo < 1)) {
            throw new MolFormatException(
                    "Invalid atom reference in row: \"V ...\". AtomCount: " +
                    atomCount + ", referenced atom: " + atomNo);
        }
        MolAtom atom = result.getAtom(atomNo - 1);

        atom.setExtraLabel(currentLine.substring(this.column + 1));
    }

    /**
     * "A" line: the atom index is on this line and the alias text on the next, read directly from
     * the stream so currentLine stays on the A line and the property loop continues after the
     * alias. A quoted alias longer than two characters on an atom of number 131 loses its quotes,
     * and such atoms and special generic aliases get number 136.
     */
    private String readAliasLine(Molecule result, MolInputStream in, int atomCount) throws MolFormatException, IOException {
        this.column = 3;
        int atomNo = readIntField(3);

        if ((atomNo > atomCount) || (atomNo < 1)) {
            throw new MolFormatException(
                    "Invalid atom reference in row: \"A ...\". Atomcount: " +
                    atomCount + ", referenced atom: " + atomNo);
        }

        MolAtom atom = result.getAtom(atomNo - 1);
        String sVal = in.readLine();

        if (sVal.startsWith("'") &&
            sVal.endsWith("'") &&
            (sVal.length() > 2) &&
            (atom.getAtno() == 131)) {
            sVal = sVal.substring(1, sVal.length() - 1);
            atom.setAtno(136);
        } else if (MolfileUtil.isSpecBeilsteinGeneric(sVal)) {
            atom.setAtno(136);
        }

        atom.setAliasstr(convertMDL2Short(sVal));

        return sVal;
    }

    /**
     * Recurses through R-group molecules and the reaction component types 2, 0 and 1. On a plain
     * molecule, atoms of number 6 aliased "Z" or "Z<digits>" become number 138 with that
     * attachment order; a plain "Z" takes the next number after the highest existing order, so
     * with a maximum of 2 two plain Z atoms get 3 and 4.
     */
    private void convertZAliasesToRgroups(Molecule result) {
        if (result instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) result;
            convertZAliasesToRgroups(rg.getRoot());

            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    convertZAliasesToRgroups(rg.getRgroupMember(i, j));
                }
            }
        } else if (result instanceof RxnMolecule) {
            // convert the Z aliases in every reaction component
            for (int type : new int[]{2, 0, 1}) {
                RxnMolecule rxn = (RxnMolecule) result;

                for (int i = 0; i < rxn.getComponentCount(type); i++) {
                    convertZAliasesToRgroups(rxn.getComponent(type, i));
                }
            }
        } else {
            int maxId = result.getMaxRgroupAttachmentPointOrder();

            MolAtom[] atomArray = result.getAtomArray();

            for (MolAtom atom : atomArray) {
                String alias = atom.getAliasstr();

                if ((alias != null) && (6 == atom.getAtno()) &&
                    alias.matches("Z[0-9]*")) {
                    atom.setAtno(138);

                    if (alias.length() > 1) {
                        int ind = Integer.parseInt(alias.substring(1));

                        atom.setRgroupAttachmentPointOrder(ind);
                    } else {
                        maxId++;
                        atom.setRgroupAttachmentPointOrder(maxId);
                    }
                    atom.setAliasstr(null);
                }
            }
        }
    }

    /**
     * A program line that is null or shorter than seven characters counts as legacy; otherwise
     * only lines starting with "Mrv" whose characters 3-6 parse to a number below 540 do,
     * unparsable digits counting as 0.
     */
    private boolean isLegacyVersion() {
        if (this.programLine == null || this.programLine.length() < 7) {
            return true;
        } else {
            String version = this.programLine.substring(3, 7);
            int versionNumber;

            try {
                versionNumber = Integer.parseInt(version);
            } catch (Exception e) {
                versionNumber = 0;
            }
            return this.programLine.startsWith("Mrv") && versionNumber < 540;
        }
    }

    /**
     * For program lines starting with "Mrv" and at least seven characters: characters 3-4 are kept
     * as text, character 5 is read as one hex digit and padded to two digits (A gives 10, 5 gives
     * 05), the rest is read as a decimal and padded to two digits, and the three parts are joined
     * into one integer. Any parse failure, and any other program line, gives 0.
     */
    private int parseMrvVersion() {
        if (this.programLine == null || this.programLine.length() < 7) {
            return 0;
        } else {
            if (this.programLine.startsWith("Mrv")) {
                int version;

                try {
                    String year = this.programLine.substring(3, 5);

                    int monthI = Integer.parseInt(this.programLine.substring(5, 6), 16);
                    String month = Integer.toString(monthI).length() == 1 ?
                                   "0" + Integer.toString(monthI) : Integer.toString(monthI);

                    int dayI = Integer.parseInt(this.programLine.substring(6));
                    String day = Integer.toString(dayI).length() == 1 ?
                                 "0" + Integer.toString(dayI) : Integer.toString(dayI);
                    version = Integer.parseInt(year + month + day);
                } catch (Exception e) {
                    version = 0;
                }
                return version;
            } else {
                return 0;
            }
        }
    }

    private void readSuperatomAttachments(Molecule result) throws
            MolFormatException {
        int index = readSgroupIndex();
        Sgroup sgroup = sgroupArray[index];

        // The long form lists entries of atom, skipped leaving atom and a three-character order
        // code (Al 1, Br 2, Cx 3, anything else 0); superatoms get an attachment point with that
        // order or with none.
        if (this.currentLine.length() > OLD_SAP_INFORMATION_LENGTH) {
            int freeBonds = readIntField(3);

            for (int j = 0; j < freeBonds; j++) {
                int fromPos = readIntField(4) - 1;
                readIntField(4);
                String orien = readTextField(3).trim();
                int orderFlag = 0;

                if (orien.equals("Al")) {
                    orderFlag = 1;
                } else if (orien.equals("Br")) {
                    orderFlag = 2;
                } else if (orien.equals("Cx")) {
                    orderFlag = 3;
                }
                MolAtom atom = result.getAtom(fromPos);

                // For other S-groups an atom already carrying an attachment gets type 3; otherwise
                // the first member with an attachment decides: none gives 1, a different atom
                // gives 2, the same atom is left as it is.
                if (sgroup instanceof SuperatomSgroup) {
                    if (orderFlag == 0) {
                        ((SuperatomSgroup) sgroup).addAttachmentPoint(atom);
                    } else {
                        ((SuperatomSgroup) sgroup).addAttachmentPoint(atom, orderFlag);
                    }
                } else if (atom.getAttach() > 0) {
                    atom.setAttach(3, sgroup);

                } else {
                    MolAtom fa = null;

                    for (int i = 0; (i < sgroup.getAtomCount()) && (fa == null); i++) {
                        if (sgroup.getAtom(i).getAttach() > 0) {
                            fa = sgroup.getAtom(i);
                        }
                    }

                    if (fa == null) {
                        atom.setAttach(1, sgroup);
                    } else if (fa != atom) {
                        atom.setAttach(2, sgroup);
                    }
                }
            }
        } else {
            // short line: a single attachment atom
            readIntField(3);

            int fromPos = readIntField(4) - 1;
            MolAtom atom = result.getAtom(fromPos);

            if (sgroup instanceof SuperatomSgroup) {
                ((SuperatomSgroup) sgroup).addAttachmentPoint(atom);
            } else if (atom.getAttach() > 0) {
                atom.setAttach(3, sgroup);
            } else {
                MolAtom fa = null;

                for (int i = 0; (i < sgroup.getAtomCount()) && (fa == null); i++) {
                    if (sgroup.getAtom(i).getAttach() > 0) {
                        fa = sgroup.getAtom(i);
                    }
                }

                if (fa == null) {
                    atom.setAttach(1, sgroup);
                } else if (fa != atom) {
                    atom.setAttach(2, sgroup);
                }
            }
        }
    }

    /**
     * M  SBL bond list: a count then 1-based bond indices, looked up without a range check.
     */
    private MolBond[] readBondList(Molecule result) {
        int stuffLeft = readIntField(3);
        MolBond[] bonds = new MolBond[stuffLeft];

        for (int i = 0; i < stuffLeft; i++) {
            int bondAt = readIntField(4);
            MolBond bond = result.getBond(bondAt - 1);

            bonds[i] = bond;
        }

        return bonds;
    }

    /**
     * Tries the symbol as given, then with the first letter upper case and the rest lower case, so
     * "CL" and "cl" resolve like "Cl"; an unknown symbol gives 0.
     */
    private int getAtomicNumberOf(String sVal) {
        int result = 0;

        try {
            result = MolAtom.getAtomicNumber(sVal);
        } catch (IllegalArgumentException iae) {
            try {
                sVal = sVal.substring(0, 1).toUpperCase() +
                       sVal.substring(1).toLowerCase();
                result = MolAtom.getAtomicNumber(sVal);
            } catch (IllegalArgumentException iae1) {
            }
        }
        return result;
    }

    /**
     * Reads the display part of a data S-group from currentLine, or from data when given,
     * restoring the line and column afterwards even on exceptions. Relative to the start: x 0-9, y
     * 10-19, D at 24, A at 25, U at 26, character count 30-32 ("ALL" becomes 0), line count 33-35,
     * tag at 40 and position at 43.
     */
    void readDataSgroupDetails(DataSgroup sgroup, String data) {
        String oldLine = null;
        int oldColumn = 0;

        if (data != null) {
            oldLine = this.currentLine;
            oldColumn = this.column;
            this.currentLine = data; // use it in readTextField etc.
            this.column = 0;
        }
        try {
            sgroup.setX(readCoordinateField());
            sgroup.setY(readCoordinateField());
            this.column += 4;
            sgroup.setDataDetached(readTextField(1).equals("D"));
            sgroup.setAbsolutePlacement(readTextField(1).equals("A"));
            sgroup.setUnitDisplayed(readTextField(1).equals("U"));
            this.column += 3;

            String charCount = readTextField(3); // a number or "ALL"

            if (charCount.equals("ALL")) {
                sgroup.setDisplayedChars(0);
            } else {
                sgroup.setDisplayedChars(Integer.parseInt(charCount.trim()));
            }

            sgroup.setDisplayedLines(Integer.parseInt(readTextField(3).trim()));
            this.column += 4;

            String tag = readTextField(1);

            if (!tag.equals("")) {
                sgroup.setTag(tag.charAt(0));
            }

            this.column += 2;
            String flag = readTextField(1);

            if (!flag.equals("")) {
                sgroup.setPos(Integer.parseInt(flag.trim()));
            }
        } finally {
            if (data != null) {
                this.currentLine = oldLine;
                this.column = oldColumn;
            }
        }
    }

    /**
     * Returns the next fieldWidth characters with trailing spaces and tabs removed, but advances
     * the column by the full width even when the line was shorter. A width of 0 or less returns
     * the rest of the line. Starting past the end gives null with the column at the line end;
     * starting exactly at the end gives "".
     */
    private String readTextField(int fieldWidth) {
        String sVal;
        int cs = this.column;

        try {
            char last;

            if (fieldWidth <= 0) { // -1: rest of the line
                this.column = this.currentLine.length();
                sVal = this.currentLine.substring(cs);
            } else {
                int len = Math.min(fieldWidth, this.currentLine.length() - this.column);

                // strip trailing spaces and tabs
                last = this.currentLine.charAt(cs + len - 1);

                while ((len > 0) &&
                       ((' ' == last) || ('\t' == last))) {
                    --len;
                    last = this.currentLine.charAt(this.column + len - 1);
                }

                this.column += fieldWidth;
                sVal = this.currentLine.substring(cs, cs + len);
            }
        } catch (IndexOutOfBoundsException e) {
            this.column = this.currentLine.length();
            sVal = null;
        }

        return sVal;
    }

    /**
     * When the field runs past the end of the line, 0 is returned and the column stays put, so
     * missing trailing fields read as 0. Packed fields take each character as a 6-bit digit
     * ('0'-'9' 0-9, 'A'-'Z' 10-35, 'a'-'z' 36-61, '+' 62, '-' 63), first character lowest: "1A"
     * gives 1 + 10 × 64 = 641. A blank text field gives 0; other text fields are trimmed and
     * parsed.
     */
    int readIntField(int fieldWidth) {
        int i;

        int cs = this.column;

        if (this.currentLine.length() < cs + fieldWidth) { // line too short
            return 0;
        }

        if (this.base64Encoding) {
            int i0 = 0;
            String sVal = this.currentLine.substring(cs, this.column = cs + fieldWidth);

            for (i = 0; i < fieldWidth; ++i) {
                char c = sVal.charAt(i);
                int v = c == '+' ? 62 : c == '-' ? 63 :
                        (c >= 'a') ? (c - 'a' + 36) : (c >= 'A') ? (c - 'A' + 10) : (c - '0');

                i0 |= v << i * 6;
            }
            return i0;
        } else {

            // read "fieldWidth" long substring from currentLine and parse as
            // integer

            boolean isEmpty = true;

            for (i = 0; i < fieldWidth && isEmpty; ++i) {
                if (this.currentLine.charAt(cs + i) != ' ') {
                    isEmpty = false;
                }
            }

            if (isEmpty) {
                return 0;
            }

            String sVal = this.currentLine;

            this.column = cs + fieldWidth;
            return Integer.parseInt(
                    sVal.substring(cs, cs + fieldWidth).trim());
        }
    }

    /**
     * Packed coordinates are 24-bit values centred by subtracting 8388608 and divided by 10000, so
     * 8388608 decodes to 0.0 and 8398608 to 1.0; text coordinates are ten characters parsed as a
     * decimal.
     */
    private double readCoordinateField() {
        int cs = this.column;

        if (this.base64Encoding) {
            return (readIntField(4) - 8388608) / 10000.0;
        } else {
            String sVal = this.currentLine;

            this.column += 10;
            return Double.valueOf(sVal.substring(cs, cs + 10));
        }
    }

    /**
     * Builds the S-group for an M  STY type number: the amino acid ordinal, superatom, multiple,
     * data and six repeating unit types are built here, every other type through SgroupFactory by
     * its ordinal.
     */
    Sgroup createSgroup(Molecule result, int type) {
        if (type == SgroupType.AMINOACID.ordinal()) {
            return new AminoAcidSgroup(result);
        }

        if (type == 0) { // SUPERATOM
            return new SuperatomSgroup(result);
        }

        if (type == 1) { // MULTIPLE
            return new MultipleSgroup(result, true);
        }

        if (type == 10) { // DATAFIELD
            return new DataSgroup(result);
        }

        if ((type == 11) || (type == 5) || (type == 6) || (type == 15) ||
            (type == 7) || (type == 2)) {
            return new RepeatingUnitSgroup(result, type);
        }

        return SgroupFactory.createSgroup(result, SgroupType.values()[type]);
    }

    /**
     * Reads a 4-column 1-based S-group number and returns it zero-based; it fails before the first
     * M  STY line and beyond the allocated array, while a number inside the array but never
     * declared yields a null slot.
     */
    private int readSgroupIndex() throws MolFormatException {
        int sn = readIntField(4);

        if ((sgroupArray == null) || (sn < 1) || (sn > sgroupArray.length)) {
            throw new MolFormatException("Bad S-group number " + sn);
        }
        return sn - 1;
    }

    /**
     * Every new line starts at column 0; a null return means end of input.
     */
    String readNextLine() throws IOException {
        this.column = 0;

        return (this.currentLine = this.input.readLine());
    }

    /**
     * Converts text bond stereo codes, and the upper three bits of packed bond types, into bond
     * flags: 1, 6, 4 and 3 each map to a flag and any other code, including 0, gives 0.
     */
    private static int convertMolStereoToFlags(int msFlags) {
        if (msFlags == 1) {
            return 16;
        }

        if (msFlags == 6) {
            return 32;
        }

        if (msFlags == 4) {
            return 48;
        }

        if (msFlags == 3) {
            return 192;
        }

        return 0;
    }

    static int readSgroupConnectivity(String sVal) throws MolFormatException {
        int connectivity;

        if (sVal.equals("HH")) {
            connectivity = 1;
        } else if (sVal.equals("HT")) {
            connectivity = 2;
        } else if (sVal.equals("EU")) {
            connectivity = 0;
        } else {
            throw new MolFormatException(
                    "Unknown S-group connectivity \"" + sVal + "\"");
        }
        return connectivity;
    }

    /**
     * Returns null for codes other than ALT, RAN and BLO; readSgroupSubtypeList turns that into an
     * exception.
     */
    static Integer readSubtype(String sType) {
        return SGROUP_SUBTYPES.get(sType);
    }

    /**
     * Multiplies all coordinates by bondLengthScale through a diagonal transform; a scale of
     * exactly 1.0 leaves the molecule untouched.
     */
    private void scaleMolecule(Molecule target) {
        if (this.bondLengthScale != 1.0) {
            CTransform3D t = new CTransform3D();

            t.m00 = bondLengthScale;
            t.m11 = bondLengthScale;
            t.m22 = bondLengthScale;
            t.m33 = bondLengthScale;
            target.transform(t);
        }
    }


    /**
     * For TO_CXN_LENGTH, or DEFAULT on a 2D molecule, the scale becomes 1.54 / average bond
     * length: 1.0 gives 1.54, a molecule without bonds uses 0.825 and gets about 1.867, and an
     * average within 0.00005 of 0.825 is snapped to it. All-zero bond lengths zero the
     * coordinates, set dimension 0 and return false. DEFAULT on other dimensions resets the scale
     * to 1.0; BY_GIVEN_SCALE keeps the parsed one.
     */
    private boolean computeBondLengthScale(MoleculeGraph molecule) {
        if ((this.bondLengthRescale == BondLengthRescale.TO_CXN_LENGTH) ||
            ((this.bondLengthRescale == BondLengthRescale.DEFAULT) &&
             molecule.getDim() == 2)) { // transform to Cxn bond length (the 2D -> 3D case is
                                            // not covered by this condition)

            double av = 0.825;
            final boolean preserveLayout;

            if (molecule.getBondCount() > 0) {
                av = molecule.bondlength();
                if (av == 0.0) {
                    MoleculeGraph union = molecule.getGraphUnion();
                    for (int i = 0; i < union.getAtomCount(); i++) {
                        union.getAtom(i).setXYZ(0, 0, 0);
                    }
                    molecule.setDim(0);
                    return false;
                } else if ((av < 0.82495) || (av > 0.82505)) {
                    preserveLayout = false;
                } else {
                    preserveLayout = true;
                }
                if (preserveLayout) {
                    av = 0.825;
                }
            }
            this.bondLengthScale = 1.54 / av;

        } else if (this.bondLengthRescale == BondLengthRescale.DEFAULT) {
            this.bondLengthScale = 1.0;
        }
        return true;
    }

    /**
     * Raises dim to the largest dimension among the components of one type and returns it.
     */
    private static int initRxnDim(RxnMolecule rxn, int compType, int dim) {
        for (int i = 0; i < rxn.getComponentCount(compType); i++) {
            final int compDim = rxn.getComponent(compType, i).getDim();

            if (compDim > dim) {
                dim = compDim;
            }
        }
        return dim;
    }

    /**
     * The reaction's dimension becomes the largest over component types 0, 1 and 2, starting from
     * 0.
     */
    private static void initRxnDim(RxnMolecule rxn) {
        int maxDim = 0;

        maxDim = initRxnDim(rxn, 0, maxDim);
        maxDim = initRxnDim(rxn, 1, maxDim);
        maxDim = initRxnDim(rxn, 2, maxDim);
        rxn.setDim(maxDim);
    }

    /**
     * An R-group molecule takes the largest dimension of its root and its members, after a
     * reaction root has had its own dimension updated; a bare reaction updates itself; other
     * molecules keep theirs.
     */
    private static void initDim(Molecule result) {
        if (result instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) result;
            Molecule root = rg.getRoot();

            if (root instanceof RxnMolecule) {
                initRxnDim((RxnMolecule) root);
            }
            int maxDim = root.getDim();

            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    int compDim = rg.getRgroupMember(i, j).getDim();

                    if (compDim > maxDim) {
                        maxDim = compDim;
                    }
                }
            }
            result.setDim(maxDim);
        } else if (result instanceof RxnMolecule) {
            initRxnDim((RxnMolecule) result);
        }
    }

    /**
     * The residue type comes from the S-group's subscript, and the index and type are written to
     * the atoms of the S-group and of all its descendants.
     */
    static void setResidues(Sgroup sgroup, int residueIndex) {
        setResiduesRecursively(sgroup, residueIndex,
                               Molecule.residueTypeOf(sgroup.getSubscript()));
    }

    private static void setResiduesRecursively(Sgroup sgroup, int residueIndex, int residueType) {
        for (int i = 0; i < sgroup.getAtomCount(); i++) {
            MolAtom atom = sgroup.getAtom(i);

            atom.setResidueSeq(residueIndex);
            atom.setResidueType(residueType);
        }

        for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
            setResiduesRecursively(sgroup.getChildSgroup(i), residueIndex,
                                   residueType);
        }
    }

    private static void fixBeilsteinRDF(Molecule result) {
        MolImportUtil.fixBeilsteinRDF(result);
    }

    /**
     * The methods from here on hand the work to MolImportX, passing this importer and, where
     * needed, the version parsed from the program line, so the delegate reads from the same stream
     * and line cursor.
     */
    private void reCalcReaction(Molecule result) {
        MolImportX.reCalcRxn(result);
    }

    private int readRxnV2(Molecule result) throws MolFormatException, IOException {
        return MolImportX.readRxnV2(this, result);
    }

    private int readRxnV3(Molecule result, List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException, IOException {
        return MolImportX.readRxnV3(this, result, parseMrvVersion(), templateAtomInfo);
    }

    private boolean readRgfV2(Molecule result, boolean isRxnFile) throws MolFormatException,
            IOException {
        return MolImportX.readRgfV2(this, result, isRxnFile);
    }

    private void readCtab2V3(Molecule result, List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException, IOException {
        MolImportX.readCtab2V3(this, result, parseMrvVersion(), templateAtomInfo);
    }

    private void correctMultipleSgroup(MultipleSgroup sg) {
        MolImportX.correctMUL(sg);
    }

    private void readRlogicLine(int tokenType, boolean keepQuotes, Object[] data) throws MolFormatException, IOException {
        MolImportX.readRlogicLine(this, tokenType, keepQuotes, data);
    }

    private void readRgroupBlockV3(RgMolecule result, List<MDLTemplateAtomInfo> templateAtomInfo) throws MolFormatException, IOException {
        MolImportX.readRgroupBlockV3(this, result, parseMrvVersion(), templateAtomInfo);
    }

    /**
     * Radical codes 1, 2 and 3 map to 6, 1 and 10; any other code is shifted left by ten bits, so
     * 4 becomes 4096 and 0 stays 0.
     */
    static void setRadical(MolAtom atom, int atmRad) {
        int rv;

        switch (atmRad) {
            case 1:
                rv = 6;
                break;

            case 2:
                rv = 1;
                break;

            case 3:
                rv = 10;
                break;

            default:
                rv = atmRad << 10;
        }

        atom.setRadical(rv);
    }

    /**
     * Converts the text to TeX form with argument 1 and back to the short form with argument 0.
     */
    static String convertMDL2Short(String in) {
        return SimpleTeX.convertTeX2Short(
                SimpleTeX.convertShort2TeX(in, 1),
                0);
    }

    /**
     * Subscripts of non-multiple S-groups are converted first; an amino acid S-group takes a
     * one-character subscript as its one-letter name and anything longer as its three-letter name;
     * an IllegalArgumentException from the setters becomes a MolFormatException with the same
     * message.
     */
    static void setSgroupSubscript(Sgroup sgroup, String subscript) throws MolFormatException {
        if (!(sgroup instanceof MultipleSgroup)) {
            subscript = convertMDL2Short(subscript);
        }

        try {
            if (sgroup instanceof AminoAcidSgroup) {
                if (subscript.length() == 1) {
                    ((AminoAcidSgroup) sgroup).setOneLetterName(subscript);
                } else {
                    ((AminoAcidSgroup) sgroup).setThreeLetterName(subscript);
                }
            } else {
                sgroup.setSubscript(subscript);
            }
        } catch (IllegalArgumentException iae) {
            throw new MolFormatException(iae.getMessage());
        }
    }
}
