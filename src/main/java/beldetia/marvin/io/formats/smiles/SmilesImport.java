/*
 * Parses SMILES and SMARTS text into a Molecule, one line per molecule, using a table-driven state
 * machine over the characters. initMolImport may read a tab-separated header that names property
 * fields. readMol skips lines starting with '#' and passes each line to readMol(String, Molecule),
 * which looks for reaction arrows, counts stereo marks with prescanStereo, then runs parseSmiles.
 * parseSmiles calls readOrganicAtom, parseBracketAtom, readRingClosure and connectNewAtom, which
 * share per-parse instance state: the atom cursor, the previous atom, the pending bond order or
 * query symbol, ring-closure slots, the branch stack and packed per-atom flags. Later passes then
 * set query bond types, chiral parity, hydrogens, radicals, query aromaticity and double-bond
 * stereo; any query feature switches queryMode on, which changes how those passes treat atoms.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.common.util.Base64InputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;
import beldetia.util.SmilesCompressor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parse state lives in instance fields that the helper methods read and write between calls, so
 * one instance must not parse two strings at the same time. readMol and parseSmiles reset most of
 * that state before each string.
 */
public class SmilesImport extends MolImportModule implements CallbackIface, StereoConstants {
    /**
     * smartsMode comes from the stream format; readMol copies it into queryMode for each string,
     * and queryMode is then raised by any query feature the parser meets.
     */
    private boolean smartsMode = false;
    private boolean queryMode = false;
    // char class
    private static final int CHAR_CLASS_ATOM = 1;
    private static final int CHAR_CLASS_BOND = 2;
    private static final int CHAR_CLASS_DIGIT = 3;
    // atom number
    private static final int PSEUDO_ATOM_NUMBER = 131;
    // bond orders
    private static final int BOND_ORDER_SINGLE = 1;
    private static final int BOND_ORDER_DOUBLE = 2;
    private static final int BOND_ORDER_TRIPLE = 3;
    private static final int BOND_ORDER_AROMATIC_MARK = 4;
    private static final int BOND_ORDER_ALT = 5;
    // element lookup tables
    private static final int[] ELEMENT_BY_CHAR = new int[128];
    /**
     * ELEMENT_BY_PAIR is indexed by first letter - 65 + (second letter - 97) * 26. For "Na", 'N'
     * gives 13 and 'a' gives 0, so the index is 13; a lowercase first letter such as "si" gives 50
     * + 8 * 26 = 258. The largest letter pair, 'z' then 'z', gives 57 + 650 = 707, well inside the
     * table.
     */
    private static final int TWO_LETTER_COUNT = 1508;
    private static final int[] ELEMENT_BY_PAIR = new int[1508];
    // lookup tables for bond symbols and bracket atom query attributes
    private static final int[] BOND_CHAR_CODE = new int[128];
    /**
     * QUERY_ATTR_CODE maps bracket attribute letters to the codes 201 to 215 that the switch in
     * parseBracketAtom handles; 0 means the letter is not an attribute.
     */
    private static final int[] QUERY_ATTR_CODE = new int[128];
    private static final boolean[] AROMATIC_CHAR = new boolean[128];
    private static final boolean[] QUERY_OPERATOR_CHAR = new boolean[128];
    private static final boolean[] LIST_OPERATOR_CHAR = new boolean[128];
    /**
     * Collects the atom numbers of a bracket atom and of its list members; parseBracketAtom
     * restarts it at index 0 for each bracket atom.
     */
    private final int[] listAtomicNumbers = new int[256];
    // state constants
    private static final int STATE_START = 0;
    private static final int STATE_ATOM = 1;
    private static final int STATE_BOND = 2;
    private static final int STATE_RING_DIGIT = 3;
    private static final int STATE_BRACKET = 4;
    private static final int STATE_SPECIAL = 5;
    private static final int STATE_BRANCH_OPEN = 6;
    private static final int STATE_BRANCH_CLOSE = 7;
    private static final int STATE_END = 8;
    // character class constants
    private static final int NONE_KIND = 0;
    private static final int SINGLE_KIND = 1;
    private static final int DOUBLE_KIND = 2;
    private static final int TRIPLE_KIND = 3;
    private static final int AROMATIC_KIND = 4;
    private static final int LIST_KIND = 5;
    private static final int NOT_KIND = 6;
    private static final int EXTENDED_KIND = 7;
    // transition table: character x state -> next state
    private static final int[][] TRANSITION_TABLE = new int[128][8];
    /**
     * Template of 100 values of -1, copied into ringClosureAtom at the start of each parse so that
     * every ring number starts free.
     */
    private static final int[] UNSET_RING_CLOSURES = new int[100];
    private MolInputStream inputStream;
    private String[] options;
    /**
     * Position of the blank that ends the molecule text when something follows it; 0 means no
     * extension text was found.
     */
    int cxExtensionStart;
    private Vector optionList = new Vector();
    /**
     * The ring-closure slots, indexed by ring number 0 to 99, hold the opening atom (-1 when
     * free), the bond order and query label written at the opening digit, and whether that bond
     * was written explicitly.
     */
    private int[] ringClosureAtom = new int[100];
    private int[] ringClosureBond = new int[100];
    private String[] ringClosureLabel = new String[100];
    /**
     * branchStack holds, for each open '(', the atom the branch starts from; a leading '(' before
     * any atom pushes 0.
     */
    private int[] branchStack = new int[1024];
    private int branchDepth = 0;
    /**
     * atomIndex is the index the next atom gets, equal to the number of atoms read so far;
     * previousAtom is the atom the next bond starts from, -1 at the start of a fragment.
     */
    private int atomIndex;
    private int previousAtom;
    /**
     * Order of the next bond: set by a bond symbol, reset to 1 after each atom and ring digit, and
     * 0 when the bond is kept as a query string.
     */
    private int currentBondOrder;
    /**
     * Holds the string being parsed, followed by a '\n' sentinel so that look-ahead one character
     * past the end reads a terminator.
     */
    private char[] inputChars = new char[1024];
    private static final int CHIRAL_MASK = 3;
    boolean bracketPending = false;
    /**
     * The H count written in the last bracket atom. connectNewAtom keeps it in atomFlags from bit
     * 3 on, since adding bonds recalculates the implicit H count of the atom.
     */
    private int bracketHcount;
    /**
     * Same value as the bracket-atom bit in atomFlags; connectNewAtom and the final atom pass
     * write and test the literal 4.
     */
    private static final int BRACKET_FLAG = 4;
    private int[] atomFlags = new int[1024];
    /**
     * Records the indexes of bonds whose symbol was written explicitly; fixNonRingAromaticBonds
     * and setAromaticBondTypes leave those bonds as written. prescanStereo creates a new set for
     * each string.
     */
    private BitSet aromaticBonds;
    private boolean[] ringClosureHasBond = new boolean[100];
    /**
     * True once a bond symbol was read for the next bond; it makes ring closures and
     * connectNewAtom keep that order rather than infer one.
     */
    private boolean bondExplicit = false;
    /**
     * Set by prescanStereo only when the string contains '@' or a '/' or '\\' mark, so strings
     * without stereo skip all chiral and directional bookkeeping.
     */
    private boolean hasChirality = false;
    private boolean hasDirectional = false;
    /**
     * Set by parseChirality when a supported '@' form is read; the next addChiralCenter call
     * consumes it and clears it.
     */
    private boolean chiralPending;
    private boolean hasAbsStereo;
    /**
     * chiralClass bits: bit 1 for '@@', bit 2 for a trailing '?', bit 4 when one ligand slot is
     * taken by an implicit hydrogen.
     */
    private int chiralClass = 0;
    private int chiralCount = 0;
    /**
     * One entry per chiral center, in the layout given at addChiralCenter; the array has room for
     * as many centers as prescanStereo counted '@' runs.
     */
    private int[][] chiralEntries;
    /**
     * Set in entry[5] once all four ligand slots of a chiral entry are filled; addChiralNeighbor
     * and readRingClosure skip entries that carry it.
     */
    private static int CHIRAL_DONE_FLAG = 8;
    private boolean pendingDirectional;
    private int directionalCount = 0;
    /**
     * Each directional entry is {start atom, end atom or ring number, flags}. The flag bits are 2
     * for '/', 0 for '\\', 4 for '?', 1 once the end is known, 8 while the end waits for a ring
     * closure, 0x20 and 0x40 for marks at ring closures, and 0x80 when a ring-closing double bond
     * touches the entry.
     */
    private int[][] directionalEntries;
    /**
     * Text of a bond expression that maps to no plain order; the next bond built becomes a
     * QueryBond carrying this text, and the field is then cleared.
     */
    private String pendingQuerySymbol = null;
    /**
     * Set by addDirectionalBond so that the next bond is built as a QueryBond that also gets the
     * numeric order.
     */
    private boolean queryBondPending = false;
    /**
     * Positions of the first and second '>' in the string, or -1 if absent. stringLength is the
     * length up to the first blank or tab.
     */
    int reactionArrowStart;
    int reactionArrowEnd;
    int stringLength;
    /**
     * A leading '(' group that is not followed by an atom adds branchWeight to branchCharge, and
     * each ')' with no open branch takes branchWeight back off and raises the weight by one. For
     * "(CC)" the end follows the group, so branchCharge becomes 1, both atoms get query property
     * "c" = 1, and the final ')' brings the charge back to 0 and the weight to 2.
     */
    private int branchWeight = 1;
    private int branchCharge = 0;
    private boolean hasStereoBonds = false;
    /**
     * Maps each character position of a bond symbol to the index of the bond built from it. It is
     * allocated only when the string has '/' or '\\', and setQueryBondStereo reads it.
     */
    private int[] bondIndexByChar = null;
    private int lastCharIndex;
    private boolean extendedQueryMode = false;
    /**
     * Cleared by option 'c', which stops fixCisInSmallRings from running after a parse.
     */
    private boolean fixCisTrans = true;
    private boolean extraSmartsOption = false;
    /**
     * needsCisTrans is set by prescanStereo when the string has '=' or a direction mark;
     * ringClosureSeen is set when a ring digit is read. readMol needs both before it fixes ring
     * double bonds.
     */
    boolean needsCisTrans = false;
    boolean ringClosureSeen = false;
    /**
     * The compressor and the Base64 decoder are created on first use in decompressSmiles and then
     * reused.
     */
    private SmilesCompressor compressor = null;
    private Base64InputStream base64Decoder = null;
    private CallbackIface callbackDelegate = null;

    // static initializer: build all lookup tables
    static {
        // -1 marks characters that are not bond symbols, so bond-code lookups can test for order
        // >= 0.
        for (int c = 0; c < BOND_CHAR_CODE.length; c++) {
            BOND_CHAR_CODE[c] = -1;
        }
        for (int k = 0; k < UNSET_RING_CLOSURES.length; k++) {
            UNSET_RING_CLOSURES[k] = -1;
        }
        // Each one-letter element symbol goes into ELEMENT_BY_CHAR and each two-letter symbol into
        // ELEMENT_BY_PAIR, using the index formula given at ELEMENT_BY_PAIR.
        for (int atno = 1; atno < 110; atno++) {
            String symbol = MolAtom.symbolOf(atno);
            if (symbol.length() == 1) {
                ELEMENT_BY_CHAR[symbol.charAt(0)] = atno;
            } else {
                ELEMENT_BY_PAIR[symbol.charAt(0) - 65 + (symbol.charAt(1) - 97) * 26] = atno;
            }
        }
        // aromatic organic subset
        ELEMENT_BY_CHAR['b'] = 5;
        AROMATIC_CHAR['b'] = true;
        ELEMENT_BY_CHAR['c'] = 6;
        AROMATIC_CHAR['c'] = true;
        ELEMENT_BY_CHAR['n'] = 7;
        AROMATIC_CHAR['n'] = true;
        ELEMENT_BY_CHAR['o'] = 8;
        AROMATIC_CHAR['o'] = true;
        ELEMENT_BY_CHAR['p'] = 15;
        AROMATIC_CHAR['p'] = true;
        ELEMENT_BY_CHAR['s'] = 16;
        AROMATIC_CHAR['s'] = true;
        // '#' maps to 131 so that inside brackets '#' enters the element branch, where the digits
        // after it replace the code with an atom number.
        ELEMENT_BY_CHAR['#'] = 131;
        // aromatic two-letter symbols: "si", "as", "se", "te"
        ELEMENT_BY_PAIR[258] = 14;
        ELEMENT_BY_PAIR[500] = 33;
        ELEMENT_BY_PAIR[154] = 34;
        ELEMENT_BY_PAIR[155] = 52;
        // '-', '/' and '\\' all give order 1; the direction of '/' and '\\' is handled separately
        // by addDirectionalBond. '~' and '@' give 0.
        BOND_CHAR_CODE['-'] = 1;
        BOND_CHAR_CODE['='] = 2;
        BOND_CHAR_CODE['#'] = 3;
        BOND_CHAR_CODE[':'] = 4;
        BOND_CHAR_CODE['~'] = 0;
        BOND_CHAR_CODE['/'] = 1;
        BOND_CHAR_CODE['\\'] = 1;
        BOND_CHAR_CODE['@'] = 0;
        // QUERY_ATTR_CODE value 0 means "not an attribute", so only these letters reach the
        // attribute switch in parseBracketAtom.
        QUERY_ATTR_CODE['v'] = 201;
        QUERY_ATTR_CODE['X'] = 202;
        QUERY_ATTR_CODE['x'] = 212;
        QUERY_ATTR_CODE['D'] = 215;
        QUERY_ATTR_CODE['h'] = 214;
        QUERY_ATTR_CODE['R'] = 203;
        QUERY_ATTR_CODE['r'] = 204;
        QUERY_ATTR_CODE['A'] = 205;
        QUERY_ATTR_CODE['a'] = 206;
        // List operators end one bracket primitive and start the next; ':' is included so that an
        // atom map number after it can be read.
        LIST_OPERATOR_CHAR[';'] = true;
        LIST_OPERATOR_CHAR[','] = true;
        LIST_OPERATOR_CHAR['&'] = true;
        LIST_OPERATOR_CHAR[':'] = true;
        QUERY_OPERATOR_CHAR['!'] = true;
        QUERY_OPERATOR_CHAR[';'] = true;
        QUERY_OPERATOR_CHAR[','] = true;
        QUERY_OPERATOR_CHAR['&'] = true;
        QUERY_OPERATOR_CHAR['0'] = true;
        QUERY_OPERATOR_CHAR['1'] = true;
        QUERY_OPERATOR_CHAR['$'] = true;
        // rows: current state; columns: atom letter, bond symbol, ring digit, '[', ']', '(', ')', terminator
        int[][] transitions = {{1, -1, -1, 4, -1, -1, -1, 8}, {1, 2, 3, 4, -1, 6, 7, 8}, {1, -1, 3, 4, -1, -1, -1, -1},
                {1, 2, 3, 4, -1, 6, 7, 8}, {5, -1, -1, -1, 5, -1, -1, -1}, {1, 2, 3, 4, -1, 6, 7, 8},
                {1, 2, -1, 4, -1, 6, -1, -1}, {1, 2, 3, 4, -1, 6, 7, 8}};
        // Each ASCII character is put into one column of the transitions table: '.', blanks and
        // '{' end the molecule, letters and '*' are atoms, "~-=#:/\\@!" are bonds, digits and '%'
        // are ring digits, then '[', ']', '(' and ')'. For example 'C' read in state 2 (after a
        // bond) leads to state 1, while ')' read in state 0 gives -1, an error.
        for (int c = 0; c < 128; c++) {
            for (int state = 0; state < 8; state++) {
                if (". \n\r\t{".indexOf(c) >= 0) {
                    TRANSITION_TABLE[c][state] = transitions[state][7];
                } else if (c >= 97 && c <= 122 || c >= 65 && c <= 90 || c == 42) {
                    TRANSITION_TABLE[c][state] = transitions[state][0];
                } else if ("~-=#:/\\@!".indexOf(c) >= 0) {
                    TRANSITION_TABLE[c][state] = transitions[state][1];
                } else if (c >= 48 && c <= 57 || c == 37) {
                    TRANSITION_TABLE[c][state] = transitions[state][2];
                } else if (c == 91) {
                    TRANSITION_TABLE[c][state] = transitions[state][3];
                } else if (c == 93) {
                    TRANSITION_TABLE[c][state] = transitions[state][4];
                } else if (c == 40) {
                    TRANSITION_TABLE[c][state] = transitions[state][5];
                } else if (c == 41) {
                    TRANSITION_TABLE[c][state] = transitions[state][6];
                } else {
                    TRANSITION_TABLE[c][state] = -1;
                }
            }
        }
    }

    /**
     * Reads option letters one by one: 'f' followed by a field name up to the next comma, 'd' for
     * extended query strings, 'c' to turn off the ring cis fix, and 'Z' for compressed input. Any
     * other character throws, so a comma is accepted only as the end of an 'f' name. For "fname,c"
     * the name "name" is stored and then 'c' is read.
     */
    public void setOptions(String s) {
        options = null;
        if (s != null && s.length() != 0) {
            Vector fieldNames = new Vector();
            for (int k = 0; k < s.length(); k++) {
                char option = s.charAt(k);
                if (option == 'f') {
                    k++;
                    int end = s.indexOf(',', k);
                    if (end < 0) {
                        end = s.length();
                    }
                    if (end > k) {
                        fieldNames.addElement(s.substring(k, end));
                        k = end;
                    }
                } else if (option == 'd') {
                    extendedQueryMode = true;
                } else if (option == 'c') {
                    fixCisTrans = false;
                } else {
                    if (option != 'Z') {
                        throw new IllegalArgumentException(new StringBuffer().append(s.substring(k)).append(": ")
                                .append("unknown SMILES import option").toString());
                    }
                    extraSmartsOption = true;
                }
            }
            // options stays null when no field name was given, which lets initMolImport take names
            // from a header line and lets readMol use field_0 as the molecule name.
            if (fieldNames.size() != 0) {
                fieldNames.copyInto(options = new String[fieldNames.size()]);
            }
        }
    }

    /**
     * Only a first line starting with one of the six SMILES or SMARTS header words, read while no
     * options are set, is used as a header; its tab-separated tokens after the first become the
     * field names. Any other first line, including a header line when options are already set, is
     * put back so that it is read as data. For "#SMILES\tname\tid" the options become {"name",
     * "id"}.
     */
    public void initMolImport(MolInputStream stream) throws IOException {
        String format = stream.getFormat();
        smartsMode = format.equals("smarts") || format.equals("cxsmarts");
        String header = stream.readLine();
        if (options == null && header != null && (header.startsWith("SMILES") || header.startsWith("#SMILES")
                || header.startsWith("SMARTS") || header.startsWith("#SMARTS") || header.startsWith("#CxSMILES")
                || header.startsWith("#CxSMARTS"))) {
            StringTokenizer tokenizer = new StringTokenizer(header, "\t");
            int fieldCount = tokenizer.countTokens() - 1;
            tokenizer.nextToken();
            if (options == null) {
                options = new String[fieldCount];
                for (int k = 0; k < fieldCount; k++) {
                    options[k] = tokenizer.nextToken();
                }
            }
        } else if (header != null) {
            stream.putBackLine();
        }
        inputStream = stream;
    }

    /**
     * Skips lines starting with '#'. At the end of the stream the null line makes readMol(String,
     * Molecule) return false.
     */
    public boolean readMol(Molecule molecule) throws IOException {
        String line;
        do {
            line = inputStream.readLine();
        } while (line != null && line.startsWith("#"));
        return readMol(line, molecule);
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Steps run in order: optional decompression, a false return on null input, reset of the
     * branch counters, clearing the molecule, the reaction-arrow scan (which can also switch
     * queryMode on), then either the reaction path or a stereo prescan followed by parseSmiles.
     */
    public boolean readMol(String s, Molecule molecule) throws IOException {
        queryMode = smartsMode;
        if (extraSmartsOption && s != null) {
            s = decompressSmiles(s);
        }
        if (s == null) {
            return false;
        }
        branchCharge = 0;
        branchWeight = 1;
        molecule.clearForImport(queryMode ? "smarts" : "smiles");
        findReactionArrows(s);
        boolean result = false;
        try {
            // Two '>' characters send the string to the reaction reader; a single '>' is not a
            // reaction here.
            if (reactionArrowEnd >= 0) {
                result = readReaction(s, molecule);
            } else {
                prescanStereo(s);
                result = parseSmiles(s, molecule);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println(new StringBuffer().append(e).append(" at string ").append(s).toString());
            throw new MolFormatException(new StringBuffer().append("Error parsing SMILES string '").append(s)
                    .append("'").toString());
        }
        // Without field options, a string property "field_0", if present, becomes the molecule
        // name and is removed from the properties.
        if (options == null) {
            MProp prop = molecule.properties().get("field_0");
            if (prop instanceof MStringProp) {
                molecule.setName(((MStringProp) prop).stringValue());
                molecule.properties().set("field_0", null);
            }
        }
        // The extension text starts after the first '|' found at or after the blank that ended the
        // molecule.
        if (this.cxExtensionStart != 0) {
            int length = s.length();
            for (int k = this.cxExtensionStart; k < length; k++) {
                if (s.charAt(k) == '|') {
                    this.cxExtensionStart = k + 1;
                    break;
                }
            }
            readExtension(this.cxExtensionStart, s, molecule);
        }
        // The ring fix runs only when option 'c' was not given and the string had both a
        // double-bond or direction mark and a ring digit.
        if (fixCisTrans && needsCisTrans && ringClosureSeen) {
            fixCisInSmallRings(molecule);
        }
        // Instances of CxsmilesImport record "cxsmiles" or "cxsmarts"; others record "smiles" or
        // "smarts", depending on whether query mode was reached.
        String prefix = this instanceof CxsmilesImport ? "cx" : "";
        molecule.setInputFormat(queryMode ? new StringBuffer().append(prefix).append("smarts").toString()
                : new StringBuffer().append(prefix).append("smiles").toString());
        return result;
    }

    /**
     * Base64-decodes the string in groups of four bytes and then decompresses the result with
     * SmilesCompressor as ASCII text.
     */
    String decompressSmiles(String s) throws IOException, UnsupportedEncodingException {
        if (compressor == null) {
            base64Decoder = new Base64InputStream(null);
            compressor = new SmilesCompressor();
        }
        byte[] bytes = s.getBytes();
        int length = bytes.length;
        // The group count rounds up, so a 9-byte input gives 3 groups.
        int groupCount = length > 0 ? (length - 1) / 4 + 1 : 0;
        int decodedLength = 0;
        for (int group = 0; group < groupCount; group++) {
            int index = group * 4;
            byte b0 = bytes[index++];
            byte b1 = bytes[index++];
            byte b2 = bytes[index++];
            byte b3 = bytes[index++];
            // Decoded bytes are written back into the same array. After g groups at most 3g bytes
            // have been written while 4g have been read, so the writes never overtake the unread
            // input. Negative decoder results add no byte.
            int[] decoded = base64Decoder.decode(b0, b1, b2, b3);
            if (decoded[0] >= 0) {
                bytes[decodedLength++] = (byte) decoded[0];
            }
            if (decoded[1] >= 0) {
                bytes[decodedLength++] = (byte) decoded[1];
            }
            if (decoded[2] >= 0) {
                bytes[decodedLength++] = (byte) decoded[2];
            }
        }
        byte[] compressed = new byte[decodedLength];
        System.arraycopy(bytes, 0, compressed, 0, decodedLength);
        byte[] decompressed = compressor.decompress(compressed);
        return new String(decompressed, "ASCII");
    }

    /**
     * Runs the state machine over the string, building atoms and bonds through the helper methods.
     * It then checks that branches and rings are closed and runs the passes for aromatic bond
     * types, chirality, hydrogens, radicals, query aromaticity and bond stereo. It returns true or
     * throws MolFormatException.
     */
    boolean parseSmiles(String s, Molecule molecule) throws IOException {
        hasAbsStereo = false;
        hasStereoBonds = false;
        molecule.setDim(0);
        // All ring numbers start free; a slot still holding an atom at the end causes the
        // unmatched-ring error.
        System.arraycopy(UNSET_RING_CLOSURES, 0, ringClosureAtom, 0, UNSET_RING_CLOSURES.length);
        int pos = 0;
        branchDepth = 0;
        int state = 0;
        atomIndex = 0;
        previousAtom = -1;
        int length = s.length();
        // The buffer gets 16 spare chars when it grows, and the '\n' written at index length
        // serves as the sentinel for look-ahead reads.
        if (this.inputChars.length < length + 1) {
            this.inputChars = new char[length + 16];
        }
        s.getChars(0, length, this.inputChars, 0);
        this.inputChars[length] = '\n';
        // These flags tell the next atom how it joins any pending chiral center: branchOpened
        // after '(', branchClosed after ')', afterChiral right after a chiral bracket atom.
        boolean branchOpened = false;
        boolean branchClosed = false;
        boolean afterChiral = false;
        this.cxExtensionStart = 0;
        // The loop ends in state 8 (end) or stops on -1 (error). The state-8 block below runs once
        // and sets state back to 0 only for '.', which starts a new fragment.
        while (state >= 0 && state != 8) {
            char c = pos < length ? this.inputChars[pos] : '\n';
            // A '(' before the first atom is matched to its ')' and the character after that is
            // checked. If that character could follow a branch, the branch is treated as hanging
            // from atom 0; otherwise the group adds to branchCharge.
            if (state == 0 && c == '(') {
                // leading branch: look at what follows the matching ')'
                int closeIndex = -1;
                int level = 1;
                for (int k = pos + 1; k < length; k++) {
                    if (this.inputChars[k] == '(') {
                        level++;
                    } else if (this.inputChars[k] == ')' && --level == 0) {
                        closeIndex = k;
                        break;
                    }
                }
                char after = ++closeIndex < length ? this.inputChars[closeIndex] : '\n';
                // The column index here is state 7, so the lookup asks what the character after
                // ')' would lead to from the branch-close state.
                int nextState = TRANSITION_TABLE[after][7];
                if (nextState != -1 && nextState != 8) {
                    branchStack[branchDepth++] = 0;
                    branchOpened = true;
                } else {
                    branchCharge += branchWeight;
                }
                pos++;
                continue;
            }
            // The new state is stored before it is tested, so each branch below works on the state
            // chosen by the current character.
            if ((state = TRANSITION_TABLE[c][state]) == 1) {
                pos = readOrganicAtom(pos, c, molecule, length);
                // An unbracketed atom cannot be chiral itself, but it can be a ligand of an
                // earlier center when it starts a branch, follows a ')', or follows a chiral atom.
                if (hasChirality) {
                    boolean closedOrChiral = branchClosed || afterChiral;
                    if (branchOpened || closedOrChiral) {
                        addChiralNeighbor(branchOpened, closedOrChiral);
                    }
                }
                if (hasDirectional && pendingDirectional) {
                    closeDirectionalBond(previousAtom);
                }
                afterChiral = false;
                branchOpened = false;
                branchClosed = false;
                // After each atom the next bond defaults to an unwritten single bond.
                currentBondOrder = 1;
                bondExplicit = false;
                continue;
            }
            // The matching ']' is found by counting nested '[' so that bracket expressions inside
            // a bracket atom are kept whole.
            if (state == 4) {
                int closeIndex = -1;
                int level = 1;
                for (int k = pos + 1; k < length; k++) {
                    if (this.inputChars[k] == '[') {
                        level++;
                    } else if (this.inputChars[k] == ']' && --level == 0) {
                        closeIndex = k;
                        break;
                    }
                }
                if (closeIndex >= 0) {
                    bracketPending = true;
                    // Obtains the atom at atomIndex with atom number 0 before parseBracketAtom
                    // fills it in.
                    MolAtom atom = molecule.reuseAtom(0, atomIndex);
                    // connectNewAtom returns the atom read before this one, which becomes the
                    // first ligand of a chiral center.
                    int previous = connectNewAtom(molecule, parseBracketAtom(pos + 1, closeIndex, atom, s));
                    if (hasChirality) {
                        boolean closedOrChiral = branchClosed || afterChiral;
                        if (branchOpened || closedOrChiral) {
                            addChiralNeighbor(branchOpened, closedOrChiral);
                        }
                        if (chiralPending) {
                            addChiralCenter(previous, atom);
                            afterChiral = true;
                        } else {
                            afterChiral = false;
                        }
                    }
                    if (hasDirectional && pendingDirectional) {
                        closeDirectionalBond(previousAtom);
                    }
                    // pos is left on the ']'; the next pass reads it from state 4 into state 5 and
                    // the shared pos++ at the bottom of the loop steps past it.
                    pos = closeIndex;
                    branchOpened = false;
                    branchClosed = false;
                    currentBondOrder = 1;
                    bondExplicit = false;
                    continue;
                }
                throw new MolFormatException(new StringBuffer()
                        .append("Unmatched square bracket in SMILES/SMARTS string: ").append(s).toString());
            }
            // A ring digit resets the bond to an unwritten single bond, as an atom does.
            if (state == 3) {
                pos = readRingClosure(pos, c, molecule, length, s);
                currentBondOrder = 1;
                bondExplicit = false;
                ringClosureSeen = true;
                continue;
            }
            // '(' saves the atom the branch starts from; the matching ')' restores it as
            // previousAtom.
            if (state == 6) {
                branchStack[branchDepth++] = previousAtom;
                branchOpened = true;
                pos++;
                continue;
            }
            // A ')' with no open branch is allowed only while branchCharge is positive, that is,
            // when it closes a leading group counted at the start.
            if (state == 7) {
                if (branchDepth == 0) {
                    if (branchCharge == 0) {
                        throw new MolFormatException(new StringBuffer()
                                .append("Unmatched closing branch bracket in SMILES string at character ").append(pos + 1)
                                .append(" ").append(s).toString());
                    }
                    branchCharge -= branchWeight;
                    branchWeight++;
                    pos++;
                    continue;
                }
                previousAtom = branchStack[--branchDepth];
                branchClosed = true;
                pos++;
                continue;
            }
            // Reads the longest run of bond and operator characters, then maps it by length to an
            // order. "!@" gives 0x800, "!@=" gives 2 | 0x800, "@" gives 1024, "@=" and "=@" give 2
            // | 0x400, "-,=" gives 5, "-,:" gives 6, and "=,:" gives 7. Any other run becomes
            // pendingQuerySymbol.
            if (state == 2) {
                currentBondOrder = BOND_CHAR_CODE[c];
                int symbolLength = 0;
                char next;
                do {
                    // The run stops at the '\n' sentinel, which is not in the list, so the
                    // look-ahead ends at the string's end.
                    symbolLength++;
                    next = this.inputChars[pos + symbolLength];
                } while (pos < length && (next == '!' || next == '-' || next == '=' || next == '#' || next == ':'
                        || next == '~' || next == '/' || next == '\\' || next == '@' || next == '?' || next == ','
                        || next == ';' || next == '&'));
                if (c == '!') {
                    if (symbolLength == 2 && this.inputChars[pos + 1] == '@') {
                        currentBondOrder = 2048;
                    } else if (symbolLength == 3 && this.inputChars[pos + 1] == '@') {
                        char bondChar = this.inputChars[pos + 2];
                        int order = BOND_CHAR_CODE[bondChar];
                        if (order >= 0 && bondChar != '\\' && bondChar != '/') {
                            currentBondOrder = order | 0x800;
                        } else {
                            pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                        }
                    } else {
                        pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                    }
                    bondExplicit = true;
                    this.queryMode = true;
                } else if (symbolLength == 1) {
                    // A lone '@' is a query bond; a lone '/' or '\\' is recorded as a directional
                    // mark starting at previousAtom.
                    if (c == '@') {
                        currentBondOrder = 1024;
                        this.queryMode = true;
                    } else if (hasDirectional) {
                        pendingDirectional = addDirectionalBond(c, directionalEntries, this.inputChars, pos);
                    }
                    // Any single symbol outside the orders 1 to 4, such as '~' with order 0, makes
                    // the string a query.
                    if (currentBondOrder < 1 || currentBondOrder > 4) {
                        this.queryMode = true;
                    }
                    bondExplicit = true;
                } else if (symbolLength == 2) {
                    // "@" followed by a bond character adds 0x400 to that character's order; "-?"
                    // and the other '?' forms keep order 1 and record a direction only for '/' or
                    // '\\'.
                    char second = this.inputChars[pos + 1];
                    if (c == '@' && BOND_CHAR_CODE[second] >= 0) {
                        if (hasDirectional) {
                            pendingDirectional = addDirectionalBond(second, directionalEntries, this.inputChars, pos);
                        }
                        currentBondOrder = BOND_CHAR_CODE[second] | 0x400;
                    } else if (currentBondOrder > 1 && this.inputChars[pos + 1] == '@') {
                        currentBondOrder |= 0x400;
                    } else if (currentBondOrder == 1 && this.inputChars[pos + 1] == '?') {
                        if (hasDirectional) {
                            pendingDirectional = addDirectionalBond(c, directionalEntries, this.inputChars, pos);
                        }
                    } else {
                        pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                    }
                    bondExplicit = true;
                    this.queryMode = true;
                } else if (symbolLength == 3) {
                    // A three-character run is mapped only when its middle is ','; a direction
                    // mark in either position is recorded before the order becomes 5 or 6.
                    if (this.inputChars[pos + 1] == ',') {
                        char third = this.inputChars[pos + 2];
                        int thirdOrder = BOND_CHAR_CODE[third];
                        if (currentBondOrder == 1 && thirdOrder == 2) {
                            if (hasDirectional) {
                                pendingDirectional = addDirectionalBond(c, directionalEntries, this.inputChars, pos);
                            }
                            currentBondOrder = 5;
                        } else if (currentBondOrder == 2 && thirdOrder == 1) {
                            if (hasDirectional) {
                                pendingDirectional = addDirectionalBond(third, directionalEntries, this.inputChars, pos);
                            }
                            currentBondOrder = 5;
                        } else if (currentBondOrder == 1 && thirdOrder == 4) {
                            if (hasDirectional) {
                                pendingDirectional = addDirectionalBond(c, directionalEntries, this.inputChars, pos);
                            }
                            currentBondOrder = 6;
                        } else if (currentBondOrder == 4 && thirdOrder == 1) {
                            if (hasDirectional) {
                                pendingDirectional = addDirectionalBond(third, directionalEntries, this.inputChars, pos);
                            }
                            currentBondOrder = 6;
                        } else if (currentBondOrder == 2 && thirdOrder == 4 || currentBondOrder == 4 && thirdOrder == 2) {
                            currentBondOrder = 7;
                        } else {
                            pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                        }
                    } else {
                        pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                    }
                    bondExplicit = true;
                    this.queryMode = true;
                } else {
                    pendingQuerySymbol = new String(this.inputChars, pos, symbolLength);
                    this.queryMode = true;
                }
                // A query symbol that contains '/' or '\\' still gets a directional entry, with
                // the end not yet known and direction 2 or 0 from getDirection.
                pos += symbolLength;
                if (pendingQuerySymbol != null) {
                    int direction;
                    if ((direction = getDirection(pendingQuerySymbol)) != -1) {
                        hasStereoBonds |= true;
                        int[] entry = {previousAtom, -1, direction};
                        directionalEntries[directionalCount++] = entry;
                        pendingDirectional = true;
                    }
                    // Bonds kept as a query string get order 0; the text carries their meaning.
                    currentBondOrder = 0;
                }
                // lastCharIndex is the last character of the symbol. connectNewAtom and
                // readRingClosure count back from it to map symbol positions to the bond index.
                lastCharIndex = pos - 1;
                continue;
            }
            // Reaching the end with no atoms is allowed only for a string of blanks, so an empty
            // string gives an empty molecule while "{" throws.
            if (state == 8) {
                if (atomIndex == 0) {
                    if (c == '.') {
                        pos++;
                        state = 0;
                        continue;
                    }
                    int nonBlankCount = 0;
                    for (int k = 0; k < s.length(); k++) {
                        char ch = s.charAt(k);
                        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                            nonBlankCount++;
                        }
                    }
                    if (nonBlankCount != 0) {
                        throw new MolFormatException("SMILES string contains no atoms");
                    }
                }
                // '.' starts a new fragment: previousAtom -1 means the next atom gets no bond.
                if (c == '.') {
                    pos++;
                    state = 0;
                    previousAtom = -1;
                    continue;
                }
                // Any terminator other than a blank or tab ends the molecule; a blank or tab also
                // marks where extension text may start.
                if (c != ' ' && c != '\t') {
                    continue;
                }
                this.cxExtensionStart = pos;
                continue;
            }
            // The position in the message is 1-based.
            if (state == -1) {
                throw new MolFormatException(new StringBuffer().append("Error parsing SMILES string '").append(s)
                        .append("' at character ").append(pos + 1).append(" ('").append(c).append("')").toString());
            }
            pos++;
        }
        // Parsing errors throw inside the loop, so these closing checks run only after a clean
        // end.
        if (state >= 0 && branchDepth > 0) {
            throw new MolFormatException(new StringBuffer().append("Unmatched brackets in SMILES string ").append(s)
                    .toString());
        }
        for (int ringNumber = 0; state >= 0 && ringNumber < 100; ringNumber++) {
            if (ringClosureAtom[ringNumber] != -1) {
                throw new MolFormatException(new StringBuffer().append("Unmatched ring closure number ")
                        .append(ringNumber).append(" in SMILES string ").append(s).toString());
            }
        }
        // Called with the number of atoms read.
        molecule.endReuse(atomIndex);
        // In query mode the atoms in SSSR rings are collected first, so that unwritten single
        // bonds between aromatic atoms in rings can become type 4 and others type 6.
        if (this.queryMode) {
            BitSet ringAtoms = new BitSet();
            int[][] sssr = molecule.getSSSR();
            for (int k = 0; k < sssr.length; k++) {
                int[] ring = sssr[k];
                for (int n = 0; n < ring.length; n++) {
                    ringAtoms.set(ring[n]);
                }
            }
            setAromaticBondTypes(molecule, ringAtoms, atomFlags, aromaticBonds);
        }
        if (hasChirality) {
            setChiralFlags(molecule, s);
        }
        // The valence check of an aromatic atom reads the H counts of its ring system, so every
        // atom first gets the count of the string: the bracket count, none outside brackets.
        for (int index = 0; !this.queryMode && index < molecule.getAtomCount(); index++) {
            // The shift drops the aromaticity code and the bracket bit and leaves the bracket H
            // count, which is 0 for unbracketed atoms.
            molecule.getAtom(index).setImplicitHcount(atomFlags[index] >> 3);
        }
        // Final per-atom pass. Unbracketed atoms get hydrogens from valenceCheck; bracket atoms
        // keep the H count written, and a radical is derived when the written count leaves room.
        // Then query aromaticity is settled for atoms that carry no query string.
        for (int index = 0; index < molecule.getAtomCount(); index++) {
            MolAtom atom = molecule.getAtom(index);
            int atno = atom.getAtno();
            boolean isQueryAtom = atom.getQuerystr() != null || atno == 129;
            if ((atomFlags[index] & 4) == 0) {
                if (!this.queryMode) {
                    atom.setFlags(8, 8);
                    atom.valenceCheck();
                }
            } else {
                // The flag (8, 8) is set for every bracket atom, in query mode as well.
                atom.setFlags(8, 8);
                if (!this.queryMode) {
                    // The bracket H count was packed by connectNewAtom from bit 3 on;
                    // setChiralFlags may have replaced it with the count valenceCheck gave to a
                    // chiral center.
                    int implicitHcount = atomFlags[index] >> 3;
                    atom.setImplicitHcount(implicitHcount);
                    int valence = atom.twicesumbonds(true, true) / 2;
                    if (atno == 1) {
                        atom.setFlags(8, 8);
                    }
                    // A bare uncharged atom such as "[Na]" written with no bonds and no H keeps 0
                    // hydrogens: if valenceCheck adds some, the valence property is set to 0 and
                    // the count is put back to 0.
                    if (valence == 0 && implicitHcount == 0 && atom.getCharge() == 0 && !atom.isNobleGas()) {
                        atom.valenceCheck();
                        if (implicitHcount != atom.getImplicitHcount()) {
                            atom.setValenceProp(0);
                            atom.setImplicitHcount(implicitHcount);
                        }
                    } else {
                        int radical;
                        // When no radical fits, the hydrogen count written in the bracket is
                        // restored after valenceCheck. Aromatic bonds do not tell the valence, so
                        // aromatic atoms get no radical.
                        if ((atomFlags[index] & 3) != 1 && (radical = getRadical(atom)) != 0) {
                            atom.setRadical(radical);
                            // A charge can make room for more H than the brackets write, as in
                            // "C[N+]": the valence property keeps the count written.
                            if (implicitHcount != atom.getImplicitHcount()) {
                                atom.setValenceProp(valence + radical);
                            }
                        } else {
                            // With no radical, valenceCheck runs from 0 hydrogens; if its count
                            // differs from the written one, the written count is put back.
                            atom.setImplicitHcount(0);
                            atom.valenceCheck();
                            if (implicitHcount != atom.getImplicitHcount()) {
                                // The valence property is set unless the atom is aromatic with
                                // atom number 5 to 7 or 15, so "[nH]" keeps its H count without a
                                // fixed valence.
                                if ((atno <= 4 || atno >= 8) && atno != 15 || (atomFlags[index] & 3) != 1) {
                                    atom.setValenceProp(valence);
                                }
                                atom.setImplicitHcount(implicitHcount);
                            }
                        }
                    }
                }
            }
            if (!isQueryAtom) {
                // Aromatic atoms with an aromatic bond get query aromaticity 0; aromatic atoms
                // with none get 1.
                if ((atomFlags[index] & 3) == 1 && hasAromaticBond(atom)) {
                    atom.setQueryAromaticity(0);
                } else if ((atomFlags[index] & 3) == 1 && !hasAromaticBond(atom)) {
                    atom.setQueryAromaticity(1);
                } else if (this.queryMode) {
                    // maxValence is the magnitude of the first oxidation state, or 4 when the
                    // element has none; anyBondCorrection adjusts the bond sum for bonds of type
                    // 0. With maxValence 4, two single bonds and no charge, freeValence is 4 - 2 -
                    // 0 = 2.
                    int maxValence = MolAtom.numoxstatesOf(atno) > 0 ? Math.abs(MolAtom.oxstateOf(atno, 0)) : 4;
                    int twiceBondSum = atom.twicesumbonds(true, false) + anyBondCorrection(atom);
                    int charge = atom.getCharge();
                    int freeValence = maxValence - twiceBondSum / 2 - charge;
                    if (atno == 7 || atno == 8 || atno == 16) {
                        freeValence++;
                    }
                    // Below 3, a D or X query property overrides the estimate: D gives twice the
                    // degree, and X gives (X - bond count) * 2.5, so X4 with two bonds gives 5.
                    if (freeValence < 3) {
                        int degree = atom.getQPropAsInt("D");
                        if (degree >= 0) {
                            freeValence = degree * 2;
                        } else {
                            int connectivity = atom.getQPropAsInt("X");
                            if (connectivity >= 0) {
                                freeValence = (int) ((connectivity - atom.getBondCount()) * 2.5);
                            }
                        }
                    }
                    // An aliphatic, non-halogen atom with more than 2 free valence gets 2. Code 3,
                    // from '*', falls back to 0, and so does code 2 when the free valence is below
                    // 3 and the atom has no aromatic bond.
                    int queryAromaticity = atom.getQueryAromaticity();
                    if (queryAromaticity == 0 && !hasAromaticBond(atom) && atno != 131 && atno != 132 && atno != 129
                            && !isHalogen(atno, atom) && freeValence > 2) {
                        atom.setQueryAromaticity(2);
                    } else if (queryAromaticity == 3) {
                        atom.setQueryAromaticity(0);
                    } else if (atno != 131 && queryAromaticity == 2 && !hasAromaticBond(atom) && freeValence < 3) {
                        atom.setQueryAromaticity(0);
                    }
                }
            } else if (isHalogen(atno, atom)) {
                // Query atoms that are halogens, including lists made only of halogens, get query
                // aromaticity 0.
                atom.setQueryAromaticity(0);
            }
        }
        // Runs whenever the prescan saw '=' or a direction mark. Without direction marks, only
        // double bonds with a one-bond end are touched.
        if (this.needsCisTrans) {
            setDoubleBondStereo(molecule);
        }
        // Runs after the hydrogen pass, so implicit aromatic bonds that join two fused ring
        // systems outside any aromatic ring are changed last.
        fixNonRingAromaticBonds(molecule, atomFlags, this.queryMode, aromaticBonds);
        if (hasStereoBonds) {
            setQueryBondStereo(molecule, s, bondIndexByChar);
        }
        // '@' marks make the molecule absolute-stereo; a center with more than four bonds only
        // produces a warning.
        if (hasAbsStereo) {
            molecule.setAbsStereo(true);
            if (hasHypervalentChiralCenter(chiralEntries, molecule)) {
                System.err.println(new StringBuffer().append("Not supported chirality type in SMILES: ").append(s)
                        .toString());
            }
        }
        return true;
    }

    /**
     * Each double bond inside an SSSR ring of fewer than 8 atoms gets stereo value 128 relative to
     * its two ring neighbours, unless it already has that value.
     */
    public static void fixCisInSmallRings(MoleculeGraph graph) {
        int[][] sssr = graph.getSSSR();
        int[][] btab = graph.getBtab();
        for (int r = sssr.length - 1; r >= 0; r--) {
            int[] ring = sssr[r];
            int length = ring.length;
            if (length < 8) {
                for (int k = 0; k < length; k++) {
                    // For ring atoms r0..r5, k = 0 checks the bond r1-r2 with r0 before and r3
                    // after; the modulo wraps around, so every ring bond is checked once.
                    int atom1 = ring[(k + 1) % length];
                    int atom2 = ring[(k + 2) % length];
                    MolBond bond = graph.getBond(btab[atom1][atom2]);
                    if (bond.getType() == 2) {
                        int before = ring[k];
                        int after = ring[(k + 3) % length];
                        if (graph.getStereo2(before, atom1, atom2, after) != 128) {
                            bond.setStereo2Flags(graph.getAtom(before), graph.getAtom(after), 128);
                        }
                    }
                }
            }
        }
    }

    /**
     * "Cl" and "Br" are tried before single letters. 'A' and 'a' give atom number 131 with
     * aromaticity 2 and 1 and turn on query mode; '*' gives 131 with aromaticity 3.
     */
    private int readOrganicAtom(int pos, char c, Molecule molecule, int length) throws IOException {
        // Turns one organic-subset character, or "Cl" and "Br", into an atom and bonds it through
        // connectNewAtom. It returns the position after the symbol.
        int aromaticity = 0;
        // The pair packs the next two characters as c * 128 + next, so "Cl" is 67 * 128 + 108 =
        // 8684; 0 at the last character means no pair.
        int pair = pos < length - 1 ? (c << 7) + inputChars[pos + 1] : 0;
        int atno;
        if (pair == 8684) {
            // "Cl"
            atno = 17;
            // Two-letter symbols are tried first, so "Cl" is not read as 'C' followed by 'l',
            // which would throw.
            pos += 2;
        } else if (pair == 8562) {
            // "Br"
            atno = 35;
            pos += 2;
        } else if ((atno = ELEMENT_BY_CHAR[c]) != 0) {
            aromaticity = AROMATIC_CHAR[c] ? 1 : 0;
            pos++;
        } else if (c == 'A') {
            atno = 131;
            aromaticity = 2;
            this.queryMode = true;
            pos++;
        } else if (c == 'a') {
            atno = 131;
            aromaticity = 1;
            this.queryMode = true;
            pos++;
        } else {
            if (c != '*') {
                throw new MolFormatException(new StringBuffer().append("Unrecognized element type \"")
                        .append(String.valueOf(c)).append("\"").toString());
            }
            atno = 131;
            aromaticity = 3;
            pos++;
        }
        molecule.reuseAtom(atno, atomIndex);
        // A positive branchCharge from a leading group is copied onto every atom read while it
        // lasts.
        if (branchCharge > 0) {
            molecule.getAtom(atomIndex).setQProp("c", branchCharge);
        }
        // Aromaticity is stored on 131 atoms only in query mode.
        if (atno == 131 && aromaticity > 0 && this.queryMode) {
            // A '*' read outside query mode gets no stored aromaticity; it is still passed to
            // connectNewAtom and kept in atomFlags.
            molecule.getAtom(atomIndex).setQueryAromaticity(aromaticity);
        }
        connectNewAtom(molecule, aromaticity);
        return pos;
    }

    /**
     * Opens a ring slot or closes it with a bond; returns the position after the digit or the
     * "%nn" form.
     */
    private int readRingClosure(int pos, char c, Molecule molecule, int length, String s) throws IOException {
        int ringNumber;
        if (c == '%') {
            // "%12" gives 10 * 1 + 2 = 12; "%" needs exactly two digits after it.
            ringNumber = 10 * (inputChars[pos + 1] - 48) + inputChars[pos + 2] - 48;
            pos += 3;
        } else {
            ringNumber = c - 48;
            pos++;
        }
        // A digit whose slot already holds the current atom reopens it instead of closing it, so
        // no bond from an atom to itself is made.
        boolean sameAtom = ringClosureAtom[ringNumber] == this.previousAtom;
        if (ringClosureAtom[ringNumber] != -1 && !sameAtom) {
            int openAtom = ringClosureAtom[ringNumber];
            int closeAtom = this.previousAtom;
            MolAtom atom = molecule.getAtom(openAtom);
            MolAtom atom1 = molecule.getAtom(closeAtom);
            // Closing a ring between atoms that are already bonded, as in "C1C1", is an error.
            if (areNeighbors(atom, atom1)) {
                throw new MolFormatException(new StringBuffer().append("Ring (").append(ringNumber)
                        .append(") formed from two").append(" neighboring atoms at smiles ").append(s).toString());
            }
            // Priority: an order written at the closing digit, then one written at the opening
            // digit together with its query label, then type 4 when both ends are aromatic (as in
            // "c1ccccc1"), else the current default of single.
            int bondOrder = this.currentBondOrder;
            if (bondExplicit) {
                bondOrder = this.currentBondOrder;
            } else if (ringClosureHasBond[ringNumber]) {
                bondOrder = ringClosureBond[ringNumber];
                pendingQuerySymbol = ringClosureLabel[ringNumber];
                ringClosureLabel[ringNumber] = null;
            } else if ((atomFlags[openAtom] & 3) == 1 && (atomFlags[closeAtom] & 3) == 1) {
                atom.setQueryAromaticity(0);
                atom1.setQueryAromaticity(0);
                bondOrder = 4;
            }
            // The closure counts as explicit if either digit had a bond written.
            bondExplicit = bondExplicit || ringClosureHasBond[ringNumber];
            MolBond bond;
            // A query label or a pending direction turns the closure into a QueryBond; with a
            // direction the numeric order is applied as well.
            if (pendingQuerySymbol == null && !queryBondPending) {
                bond = new MolBond(atom, atom1, bondOrder);
            } else {
                bond = new QueryBond(atom, atom1, pendingQuerySymbol);
                if (queryBondPending) {
                    bond.setType(bondOrder);
                    queryBondPending = false;
                }
            }
            molecule.add(bond);
            // Explicit closures are recorded so that later passes do not retype them; a
            // multi-character label maps each of its positions to this bond.
            if (bondExplicit) {
                int bondIndex = molecule.indexOf(bond);
                if (aromaticBonds == null) {
                    aromaticBonds = new BitSet();
                }
                aromaticBonds.set(bondIndex);
                if (bondIndexByChar != null) {
                    if (pendingQuerySymbol != null) {
                        for (int k = 0; k < pendingQuerySymbol.length(); k++) {
                            bondIndexByChar[lastCharIndex - k] = bondIndex;
                        }
                    } else {
                        bondIndexByChar[lastCharIndex] = bondIndex;
                    }
                }
            }
            if (pendingQuerySymbol != null) {
                pendingQuerySymbol = null;
            }
            // The opening atom's chiral entry had a placeholder of -ringNumber - 1 at the digit's
            // position; it is replaced by the closing atom so that the ligand order follows the
            // string.
            if (hasChirality) {
                // replace the ring number placeholder with the closing atom
                for (int k = 0; k < chiralCount; k++) {
                    int[] entry = chiralEntries[k];
                    if (entry[4] == openAtom) {
                        for (int n = 0; n < entry[7]; n++) {
                            if (entry[n] == -ringNumber - 1) {
                                entry[n] = closeAtom;
                                break;
                            }
                        }
                        if (entry[7] >= entry[6]) {
                            entry[5] |= CHIRAL_DONE_FLAG;
                        }
                        break;
                    }
                }
                int k;
                // The newest unfinished entry, when centered on the closing atom, gets the opening
                // atom as its next ligand.
                for (k = chiralCount - 1; k >= 0 && (chiralEntries[k][5] & CHIRAL_DONE_FLAG) != 0; k--) {}
                if (k >= 0) {
                    int[] entry = chiralEntries[k];
                    if (entry[4] == closeAtom) {
                        entry[entry[7]++] = openAtom;
                        if (entry[7] >= entry[6]) {
                            entry[5] |= CHIRAL_DONE_FLAG;
                        }
                    }
                }
            }
            // A double bond that closes a ring flags the first directional entry touching either
            // end with 0x80, which setDoubleBondStereo reads as in-ring.
            if (hasDirectional && bondOrder == 2) {
                int found = -1;
                for (int k = 0; k < directionalCount; k++) {
                    int[] entry = directionalEntries[k];
                    int first = entry[0];
                    int second = entry[1];
                    if (first == openAtom || second == openAtom || first == closeAtom || second == closeAtom) {
                        found = k;
                        break;
                    }
                }
                if (found != -1) {
                    directionalEntries[found][2] |= 0x80;
                }
            }
            // The slot is freed at once, so the same ring number can be reused later in the
            // string.
            ringClosureAtom[ringNumber] = -1;
            ringClosureHasBond[ringNumber] = false;
            // If no direction mark was written at the closing digit, an entry waiting for this
            // ring number (bit 8) ends at the closing atom. A mark written at the closing digit
            // ends at the opening atom and gets 0x20 and 0x40.
            if (hasDirectional) {
                if (!pendingDirectional) {
                    int[] entry = null;
                    int found = -1;
                    for (int k = 0; k < directionalCount; k++) {
                        entry = directionalEntries[k];
                        if ((entry[2] & 8) != 0 && entry[1] == ringNumber) {
                            found = k;
                            break;
                        }
                    }
                    if (found != -1) {
                        entry[1] = closeAtom;
                        entry[2] |= 1;
                        entry[2] |= 0x40;
                    }
                    return pos;
                }
                int last = directionalCount - 1;
                int[] entry = directionalEntries[last];
                entry[1] = openAtom;
                entry[2] |= 1;
                entry[2] |= 0x20;
                entry[2] |= 0x40;
                pendingDirectional = false;
            }
        } else {
            // Opening stores the atom, the order, a copy of any query label and whether a bond was
            // written, for use when the digit closes.
            ringClosureAtom[ringNumber] = this.previousAtom;
            ringClosureBond[ringNumber] = this.currentBondOrder;
            ringClosureLabel[ringNumber] = pendingQuerySymbol != null ? new String(pendingQuerySymbol) : null;
            ringClosureHasBond[ringNumber] = bondExplicit;
            // On opening, the newest unfinished entry for this atom gets -ringNumber - 1, which
            // no atom index equals. The closing atom replaces it later, so the ligand keeps the
            // position of the ring digit.
            if (hasChirality && chiralCount > 0) {
                // The newest chiral entry of this atom that still has room takes the placeholder.
                for (int k = chiralCount - 1; k >= 0; k--) {
                    int[] entry = chiralEntries[k];
                    if (entry[4] == this.previousAtom && entry[7] < entry[6]) {
                        // negative ring number marks a ligand not yet known
                        entry[entry[7]++] = -ringNumber - 1;
                        break;
                    }
                }
            }
            // A direction mark written before an opening digit waits with the ring number in its
            // end slot and bit 8 set.
            if (hasDirectional && pendingDirectional) {
                int last = directionalCount - 1;
                int[] entry = directionalEntries[last];
                entry[1] = ringNumber;
                entry[2] |= 8;
                pendingDirectional = false;
            }
        }
        return pos;
    }

    /**
     * True when node1 is bonded to node, by checking each ligand of node.
     */
    static boolean areNeighbors(MolAtom node, MolAtom node1) {
        for (int k = node.getBondCount() - 1; k >= 0; k--) {
            if (node.getLigand(k) == node1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implicit type-4 bonds joining two atoms that each have exactly three aromatic bonds, and
     * lying in no SSSR ring made only of aromatic atoms, become type 6 in query mode and type 1
     * otherwise. In "c1ccccc1c1ccccc1" the bond between the two rings is built as type 4 and is
     * turned into a single bond here.
     */
    private static void fixNonRingAromaticBonds(Molecule molecule, int[] flags, boolean query, BitSet explicitBonds) {
        boolean ringBondsMarked = false;
        boolean[] inAromaticRing = null;
        int bondCount = molecule.getBondCount();
        for (int b = 0; b < bondCount; b++) {
            MolBond bond = molecule.getBond(b);
            if (!explicitBonds.get(b) && bond.getType() == 4) {
                MolAtom node1 = bond.getAtom1();
                molecule.indexOf(node1);
                boolean firstFused = hasThreeAromaticBonds(node1);
                MolAtom node2 = bond.getAtom2();
                molecule.indexOf(node2);
                if (firstFused ? hasThreeAromaticBonds(node2) : false) {
                    // Ring bonds are marked once, and only when the first candidate bond is found.
                    if (!ringBondsMarked) {
                        ringBondsMarked = true;
                        inAromaticRing = new boolean[bondCount];
                        int[][] btab = molecule.getBtab();
                        markAromaticRingBonds(molecule.getSSSR(), btab, flags, inAromaticRing);
                    }
                    if (!inAromaticRing[b]) {
                        if (query) {
                            bond.setType(6);
                        } else {
                            bond.setType(1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every bond of each SSSR ring whose atoms all carry aromaticity code 1, using btab to
     * turn atom pairs into bond indexes.
     */
    private static boolean markAromaticRingBonds(int[][] sssr, int[][] btab, int[] flags, boolean[] inAromaticRing) {
        for (int r = 0; r < sssr.length; r++) {
            int[] ring = sssr[r];
            int length = ring.length;
            int aromaticCount = 0;
            for (int k = 0; k < length; k++) {
                if ((flags[ring[k]] & 3) == 1) {
                    aromaticCount++;
                }
            }
            if (aromaticCount == length) {
                for (int k = 0; k < length; k++) {
                    int atom1 = ring[k];
                    int atom2 = ring[(k + 1) % length];
                    inAromaticRing[btab[atom1][atom2]] = true;
                }
            }
        }
        return true;
    }

    /**
     * True only for atoms with exactly three bonds, all of type 4.
     */
    private static boolean hasThreeAromaticBonds(MolAtom node) {
        if (node.getBondCount() != 3) {
            return false;
        }
        for (int k = 0; k < 3; k++) {
            if (node.getBond(k).getType() != 4) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasAromaticBond(MolAtom atom) {
        for (int k = 0; k < atom.getBondCount(); k++) {
            if (atom.getBond(k).getType() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * "readSmiles" parses the argument into a new Molecule and returns null on failure.
     * "readSmartsAtom" parses a bracketed expression such as "[N;H1]" into an atom and throws
     * IllegalArgumentException if it cannot. Other names return null.
     */
    public Object callback(String name, Object argument) {
        if (name.equals("readSmiles")) {
            Molecule molecule = new Molecule();
            try {
                if (!readMol((String) argument, molecule)) {
                    return null;
                }
                return molecule;
            } catch (IOException e) {
                return null;
            }
        }
        if (name.equals("readSmartsAtom")) {
            String smarts = (String) argument;
            // The carbon start value is replaced by whatever parseBracketAtom reads.
            MolAtom atom = new MolAtom(6);
            if (readSmartsAtom(smarts, atom)) {
                return atom;
            }
            throw new IllegalArgumentException(new StringBuffer().append("Cannot read SMARTS string \"").append(smarts)
                    .append("\"").toString());
        }
        return null;
    }

    // Registers the atom just read and bonds it to the previous atom; returns the previous atom index.
    private int connectNewAtom(Molecule molecule, int aromaticity) {
        // atomFlags packs the aromaticity code in its low two bits, 4 for a bracket atom and its H
        // count from bit 3 on. It grows to index + 256 when needed.
        int previous = this.previousAtom;
        // The atom read is already in the molecule at index; this records its flags, bonds it to
        // previousAtom if there is one, and makes it the new previousAtom.
        int index = this.atomIndex;
        this.atomIndex++;
        // The flag array grows to index + 256 so that it is not copied on every new atom.
        if (atomFlags.length < index + 1) {
            int[] grown = new int[index + 256];
            System.arraycopy(atomFlags, 0, grown, 0, atomFlags.length);
            atomFlags = grown;
        }
        int aromaticFlag = 0 | aromaticity;
        // The pending bracket bit and its H count go into this atom's flags and are cleared, so an
        // unbracketed atom read next gets neither.
        int bracketFlag = bracketPending ? 4 | bracketHcount << 3 : 0;
        atomFlags[index] = aromaticFlag | bracketFlag;
        bracketPending = false;
        if (this.previousAtom >= 0) {
            int bondOrder = this.currentBondOrder;
            // Double bonds are built with the extra bits 0x80 and 0x40 added to order 2.
            if (bondOrder == 2) {
                bondOrder = bondOrder | 0x80 | 0x40;
            }
            MolAtom atom = molecule.getAtom(index);
            MolAtom atom1 = molecule.getAtom(this.previousAtom);
            MolBond bond;
            if (pendingQuerySymbol == null && !queryBondPending) {
                // Outside query mode an unwritten single bond between two aromatic atoms, as in
                // "cc", becomes type 4 and resets both atoms' query aromaticity.
                if (!this.queryMode && bondOrder == 1 && !bondExplicit && aromaticity == 1
                        && (atomFlags[this.previousAtom] & 3) == 1) {
                    bondOrder = 4;
                    atom.setQueryAromaticity(0);
                    atom1.setQueryAromaticity(0);
                }
                bond = new MolBond(atom1, atom, bondOrder);
            } else {
                bond = new QueryBond(atom1, atom, pendingQuerySymbol);
                if (queryBondPending) {
                    // With a pending direction the order goes into the flag bits covered by mask
                    // 3087.
                    bond.setFlags(bondOrder, 3087);
                    queryBondPending = false;
                }
            }
            molecule.add(bond);
            // Explicit bonds are recorded only in query mode here, while readRingClosure records
            // explicit closures in both modes.
            if (bondExplicit && this.queryMode) {
                int bondIndex = molecule.indexOf(bond);
                aromaticBonds.set(bondIndex);
                if (bondIndexByChar != null) {
                    if (pendingQuerySymbol != null) {
                        for (int k = 0; k < pendingQuerySymbol.length(); k++) {
                            bondIndexByChar[lastCharIndex - k] = bondIndex;
                        }
                    } else {
                        bondIndexByChar[lastCharIndex] = bondIndex;
                    }
                }
                // An explicit aromatic bond between two atoms without query strings marks each end
                // that was read as aliphatic (code 0) with query aromaticity 2.
                if ((atom.getQuerystr() == null && atom1.getQuerystr() == null ? 1 : 0) != 0 && bondOrder == 4) {
                    if ((atomFlags[index] & 3) == 0) {
                        atom.setQueryAromaticity(2);
                    }
                    if ((atomFlags[this.previousAtom] & 3) == 0) {
                        atom1.setQueryAromaticity(2);
                    }
                }
            }
            if (pendingQuerySymbol != null) {
                pendingQuerySymbol = null;
            }
        }
        this.previousAtom = index;
        return previous;
    }

    // Parses the contents of a bracket atom between start and end; returns its aromaticity.
    private int parseBracketAtom(int start, int end, MolAtom atom, String s) throws IOException {
        // Reads the primitives of one bracket atom and sets its mass, element or list, charge, H
        // count, atom map and query properties. Anything it cannot map sets unparsed, and the
        // whole bracket text is then stored as a query string. It returns the aromaticity code for
        // atomFlags.
        int aromaticity = 0;
        int listAromaticity = -1;
        int hydrogenCount = -1;
        char previousOperator = ',';
        boolean isList = false;
        boolean unparsed = false;
        boolean hydrogenSeen = false;
        boolean anyAtom = false;
        boolean andSeen = false;
        boolean pseudoSet = false;
        int listSize = 0;
        int p = start;
        char ch = inputChars[p];
        int massEnd = -1;
        // Leading digits are the mass number: "[13C]" gives 13, and "[0C]" throws.
        if (ch >= '0' && ch <= '9') {
            int mass = 0;
            do {
                mass = 10 * mass + (ch - 48);
                ch = inputChars[++p];
            } while (ch >= '0' && ch <= '9');
            if (mass == 0) {
                throw new MolFormatException(new StringBuffer()
                        .append("Atomic mass 0 is not allowed in SMILES string '").append(s).append("' at character ")
                        .append(p).toString());
            }
            atom.setMassno(mass);
            massEnd = p;
        }
        // operator starts as a blank and becomes '&' after each primitive, so adjacent primitives
        // such as "CH3" are read as joined by '&'.
        char operator = ' ';
        do {
            char current = inputChars[p];
            // ',' starts an atom list with atom number 128 and is allowed only after another ','.
            // '&' inside a list and ';' both turn on query mode, and '&' in a list falls back.
            if (LIST_OPERATOR_CHAR[current]) {
                // A ',' is allowed only after another ',' or at the list start, so mixing ',' with
                // '&' or ';' goes to the query-string fallback.
                operator = current;
                if (++p >= end) {
                    break;
                }
                if (current == ',') {
                    this.queryMode = true;
                    if (previousOperator != ',') {
                        unparsed = true;
                        break;
                    }
                    isList = true;
                    listAromaticity = aromaticity;
                    atom.setAtno(128);
                } else if (current == '&') {
                    andSeen = true;
                    if (isList) {
                        unparsed = true;
                        break;
                    }
                } else if (current == ';') {
                    this.queryMode = true;
                }
                current = inputChars[p];
                // ':' followed by digits is an atom map: "[CH3:7]" sets map 7.
                if (operator == ':' && current >= '0' && current <= '9') {
                    int map = 0;
                    do {
                        map = 10 * map + (current - 48);
                        current = inputChars[++p];
                    } while (current >= '0' && current <= '9');
                    atom.setAtomMap(map);
                    continue;
                }
                previousOperator = operator;
            }
            // Negation is not mapped to fields; it forces the query-string fallback.
            if (current == '!') {
                unparsed = true;
                break;
            }
            // A pair followed by a digit, or one after ';' or '&', is not taken as a two-letter
            // element. In that case the first letter is tried alone.
            int pairIndex = current - 65 + (inputChars[p + 1] - 97) * 26;
            int code;
            if (pairIndex > 0 && pairIndex < 1508 && (code = ELEMENT_BY_PAIR[pairIndex]) != 0
                    && (p + 2 < end && (inputChars[p + 2] < '0' || inputChars[p + 2] > '9') || p + 2 >= end)
                    && operator != ';' && operator != '&') {
                // A lowercase first letter, as in "se", marks the element aromatic.
                aromaticity = current >= 'a' && current <= 'z' ? 1 : 0;
                if (hasChirality) {
                    p = parseChirality(p + 2, s, code);
                } else {
                    p += 2;
                }
            } else if ((code = ELEMENT_BY_CHAR[current]) > 0) {
                // Only '#' reaches this branch with code 131; anyAtom then blocks lists.
                if (code == 131) {
                    anyAtom = true;
                }
                boolean atStart = p == start;
                // An 'H' after an element is an H count: "[CH3]" sets hydrogenCount 3. After an
                // explicit '&' or ';', or in query mode, it becomes attribute code 200 with p
                // moved back so that the digits are read again as its number.
                if (current == 'H' && p != massEnd && operator != ',') {
                    int hStart = p;
                    int q = p + 1;
                    int count = 0;
                    for (; q < end; q++) {
                        char digit = inputChars[q];
                        if (digit < '0' || digit > '9') {
                            break;
                        }
                        count = 10 * count + (digit - 48);
                    }
                    if (q == p + 1) {
                        count = 1;
                    }
                    // p is left on the last digit; the shared p++ below steps past it.
                    p = q - 1;
                    if (!atStart) {
                        if (operator == '&' && andSeen || operator == ';' || this.queryMode) {
                            p = hStart;
                            code = 200;
                        } else {
                            hydrogenCount = count;
                        }
                        previousOperator = '&';
                    } else if (hStart < q - 1) {
                        p = hStart;
                        code = 200;
                        previousOperator = '&';
                    } else {
                        hydrogenSeen = true;
                    }
                } else if (current == 'H') {
                    // "H" right after a mass, as in "[2H]", is a hydrogen atom; an 'H' in a list
                    // goes to the fallback.
                    if (p != massEnd) {
                        unparsed = true;
                        break;
                    }
                    hydrogenSeen = true;
                } else {
                    // An element after a bare hydrogen, as in "[HC]", goes to the fallback.
                    if (hydrogenSeen) {
                        unparsed = true;
                        break;
                    }
                    aromaticity = AROMATIC_CHAR[current] ? 1 : 0;
                }
                // "#n" gives atom number n with aromaticity code 3 and query mode: "[#6]" gives 6;
                // "#" with no digits or with value 0 goes to the fallback.
                if (current == '#') {
                    int atno = 0;
                    for (char digit = inputChars[++p]; digit >= '0' && digit <= '9'; digit = inputChars[++p]) {
                        atno = 10 * atno + (digit - 48);
                    }
                    if (atno == 0) {
                        unparsed = true;
                        break;
                    }
                    code = atno;
                    p--;
                    aromaticity = 3;
                    this.queryMode = true;
                }
                p++;
                if (hasChirality) {
                    p = parseChirality(p, s, code);
                }
            } else if (current != 'a' && current != 'A' || p != start) {
                // '*' counts only as the first primitive; elsewhere it falls through to the
                // attribute lookup and fails.
                if (current == '*' && p == start) {
                    code = 131;
                    atom.setAtno(131);
                    ++p;
                } else if (current == '+' || current == '-') {
                    // "+2" reads digits to magnitude 2; "++" counts signs: the first gives 1 and
                    // the loop adds 1, so charge 2; a lone "+" leaves charge 1. A digit '0' marks
                    // the atom unparsed.
                    int charge = current == '+' ? 1 : -1;
                    int q = p + 1;
                    int magnitude = 0;
                    while (q < end) {
                        char digit = inputChars[q];
                        if (digit > '0' && digit <= '9') {
                            magnitude = 10 * magnitude + (digit - 48);
                            q++;
                            continue;
                        }
                        if (digit == '0') {
                            unparsed = true;
                        }
                        break;
                    }
                    if (q == p + 1) {
                        // repeated signs: "++", "--"
                        magnitude++;
                        for (; q < end; q++) {
                            char sign = inputChars[q];
                            if (sign != '+' && sign != '-') {
                                break;
                            }
                            magnitude++;
                        }
                    }
                    if (q > p + 1) {
                        charge *= magnitude;
                        p = q - 1;
                    }
                    // Code 199 is below the attribute range, so the charge only sets the atom
                    // number to 131 when nothing else set the element.
                    code = 199;
                    atom.setCharge(charge);
                    previousOperator = '&';
                    p++;
                } else {
                    // Remaining letters must be attribute letters such as 'X' or 'R'; anything
                    // else goes to the fallback.
                    if ((code = QUERY_ATTR_CODE[current]) == 0) {
                        unparsed = true;
                        break;
                    }
                    previousOperator = '&';
                    p++;
                }
            } else {
                // A leading 'a' or 'A' is an any-atom with aromaticity 1 or 2.
                aromaticity = current == 'a' ? 1 : 2;
                code = 131;
                atom.setAtno(131);
                ++p;
                this.queryMode = true;
            }
            // Digits after a primitive are its number, -1 when absent; only the attribute codes
            // use it.
            int number = 0;
            int q;
            for (q = p; q < end; q++) {
                char digit = inputChars[q];
                if (digit < '0' || digit > '9') {
                    break;
                }
                number = 10 * number + (digit - 48);
            }
            if (q != p) {
                p = q;
            } else {
                number = -1;
            }
            // Codes from 109 upward, other than 131 and 136, are not stored as the element. They
            // make the atom number 131 only when no element or list member came first.
            if (code >= 109 && code != 131 && code != 136) {
                // Only the first such code turns the atom number into 131, so "[+]" gives 131
                // while in "[C+]" the carbon set earlier stays.
                if (listSize == 0 && !pseudoSet) {
                    atom.setAtno(131);
                    pseudoSet = true;
                }
            } else if (!isList) {
                // Hydrogen read outside a list does not overwrite an element already set.
                if (code != 1 || atom.getAtno() <= 0) {
                    atom.setAtno(code);
                    if (aromaticity > 0) {
                        atom.setQueryAromaticity(aromaticity);
                    }
                    listAtomicNumbers[listSize++] = code;
                }
            } else {
                // Lists are kept only when no '#' member was read and all members share one
                // aromaticity: "[c,n]" stays a list, while "[C,n]" goes to the fallback.
                listAtomicNumbers[listSize++] = code;
                if (!isList) {
                    unparsed = true;
                    break;
                }
                if (anyAtom) {
                    unparsed = true;
                    break;
                }
                if (listAromaticity >= 0 && aromaticity != listAromaticity) {
                    unparsed = true;
                    break;
                }
                atom.setQueryAromaticity(aromaticity);
            }
            // Attributes cannot be combined with a list, and an attribute other than H cannot
            // follow a bare hydrogen atom.
            if (code >= 200) {
                if (isList) {
                    unparsed = true;
                    break;
                }
                if (code != 200 && hydrogenSeen) {
                    unparsed = true;
                    break;
                }
                switch (code) {
                    case 200:
                        // A missing number means 1, or 256 for R and r.
                        atom.setQProp("H", number >= 0 ? number : 1);
                        this.queryMode = true;
                        break;
                    case 201:
                        atom.setValenceProp(number >= 0 ? number : 1);
                        break;
                    case 202:
                        atom.setQProp("X", number >= 0 ? number : 1);
                        this.queryMode = true;
                        break;
                    case 203:
                        atom.setQProp("R", number >= 0 ? number : 256);
                        this.queryMode = true;
                        break;
                    case 204:
                        atom.setQProp("r", number >= 0 ? number : 256);
                        this.queryMode = true;
                        break;
                    case 205:
                        atom.setQueryAromaticity(2);
                        aromaticity = 2;
                        this.queryMode = true;
                        break;
                    case 206:
                        atom.setQueryAromaticity(1);
                        aromaticity = 1;
                        this.queryMode = true;
                        break;
                    case 212:
                        atom.setQProp("rb", number >= 0 ? number : 1);
                        this.queryMode = true;
                        break;
                    case 214:
                        atom.setQProp("h", number >= 0 ? number : 1);
                        this.queryMode = true;
                        break;
                    case 215:
                        atom.setQProp("D", number >= 0 ? number : 1);
                        this.queryMode = true;
                        break;
                    default:
                        break;
                }
            }
            // Each list member's aromaticity becomes the value the next member must match.
            if (isList) {
                listAromaticity = aromaticity;
            }
            operator = '&';
        } while (p < end);
        // Only a positive H count outside query mode is handed to connectNewAtom for atomFlags.
        bracketHcount = hydrogenCount > 0 && !this.queryMode ? hydrogenCount : 0;
        // In query mode a plain H count cannot be stored, so the atom goes to the fallback.
        if (hydrogenCount >= 0) {
            if (this.queryMode) {
                unparsed = true;
            } else {
                atom.setImplicitHcount(hydrogenCount);
            }
        }
        if (unparsed) {
            // fall back to storing the whole bracket expression as a query string
            this.queryMode = true;
            // The expression includes both brackets: it runs from start - 1 to end. Option 'd'
            // selects mode 1 for the query string.
            String expression = new String(inputChars, start - 1, end - start + 2);
            atom.setAtno(131);
            atom.setMassno(0);
            atom.clear();
            try {
                if (extendedQueryMode) {
                    atom.setQuerystr(expression, 1);
                } else {
                    atom.setQuerystr(expression, 0);
                }
            } catch (IllegalArgumentException e) {
                throw new MolFormatException(new StringBuffer().append("Error in smarts atom expression '")
                        .append(expression).append("'").toString());
            }
            aromaticity = atom.getQueryAromaticity();
        } else if (isList && listSize > 1) {
            // A list with a single member keeps the plain atom number set earlier.
            atom.setList(listAtomicNumbers, listSize);
        }
        if (branchCharge > 0) {
            atom.setQProp("c", branchCharge);
        }
        return aromaticity;
    }

    /**
     * Reads the '@' forms after an element symbol, setting chiralPending and chiralClass, and
     * returns the position after them. Only the plain or TH forms with number 1 or 2 make a chiral
     * center; others are reported and ignored.
     */
    private int parseChirality(int pos, String s, int atno) {
        if (inputChars[pos] == '@') {
            chiralPending = true;
            hasAbsStereo = true;
            int chiralityType = 1;
            chiralClass = 0;
            char first = inputChars[pos + 1];
            char second = inputChars[pos + 2];
            // A two-letter class name is skipped, so pos ends on its last letter and the digit
            // read below starts right after it.
            if (first == 'T' && second == 'H') {
                chiralityType = 1;
                pos += 2;
            } else if (first == 'A' && second == 'L') {
                chiralityType = 2;
                pos += 2;
            } else if (first == 'S' && second == 'P') {
                chiralityType = 3;
                pos += 2;
            } else if (first == 'T' && second == 'B') {
                chiralityType = 4;
                pos += 2;
            } else if (first == 'O' && second == 'H') {
                chiralityType = 5;
                pos += 2;
            }
            // A digit after '@' or after the class name sets the number; otherwise a second '@'
            // gives 2. In "[C@@H]" the first '@' is followed by '@', so the number is 2, and the
            // following 'H' sets bit 4.
            boolean hasNumber = false;
            int number = 0;
            char ch = inputChars[++pos];
            while (ch >= '0' && ch <= '9') {
                number = 10 * number + (ch - 48);
                ch = inputChars[++pos];
                hasNumber = true;
            }
            if (!hasNumber) {
                if (ch == '@') {
                    number = 2;
                    pos++;
                } else {
                    number = 1;
                }
            }
            // Bit 1 of chiralClass is number - 1, so '@' gives 0 and '@@' gives 1.
            if (number <= 2 && number >= 1 && chiralityType == 1) {
                chiralClass = number - 1;
            } else {
                System.err.println(new StringBuffer().append("Not supported chirality type in SMILES: ").append(s)
                        .toString());
                chiralPending = false;
            }
            // A '?' after the chirality makes the center a query and sets bit 2.
            if (inputChars[pos] == '?') {
                chiralClass |= 2;
                pos++;
                this.queryMode = true;
            }
            if (inputChars[pos] == 'H') {
                chiralClass |= 4;
                pos++;
            }
            if (inputChars[pos] != '+' && (atno == 7 || atno == 16)) {
                chiralClass |= 4;
                pos++;
            }
        }
        return pos;
    }

    // Entry layout: [0..3] ligands, [4] center atom, [5] flags, [6] ligand capacity, [7] ligand count, [8] branch depth.
    private void addChiralCenter(int previous, MolAtom atom) {
        // The center is previousAtom, which connectNewAtom has already set to the bracket atom;
        // -9999 marks an empty ligand slot.
        int[] entry = {-9999, -9999, -9999, -9999, previousAtom, chiralClass, 4, 0, branchDepth};
        // When an atom precedes the center in its chain, that atom is its first ligand.
        if (previous >= 0) {
            entry[0] = previous;
            entry[7] = 1;
            if ((chiralClass & 4) != 0) {
                entry[5] |= 0x10;
            }
        }
        if ((chiralClass & 4) != 0) {
            entry[7]++;
        }
        // Clearing chiralClass keeps the bits from applying to the next center.
        chiralEntries[chiralCount++] = entry;
        chiralPending = false;
        chiralClass = 0;
    }

    /**
     * Adds previousAtom as a ligand of the newest unfinished entry it belongs to. After '(' the
     * atom is added only when the entry's center is the atom the branch starts from, one level up;
     * after ')' or after a chiral atom it is added to an entry at the current depth that has room.
     */
    private void addChiralNeighbor(boolean branchOpened, boolean closedOrChiral) {
        for (int k = chiralCount - 1; k >= 0; k--) {
            int[] entry = chiralEntries[k];
            if ((entry[5] & CHIRAL_DONE_FLAG) == 0) {
                boolean added = false;
                // For an opened branch the search stops at the first unfinished entry even when
                // nothing was added.
                if (branchOpened) {
                    if (entry[8] == branchDepth - 1 && entry[4] == branchStack[branchDepth - 1]) {
                        entry[entry[7]++] = previousAtom;
                    }
                    added = true;
                } else if (closedOrChiral && entry[8] == branchDepth && entry[7] < entry[6]) {
                    entry[entry[7]++] = previousAtom;
                    added = true;
                }
                if (added) {
                    if (entry[7] >= entry[6]) {
                        entry[5] |= CHIRAL_DONE_FLAG;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Turns each chiral entry into parity flags on its center atom. Entries that never filled four
     * ligands are reported and get parity 0.
     */
    private void setChiralFlags(Molecule molecule, String s) throws IOException {
        for (int k = 0; k < chiralCount; k++) {
            int[] entry = chiralEntries[k];
            // valenceCheck runs first so that the H count consumed by '@' is the one the final
            // pass restores.
            molecule.getAtom(entry[4]).valenceCheck();
            // The H that '@' consumed is the one valenceCheck gives; the final pass reads it here.
            atomFlags[entry[4]] = atomFlags[entry[4]] & 7 | molecule.getAtom(entry[4]).getImplicitHcount() << 3;
            int parity;
            if ((entry[5] & CHIRAL_DONE_FLAG) != 0) {
                parity = 0;
                // '@@' swaps the last two ligands, so both forms are handled as '@' from here on.
                if ((entry[5] & 1) != 0) {
                    int swap = entry[3];
                    entry[3] = entry[2];
                    entry[2] = swap;
                }
                int hydrogens = (entry[5] & 4) >> 2;
                // An implicit H counts as a hydrogen at slot 1 or 0; an explicit hydrogen atom
                // without a mass number also counts. Two hydrogens leave the parity 0.
                int hydrogenPos = hydrogens == 0 ? -1 : (entry[5] & 0x10) != 0 ? 1 : 0;
                int maxPos = -1;
                int maxLigand = -1;
                for (int n = 0; n < entry[6]; n++) {
                    int ligand = entry[n];
                    MolAtom atom;
                    if (ligand >= 0 && (atom = molecule.getAtom(ligand)).getAtno() == 1 && atom.getMassno() == 0) {
                        if (++hydrogens > 1) {
                            break;
                        }
                        hydrogenPos = n;
                    }
                    if (ligand > maxLigand) {
                        maxPos = n;
                        maxLigand = ligand;
                    }
                }
                if (hydrogens <= 1) {
                    // The reference ligand is the hydrogen if there is one, else the highest atom
                    // index. Moving it to slot 0 swaps two other slots as well, so the ligands
                    // undergo two swaps and their order keeps its handedness.
                    int firstPos = hydrogens == 1 ? hydrogenPos : maxPos;
                    if (firstPos != 0) {
                        int swap = entry[0];
                        entry[0] = entry[firstPos];
                        entry[firstPos] = swap;
                        int otherPos = firstPos == 1 ? 2 : 1;
                        int lastPos = 6 - firstPos - otherPos;
                        int swap2 = entry[otherPos];
                        entry[otherPos] = entry[lastPos];
                        entry[lastPos] = swap2;
                    }
                    // 16 when the three other ligands ascend cyclically from the smallest, else
                    // 32. For "F[C@](Cl)(Br)I" with ligands 0, 2, 3, 4, index 4 goes to slot 0,
                    // giving 4, 3, 2, 0; from 0 the next is 3 > 2, so the parity is 32.
                    parity = 16;
                    int ligand1 = entry[1];
                    int ligand2 = entry[2];
                    int ligand3 = entry[3];
                    int min = Math.min(Math.min(ligand1, ligand2), ligand3);
                    int minPos = ligand1 == min ? 1 : ligand2 == min ? 2 : 3;
                    if (minPos == 1 && ligand2 > ligand3 || minPos == 2 && ligand3 > ligand1
                            || minPos == 3 && ligand1 > ligand2) {
                        parity = 32;
                    }
                }
                // A '?' center adds 0x40, which becomes bit 4 of the atom flags.
                if ((entry[5] & 2) != 0) {
                    parity |= 0x40;
                }
            } else {
                System.err.println(new StringBuffer().append("WARNING: Chiral center has wrong connectivity at atom ")
                        .append(entry[4] + 1).append(" in smiles: ").append(s).append("\nThe chirality is ignored.")
                        .toString());
                parity = 0;
            }
            // The parity values 16 and 32 and the '?' bit 0x40 go into the low three flag bits as 1, 2
            // and 4. getRadical skips atoms with any of these set.
            molecule.getAtom(entry[4]).setFlags(parity >> 4, 7);
        }
    }

    /**
     * The newest directional entry ends at the given atom and is marked closed with bit 1.
     */
    private void closeDirectionalBond(int atom) {
        int last = directionalCount - 1;
        int[] entry = directionalEntries[last];
        entry[1] = atom;
        entry[2] |= 1;
        pendingDirectional = false;
    }

    /**
     * For each double bond whose ends both have at least two bonds, reads one directional entry on
     * each side and sets a stereo value relative to those two neighbours. Double bonds with an end
     * of only one bond get 0.
     */
    private void setDoubleBondStereo(Molecule molecule) {
        int bondCount = molecule.getBondCount();
        for (int b = 0; b < bondCount; b++) {
            MolBond bond = molecule.getBond(b);
            if (bond.getType() == 2) {
                MolAtom atom1 = bond.getAtom1();
                MolAtom atom2 = bond.getAtom2();
                if (atom1.getBondCount() >= 2 && atom2.getBondCount() >= 2) {
                    if (hasDirectional) {
                        int ligand1 = -1;
                        int atom1Index = molecule.indexOf(atom1);
                        int atom2Index = molecule.indexOf(atom2);
                        int ligand2 = -1;
                        int flags1 = -1;
                        int flags2 = -1;
                        int inRing = 0;
                        int ringClosure1 = 0;
                        int reversed1 = 0;
                        int ringClosure2 = 0;
                        int reversed2 = 0;
                        int k = 0;
                        // The first neighbour of each end that has a directional entry is used;
                        // the search on the second end runs only if the first end found one.
                        while (k < atom1.getBondCount()) {
                            int ligand = molecule.indexOf(atom1.getLigand(k));
                            if ((flags1 = getDirectionalFlags(ligand, atom1Index)) == -1) {
                                k++;
                                continue;
                            }
                            ligand1 = ligand;
                            reversed1 = (flags1 & 0x20) != 0 ? 1 : 0;
                            ringClosure1 = (flags1 & 0x40) != 0 ? 1 : 0;
                            inRing = (flags1 & 0x80) != 0 ? 1 : 0;
                            break;
                        }
                        if (flags1 != -1) {
                            for (int n = 0; n < atom2.getBondCount(); n++) {
                                int ligand = molecule.indexOf(atom2.getLigand(n));
                                if ((flags2 = getDirectionalFlags(ligand, atom2Index)) != -1) {
                                    ligand2 = ligand;
                                    reversed2 = (flags2 & 0x20) != 0 ? 1 : 0;
                                    ringClosure2 = (flags2 & 0x40) != 0 ? 1 : 0;
                                    inRing = inRing == 0 && (flags2 & 0x80) == 0 ? 0 : 1;
                                    break;
                                }
                            }
                        }
                        if (flags1 != -1 && flags2 != -1) {
                            // Equal '/' or '\\' bits give 64 and different ones 128. For "F/C=C/F"
                            // both entries carry 2, so the result is 64; "F/C=C\\F" gives 128.
                            int stereo = 0 | ((flags1 & 2) == (flags2 & 2) ? 64 : 128);
                            // Entries are recorded from an earlier atom to a later one. When a
                            // neighbour's index order or a ring closure makes a mark read in the
                            // opposite direction, the value is swapped between 64 and 128.
                            if (inRing != 0) {
                                if (ligand1 < atom1Index && ringClosure1 == 0) {
                                    stereo = stereo == 64 ? 128 : 64;
                                }
                                if (ligand2 > atom2Index && ringClosure2 == 0 || ringClosure2 != 0) {
                                    stereo = stereo == 64 ? 128 : 64;
                                }
                            } else if (ligand1 > atom1Index && ringClosure1 == 0) {
                                stereo = stereo == 64 ? 128 : 64;
                            }
                            if (ringClosure1 != 0 && (ligand1 > atom1Index && ((reversed1 == 0 ? 1 : 0) ^ inRing) != 0
                                    || ligand1 < atom1Index && reversed1 != 0)) {
                                stereo = stereo == 64 ? 128 : 64;
                            }
                            if (ringClosure2 != 0 && (ligand2 > atom2Index && reversed2 != 0
                                    || ligand2 < atom2Index && reversed2 == 0)) {
                                stereo = stereo == 64 ? 128 : 64;
                            }
                            // A '?' on either mark adds 0x100.
                            if (((flags1 | flags2) & 4) != 0) {
                                stereo |= 0x100;
                            }
                            bond.setStereo2Flags(molecule.getAtom(ligand1), molecule.getAtom(ligand2), stereo);
                        } else {
                            // A double bond with a mark on one side only, or on neither, gets 192
                            // with no reference atoms.
                            bond.setStereo2Flags(null, null, 192);
                        }
                    }
                } else {
                    bond.setStereo2Flags(null, null, 0);
                }
            }
        }
    }

    /**
     * Returns the flags of the directional entry between the two atoms in either order, or -1 if
     * there is none.
     */
    private int getDirectionalFlags(int atom, int atom1) {
        for (int k = 0; k < directionalCount; k++) {
            int[] entry = directionalEntries[k];
            int first = entry[0];
            int second = entry[1];
            if (first == atom && second == atom1 || first == atom1 && second == atom) {
                return entry[2];
            }
        }
        return -1;
    }

    /**
     * Records the first two '>' positions, stops at the first blank or tab, and switches queryMode
     * on for '#' inside brackets and for ',', '&', ';' or '!' outside them. "CC>>CO" gives start 2
     * and end 3.
     */
    private void findReactionArrows(String s) {
        reactionArrowStart = -1;
        reactionArrowEnd = -1;
        stringLength = s.length();
        boolean inBracket = false;
        for (int k = 0; k < s.length(); k++) {
            char ch = s.charAt(k);
            if (ch == '>') {
                if (reactionArrowStart < 0) {
                    reactionArrowStart = k;
                } else if (reactionArrowEnd < 0) {
                    reactionArrowEnd = k;
                }
            } else {
                if (ch == ' ' || ch == '\t') {
                    stringLength = k;
                    return;
                }
                if (ch == '[') {
                    inBracket = true;
                } else if (ch == ']') {
                    inBracket = false;
                } else if (inBracket) {
                    if (ch == '#') {
                        this.queryMode = true;
                    }
                } else if (ch == ',' || ch == '&' || ch == ';' || ch == '!') {
                    this.queryMode = true;
                }
            }
        }
    }

    /**
     * Counts '@' runs ("@@" counts once), direction marks and '=' so that the chiral and
     * directional arrays can be sized exactly. Returns true when any stereo mark was found.
     */
    boolean prescanStereo(String s) {
        hasChirality = false;
        hasDirectional = false;
        this.needsCisTrans = false;
        ringClosureSeen = false;
        int length = s.length();
        int chiralMarks = 0;
        int directionalMarks = 0;
        int maxDepth = 0;
        int depth = 0;
        for (int k = 0; k < length; k++) {
            char ch = s.charAt(k);
            if (ch == '@') {
                chiralMarks++;
                while (++k < length && s.charAt(k) == '@') {}
                k--;
            } else if (ch == '(') {
                maxDepth = ++depth > maxDepth ? depth : maxDepth;
            } else if (ch == ')') {
                depth--;
            } else if (ch != '\\' && ch != '/') {
                if (ch == '=') {
                    this.needsCisTrans = true;
                }
            } else {
                directionalMarks++;
            }
        }
        // The explicit-bond set and both entry arrays are replaced for every string, so entries
        // from an earlier string are never reused.
        aromaticBonds = new BitSet();
        chiralEntries = (int[][]) null;
        directionalEntries = (int[][]) null;
        if (chiralMarks <= 0 && directionalMarks <= 0) {
            bondIndexByChar = null;
            return false;
        }
        if (chiralMarks > 0) {
            hasChirality = true;
            chiralEntries = new int[chiralMarks][];
            chiralCount = 0;
            chiralPending = false;
        }
        if (directionalMarks > 0) {
            this.needsCisTrans = true;
            hasDirectional = true;
            directionalEntries = new int[directionalMarks][];
            directionalCount = 0;
            pendingDirectional = false;
            // The position map is as long as the string, since a bond symbol can sit at any
            // character.
            bondIndexByChar = new int[length];
        } else {
            bondIndexByChar = null;
        }
        return true;
    }

    /**
     * In query mode, an unwritten single bond whose two ends are each aromatic or "any" becomes
     * type 6, and type 4 when both ends are aromatic ring atoms. Explicit bonds keep their type.
     */
    private static boolean setAromaticBondTypes(Molecule molecule, BitSet ringAtoms, int[] flags, BitSet explicitBonds) {
        for (int b = 0; b < molecule.getBondCount(); b++) {
            MolBond bond = molecule.getBond(b);
            int type = bond.getType();
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int atom1Index = molecule.indexOf(atom1);
            int atom2Index = molecule.indexOf(atom2);
            int aromaticity1 = flags[atom1Index] & 3;
            int aromaticity2 = flags[atom2Index] & 3;
            boolean inRing1 = ringAtoms != null ? ringAtoms.get(atom1Index) : false;
            boolean inRing2 = ringAtoms != null ? ringAtoms.get(atom2Index) : false;
            if (type == 1 && (explicitBonds == null || !explicitBonds.get(b))) {
                // An end counts as "any" when its aromaticity code is 3, or when it is atom number
                // 129 or 131 with code 0.
                int any1 = aromaticity1 != 3 && (atom1.getAtno() != 129 && atom1.getAtno() != 131 || aromaticity1 != 0) ? 0 : 1;
                // Only the low four bits of the bond flags hold the type, so other flag bits are
                // kept.
                int any2 = aromaticity2 != 3 && (atom2.getAtno() != 129 && atom2.getAtno() != 131 || aromaticity2 != 0) ? 0 : 1;
                if ((aromaticity1 == 1 || any1 != 0) && (aromaticity2 == 1 || any2 != 0)) {
                    type = 6;
                }
                if (inRing1 && inRing2 && aromaticity1 == 1 && aromaticity2 == 1) {
                    type = 4;
                }
                bond.setFlags(bond.getFlags() & ~0xf | type);
            }
        }
        return true;
    }

    private boolean readReaction(String s, Molecule molecule) throws IOException {
        return SmilesImportX.readReaction(this, s, molecule);
    }

    /**
     * Returns the index of the first '|', blank or tab at or after start, or the string length if
     * none.
     */
    int readExtension(int start, String s, Molecule molecule) throws IOException {
        int length = s.length();
        for (int k = start; k < length; k++) {
            char ch = s.charAt(k);
            if (((ch == '|' ? 1 : 0) | (ch == ' ' ? 1 : 0) | (ch == '\t' ? 1 : 0)) != 0) {
                return k;
            }
        }
        return length;
    }

    /**
     * Returns 2 for the first '/' and 0 for the first '\\' in the text, or -1 when there is
     * neither or the text is null.
     */
    static int getDirection(String s) {
        for (int k = 0; s != null && k < s.length(); k++) {
            char ch = s.charAt(k);
            if (ch == '/' || ch == '\\') {
                return ch == '/' ? 2 : 0;
            }
        }
        return -1;
    }

    static void setQueryBondStereo(MoleculeGraph graph, String s, int[] bondIndexes) {
        SmilesImportX.setQueryBondStereo(graph, s, bondIndexes);
    }

    /**
     * Records a mark from previousAtom with its end unknown; a '?' right after it adds bit 4 and
     * makes the string a query. Characters other than '/' and '\\' record nothing and return
     * false.
     */
    boolean addDirectionalBond(char c, int[][] entries, char[] chars, int pos) {
        int direction = c == '/' ? 2 : c == '\\' ? 0 : -1;
        if (direction >= 0) {
            if (chars.length > pos + 1 && chars[pos + 1] == '?') {
                direction |= 4;
                this.queryMode = true;
            }
            int[] entry = {previousAtom, -1, direction};
            entries[directionalCount++] = entry;
            // The next bond is then built as a QueryBond that also gets the numeric order.
            queryBondPending = true;
            return true;
        }
        return false;
    }

    /**
     * Atoms with parity flags (0x7) get no radical.
     */
    static int getRadical(MolAtom atom) {
        // Returns 1 or 2 for an atom whose bonds and charge leave that many electrons unpaired, or
        // 0. Atoms with parity flags, atom numbers 21 to 30, 39 to 48, 57 to 80, above 88, and 2,
        // 10, 18, 36, 54 and 86 get 0.
        if ((atom.getFlags() & 0x7) != 0) {
            return 0;
        }
        int atno = atom.getAtno();
        if (atno > 20 && atno < 31 || atno > 38 && atno < 49 || atno > 56 && atno < 81 || atno > 88 || atno == 2
                || atno == 10 || atno == 18 || atno == 36 || atno == 54 || atno == 86) {
            return 0;
        }
        int valence = atom.twicesumbonds(true, true) / 2;
        int charge = Math.abs(atom.getCharge());
        int numoxstates = MolAtom.numoxstatesOf(atno);
        int unpaired = -1;
        int k = 0;
        // Takes the first oxidation state whose magnitude covers valence plus charge magnitude. If
        // that magnitude were 4, with valence 3 and charge 0, the result would be 1; a difference
        // of 3 or more also gives 0.
        for (; k < numoxstates && unpaired < 0; unpaired = Math.abs(MolAtom.oxstateOf(atno, k)) - valence - charge, k++) {}
        return unpaired == 1 ? 1 : unpaired == 2 ? 2 : 0;
    }

    private boolean readSmartsAtom(String s, MolAtom atom) {
        int length = s.length();
        if (inputChars.length < length + 1) {
            inputChars = new char[length + 16];
        }
        s.getChars(0, length, inputChars, 0);
        try {
            // Parses the text between the first and last characters as one bracket atom, in query
            // mode; a parse exception gives false.
            queryMode = true;
            parseBracketAtom(1, length - 1, atom, s);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when any recorded chiral center has more than four bonds.
     */
    private static boolean hasHypervalentChiralCenter(int[][] entries, MoleculeGraph graph) {
        if (entries == null) {
            return false;
        }
        for (int k = 0; k < entries.length; k++) {
            if (entries[k] != null && graph.getAtom(entries[k][4]).getBondCount() > 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for 9, 17, 35, 53 and 85. For list atoms (129 or 128) it is true only when every member
     * passes.
     */
    static boolean isHalogen(int atno, MolAtom atom) {
        if (atno != 129 && atno != 128) {
            return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
        }
        // List members are checked with a null atom, so a member that is itself a list code would
        // read the null atom.
        int[] list = atom.getList();
        for (int k = 0; k < list.length; k++) {
            if (!isHalogen(list[k], null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bonds of type 0 change the doubled bond sum used for free valence: +1 for a QueryBond and -2
     * for a plain bond, so one '~' query bond adds 1.
     */
    static int anyBondCorrection(MolAtom atom) {
        int correction = 0;
        for (int k = atom.getBondCount() - 1; k >= 0; k--) {
            MolBond bond = atom.getBond(k);
            if (bond instanceof QueryBond && bond.getType() == 0) {
                correction++;
            } else if (bond.getType() == 0) {
                correction -= 2;
            }
        }
        return correction;
    }
}
