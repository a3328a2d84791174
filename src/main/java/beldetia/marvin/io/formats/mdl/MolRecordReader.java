/*
 * Reads MDL data one record at a time: a plain molfile (V2 or V3), an Rxnfile (V2 or V3), an
 * RGfile, or an SD record that has only properties. readRecord reads the first line, puts it back,
 * and passes control by its prefix to readMolecule, readReaction, readReactionV3, readRGfile or
 * readSDFProperties. Parsed lines are copied into a StringBuffer, and SD properties go into an
 * MPropertyContainer. The helpers share one cursor (currentLine, linePos), and most of them leave
 * the line after the part they parsed in currentLine for the next step to inspect. Flags set while
 * parsing feed getRecognizedFormat, and skipRecord passes null buffers so that table lines are
 * skipped rather than stored.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Record reader for (BASIC) MOL file format.
 * When forwarded to the next record, continues to read various MOL formats. (sd, V3, ...)
 */
public class MolRecordReader extends AbstractMRecordReader {
    /**
     * Cleared by putBackLine, and saved and restored with currentLine and linePos around the
     * blank-line lookahead in readMolecule.
     */
    private String savedLine = null;
    /**
     * The line last returned by this class's readLine, or null after putBackLine or at end of
     * input; lines read through super.readLine do not update it.
     */
    private String currentLine = null;

    /**
     * Column cursor into currentLine used by readIntField; every readLine resets it to 0.
     */
    private int linePos;

    /**
     * These three flags describe the record just read: readRecord clears them, and parsing sets
     * them again.
     */
    private boolean rgfile = false;
    private boolean reaction = false;
    private boolean sdf = false;
    /**
     * v3 is set by each readCtab call and by a V3000 Rxnfile. csFormat is never cleared once set,
     * so both can carry over from earlier records or parts.
     */
    private boolean v3;

    /**
     * Set when an atom line is 10 or 14 characters long or a bond line is 5 characters long, and
     * never cleared afterwards.
     */
    private boolean csFormat = false;

    public MolRecordReader(InputStream in, String formOpts) throws IOException {
        super(in, formOpts);

        // Seeds the flags from the stream's format name: a prefix of "rxn" sets reaction, and a
        // prefix of "sdf" or exactly "cssdf" sets sdf. A null name leaves both false.
        String _mf = getMolInputStream().getFormat();
        if (_mf != null) {
            this.reaction = _mf.startsWith("rxn");
            this.sdf = _mf.startsWith("sdf") || _mf.equals("cssdf");
        }
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return readRecord(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return readRecord(true);
    }

    /**
     * The file pointer and line count are taken before the first read so the returned MRecord
     * spans the whole record. The method returns null at end of input or when the chosen reader
     * reports failure.
     */
    private MRecord readRecord(boolean skipCtab) throws MRecordParseException, IOException {
        // When skipping, the buffer and the property container are both null, so the readers below
        // consume lines without storing them.
        StringBuffer mdlBlock = skipCtab ? null : new StringBuffer();
        long blockFP = getFilePointer();
        int blockLN = getLineCount();
        String line = readLine();
        if (line == null) {
            return null;
        }

        boolean ok;
        // v3 and csFormat are not reset here, so they can keep values from an earlier record.
        rgfile = false;
        reaction = false;
        sdf = false;
        String extraInfo = "";
        MPropertyContainer props = skipCtab ? null : new MPropertyContainer();
        // The first line is put back in every branch except the property-only one, so the chosen
        // reader sees the record from its first line.
        if (line.startsWith("$RXN")) {
            putBackLine();
            reaction = true;
            if (line.startsWith("$RXN V3000")) {
                ok = readReactionV3(mdlBlock);
            } else {
                ok = readReaction(mdlBlock);
                if (ok) {
                    // A V2 reaction leaves the line after its last part in currentLine. Putting it
                    // back lets readSDFProperties read it; a null value means there is nothing
                    // pending.
                    if (this.currentLine != null) {
                        // the line after the reaction belongs to the SD part
                        putBackLine();
                    }
                }
            }
            if (ok) {
                // The result of the property read is ignored; ok reflects only the reaction parse.
                readSDFProperties(props);
            }
        } else if (line.startsWith("$MDL ")) {
            //RGfile (has tag-less mol block as parts)
            putBackLine();
            rgfile = true;
            ok = readRGfile(mdlBlock, props, true);
        } else if (line.startsWith(">  <")) {
            // Record without mol block, only SD properties
            if (mdlBlock != null) mdlBlock.append("\n  Marvin  10020809352D\n\n  0  0  0  0  0  0            999 V2000\nM  END\n");
            putBackLine();
            ok = readSDFProperties(props);
        } else {
            // For a plain molfile, the record's extra info is its first line.
            extraInfo = line;
            putBackLine();
            ok = readMolecule(mdlBlock, props);
        }
        if (ok) {
            return makeRecord(mdlBlock != null ? mdlBlock.toString() : null,
                    props, blockFP, blockLN, extraInfo);
        } else {
            return null;
        }
    }

    @Override
    public String getRecognizedFormat() {
        // Precedence is sdf, then rgfile, then reaction, then mol, with ":V3" added except for
        // "rgf". For example, sdf and v3 and csFormat all true give "cssdf:V3".
        String frm = sdf ? v3 ? "sdf:V3" : "sdf" : rgfile ? "rgf" :
                reaction ? v3 ? "rxn:V3" : "rxn" :
                        v3 ? "mol:V3" : "mol";

        if (csFormat) {
            frm = "cs" + frm;
        }

        return frm;
    }

    private MRecord makeRecord(String mdlBlock, MPropertyContainer props, long blockFP,
                               int blockLN, String extraInfo) {
        // endRecord runs before the end file pointer is taken, so endFP reflects any lines it
        // consumes.
        int[] endLines = endRecord(mdlBlock == null);
        long endFP = getFilePointer();
        return new MRecord(blockFP, endFP, blockLN, mdlBlock, props, endLines, 0, extraInfo);
    }

    @Override
    protected String readLine() throws IOException {
        // Routing every read through here keeps currentLine in step with the stream and restarts
        // readIntField at column 0.
        String line = super.readLine();
        currentLine = line;
        linePos = 0;
        return line;
    }

    @Override
    protected void putBackLine() throws IOException {
        super.putBackLine();
        // Clearing currentLine lets callers test currentLine != null to know whether a lookahead
        // line is still pending.
        savedLine = currentLine = null;
    }

    /**
     * Tells if valid properties were read.
     */
    private boolean readMolecule(StringBuffer mdlBlock, MPropertyContainer props)
            throws MRecordParseException, IOException {
        // Expects to be at the beginning of a MDL block
        Object[] head = readHeaderLines(mdlBlock);
        // A null header means the input ended within the three header lines.
        if (head == null) {
            return false;
        }
        int ver = readCtab(mdlBlock, head);
        // readCtab returns a negative value only when the counts line is missing.
        if (ver < 0) {
            return false;
        }

        // For V3, readCtab has already consumed the CTAB block and loaded the next line. Further
        // BEGIN/END blocks are copied, and the molfile must then close with M  END or $MOL.
        if (ver == 3) {
            currentLine = readV3Block(mdlBlock, currentLine);
            // Now the mol file should be ended with "M  END" line
            readMolEnd(mdlBlock);
        }

        // End of input: the record ends with no SD part.
        if (currentLine == null) {
            return true;
        }

        putBackLine();

        // Reading the optional SD part
        if (getMolInputStream().markSupported()) {
            String currLine = currentLine;
            String savedLine = this.savedLine;
            int linePos = this.linePos;

            getMolInputStream().mark(255);
            String line = readLine();
            while (line != null && line.trim().equals("")) { // Blank lines
                line = readLine();
            }
            // When the next non-blank line is end of input, $$$$ or an SD header, the blank lines
            // stay consumed and that line is put back for readSDFProperties.
            if (line == null || // EOF
                    line.startsWith("$$$$") || // Or a valid SD header line
                    isSDFHeader(line))
            {
                putBackLine();
            } else {
                // Any other line rewinds the stream and restores the cursor fields, so
                // readSDFProperties starts again at the first blank line.
                getMolInputStream().reset(); // Restore the old state
                currentLine = currLine;
                this.savedLine = savedLine;
                this.linePos = linePos;
            }
        }
        readSDFProperties(props);
        return true;
    }

    private boolean readReaction(StringBuffer mdlBlock)
            throws MRecordParseException, IOException {
        // The first of the three header lines must start with "$RXN"; otherwise the method returns
        // false without throwing.
        String[] rxnHead = new String[3];
        for (int i = 0; i < 3; i++) {
            String l = readLine();
            if (l == null) {
                return false;
            }
            rxnHead[i] = l;
        }
        if (!rxnHead[0].startsWith("$RXN")) {
            return false;
        }
        for (int i = 0; i < rxnHead.length; i++) {
            appendLine(mdlBlock, rxnHead[i]);
        }
        appendLine(mdlBlock, readLine());
        String countLine = readLine();
        // countLine is now currentLine, so readIntField parses it from column 0.
        linePos = 0;
        int rctCnt, prodAldCnt, prodCnt;
        try {
            // The counts line holds three 3-column fields. A blank field, or one past the end of
            // the line, reads as 0, and non-numeric text becomes a parse error.
            rctCnt = readIntField(3);
            prodAldCnt = readIntField(3);
            prodCnt = readIntField(3);
        } catch (NumberFormatException e) {
            throw new MRecordParseException(getPosition(), "Invalid counts line");
        }
        appendLine(mdlBlock, countLine);
        // A negative prodCnt is treated as zero parts.
        if (prodCnt < 0) {
            prodCnt = 0;
        }

        // Example: counts "  2  1" give rctCnt 2, prodAldCnt 1 and prodCnt 0, so three parts are
        // read. A premature end before the third part is reported as "product 1".
        int partCnt = rctCnt + prodAldCnt + prodCnt;
        for (int i = 0; i < partCnt; i++) {
            String line = currentLine;
            // A part may start from the $MOL line that the previous part's readCtab left in
            // currentLine, instead of reading a new line.
            if (line != null && line.startsWith("$MOL")) {
                appendLine(mdlBlock, line);
            } else if ((line = readLine()) == null) {
                throw new MRecordParseException(getPosition(),
                        "Unexpected end of Rxnfile before " +
                                (i < rctCnt ? "reactant " + (i + 1) : "product " + (i - rctCnt + 1)));
            } else if (line.startsWith("$MOL")) {
                appendLine(mdlBlock, line);
            } else {
                throw new MRecordParseException(getPosition(),
                        "Unexpected line in Rxnfile ($MOL expected)");
            }

            Object[] head = readHeaderLines(mdlBlock);
            if (head == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of Rxnfile");
            }
            int ver = readCtab(mdlBlock, head);
            // Resets the column cursor after each part so that later field reads start at column
            // 0.
            linePos = 0;
            if (ver < 0) {
                throw new MRecordParseException(getPosition(), "Reactant or product in bad format");
            }
        }
        return true;
    }

    private boolean readReactionV3(StringBuffer mdlBlock) throws MRecordParseException, IOException {
        String[] rxnHead = new String[3];
        for (int i = 0; i < 3; i++) {
            // The header lines are read with super.readLine, so currentLine does not change while
            // they are checked.
            String l = super.readLine();
            if (l == null) {
                return false;
            }
            rxnHead[i] = l;
        }
        if (!rxnHead[0].startsWith("$RXN V3000")) {
            return false;
        }
        // Set only after the header proves to be V3000; it stays set for getRecognizedFormat.
        v3 = true;
        for (int i = 0; i < rxnHead.length; i++) {
            appendLine(mdlBlock, rxnHead[i]);
        }
        appendLine(mdlBlock, readLine());
        String line = readLine();
        // A COUNTS line must follow the fourth header line.
        if (line == null || !line.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(getPosition(), "COUNTS line expected");
        }
        appendLine(mdlBlock, line);
        line = readLine();
        // A null result means the input ended right after the last block, before the required end
        // line.
        if (readV3Block(mdlBlock, line) == null) {
            throw new MRecordParseException(getPosition(), "Unexpected end of file");
        }
        readMolEnd(mdlBlock);
        // The line after M  END is put back so readRecord can read SD properties from it.
        if (currentLine != null) {
            putBackLine();
        }
        return true;
    }

    private String readV3Block(StringBuffer mdlBlock, String line)
            throws MRecordParseException, IOException {
        // Copies consecutive blocks that run from "M  V30 BEGIN name" to "M  V30 END name". The
        // method returns the first line after the last block, which is the given line itself when
        // it starts no block, or null at end of input.
        while (line != null && line.startsWith("M  V30 BEGIN ")) {
            appendLine(mdlBlock, line);
            // The name is the text after the 13-character prefix, up to the first space. For
            // example, "M  V30 BEGIN REACTANT" expects "M  V30 END REACTANT".
            String ctabName = line.substring(13).trim();
            int sep = ctabName.indexOf(' ');
            if (sep > 0) {
                ctabName = ctabName.substring(0, sep);
            }
            String tail = "M  V30 END " + ctabName;
            while ((line = readLine()) != null) {
                appendLine(mdlBlock, line);
                if (line.startsWith(tail)) {
                    break;
                }
            }
            if (line == null) {
                throw new MRecordParseException(getPosition(), "Premature end of V3 file in "
                        + ctabName + "block");
            }
            line = readLine();
        }
        return line;
    }

    private boolean readRGfile(StringBuffer mdlBlock, MPropertyContainer props,
                               boolean addToSDF) throws MRecordParseException, IOException {
        // The file must open with "$MDL ..." and then exactly "$MOL" and "$HDR". A wrong opening
        // line returns false, while wrong following lines throw an IOException rather than a parse
        // exception.
        String[] rgHead = new String[3];
        for (int i = 0; i < 3; i++) {
            String l = super.readLine();
            if (l == null) {
                return false;
            }
            rgHead[i] = l;
        }
        if (!rgHead[0].startsWith("$MDL ")) {
            return false;
        }
        if (!rgHead[1].equals("$MOL") || !rgHead[2].equals("$HDR")) {
            throw new java.io.IOException("Not in MDL RGfile format");
        }
        for (int i = 0; i < rgHead.length; i++) {
            appendLine(mdlBlock, rgHead[i]);
        }
        // The molfile header lines are followed by the exact lines "$END HDR" and "$CTAB".
        Object[] head = readHeaderLines(mdlBlock);
        for (int i = 0; i < 2; i++) {
            rgHead[i] = super.readLine();
            if (rgHead[i] == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            }
            appendLine(mdlBlock, rgHead[i]);
        }
        if (!rgHead[0].equals("$END HDR") || !rgHead[1].equals("$CTAB")) {
            throw new MRecordParseException(getPosition(), "Bad RGfile");
        }
        String line = readLine();
        if (line == null) {
            throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
        }
        putBackLine();
        // A root that is exactly "$RXN" is parsed as a reaction. It may be followed by "M  LOG"
        // lines, and the first non-LOG line is appended and then checked below.
        if (line.equals("$RXN")) {
            readReaction(mdlBlock);
            while (true) {
                line = currentLine;
                if (line == null) {
                    throw new MRecordParseException(getPosition(),
                            "Unexpected end of RGfile after the root structure " +
                                    "(a reaction)");
                }
                appendLine(mdlBlock, line);
                if (!line.startsWith("M  LOG")) {
                    break;
                }
                readLine();
            }
        } else {
            int ver = readCtab(mdlBlock, head);
            if (ver < 0) {
                throw new MRecordParseException(getPosition(), "Root structure in bad format");
            }
            if ((line = currentLine) == null) {
                throw new MRecordParseException(getPosition(),
                        "Unexpected end of RGfile after the root structure");
            }
            appendLine(mdlBlock, line);
        }
        // Both root branches must end on "$END CTAB".
        if (!line.equals("$END CTAB")) {
            throw new MRecordParseException(getPosition(), "Bad RGfile");
        }
        line = super.readLine();

        // Each $RGP section has one line after "$RGP", then one or more "$CTAB" … "$END CTAB"
        // tables, and ends with "$END RGP".
        while (line != null && line.equals("$RGP")) {
            appendLine(mdlBlock, line);
            line = super.readLine();
            if (line == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            }
            appendLine(mdlBlock, line);
            line = super.readLine();

            while (line != null && line.equals("$CTAB")) {
                appendLine(mdlBlock, line);
                int ver = readCtab(mdlBlock, head);
                if (ver < 0) {
                    throw new MRecordParseException(getPosition(), "Rgroup in bad format");
                }
                line = currentLine;
                if (line == null || !line.equals("$END CTAB")) {
                    throw new MRecordParseException(getPosition(), "Bad RGfile");
                }
                appendLine(mdlBlock, line);
                line = super.readLine();
            }
            if (line == null) {
                throw new MRecordParseException(getPosition(), "Unexpected end of RGfile");
            } else if (!line.equals("$END RGP")) {
                throw new MRecordParseException(getPosition(), "Bad RGfile");
            }
            appendLine(mdlBlock, line);
            line = super.readLine();
        }
        // Without a closing "$END MOL", the method returns success without reading properties, and
        // the line just read stays consumed.
        if (line == null || !line.equals("$END MOL")) {
            return true;
        }
        appendLine(mdlBlock, line);

        if (addToSDF) {
            readSDFProperties(props);
        } else {
            // Skipping SDF properties (if any)
            readLine();
        }
        return true;
    }

    /**
     * Tells if valid properties were read.
     */
    boolean readSDFProperties(MPropertyContainer props)
            throws MRecordParseException, IOException {
        boolean ok = false;
        // A blank first line is put back and reported as no properties. A line that is neither an
        // SD header nor "$$$$" is put back the same way.
        String line = readLine();
        if (line != null) {
            if (line.length() == 0) {
                //having blank terminator line
                putBackLine();
            } else if (isSDFHeader(line)) {
                String propDsc = null;
                String label = null;
                StringBuffer value = new StringBuffer();
                int valCnt = 0;
                // Lines inside the loop are read with super.readLine, so currentLine keeps the
                // first header line. The "$$$$" terminator is consumed.
                while (line != null && !line.startsWith("$$$$")) {
                    if (isSDFHeader(line)) {
                        // The pending property is stored each time a new header starts, and the
                        // last one is stored after the loop.
                        if (propDsc != null) { // new prop or mol terminator
                            if (props != null) {
                                int len = value.length();
                                // A value's lines are joined with '\n', so a trailing blank line
                                // leaves one newline, which is removed. For example, "12.5"
                                // followed by "" becomes "12.5".
                                if (len > 0 && value.charAt(len - 1) == '\n') {
                                    value.setLength(len - 1);
                                }
                                MDLRecordReaderUtil.setMProp(props, propDsc, label,
                                        value.toString());
                            }
                        }
                        propDsc = label = null;
                        valCnt = 0;
                        value.setLength(0);
                        //new property is coming
                        if (line.indexOf('<') != -1) {
                            // For example, "> <MW> [x]" gives the name "MW" and, through the
                            // bracket check below, the label "x".
                            int nameStart = line.indexOf('<') + 1;
                            if (nameStart > 0) {
                                int nameEnd = line.indexOf('>', nameStart);
                                if (nameEnd > nameStart) {
                                    propDsc = line.substring(nameStart, nameEnd);
                                }
                            }
                        } else { // or older MDL tag (DT)
                            // For an older tag line, the name runs from "DT" to the next space, so
                            // ">  DT12 X" gives "DT12"; "DT" at position 0 is ignored.
                            int dtPos = line.indexOf("DT");
                            if (dtPos > 0) {
                                int andPos = line.indexOf(' ', dtPos);
                                if (andPos < 0) {
                                    andPos = line.length();
                                }
                                if (andPos > dtPos) {
                                    propDsc = line.substring(dtPos, andPos);
                                }
                            }
                        }
                        if (line.indexOf('[') != -1) {
                            int nameStart = line.indexOf('[') + 1;
                            int nameEnd = line.indexOf(']', nameStart);
                            if (nameEnd > nameStart) {
                                label = line.substring(nameStart, nameEnd);
                            }
                        }
                    } else {
                        if (valCnt > 0) {
                            value.append('\n');
                        }
                        value.append(line);
                        valCnt++;
                    }
                    line = super.readLine();
                }
                // The last value is stored even when no name was parsed; the trailing newline is
                // trimmed only when a name exists.
                if (props != null) {
                    if (propDsc != null) { // prop or mol terminator
                        int len = value.length();
                        if (len > 0 && value.charAt(len - 1) == '\n') {
                            value.setLength(len - 1);
                        }
                    }
                    MDLRecordReaderUtil.setMProp(props, propDsc, label,
                            value.toString());
                }
                ok = true;
            } else if (line.startsWith("$$$$")) {
                ok = true;
            } //else => malformed property block, we put back the line
            else {
                super.putBackLine();
            }
            if (ok) {
                // Reading a property block, or a bare "$$$$", marks the record as SD for
                // getRecognizedFormat.
                sdf = true;
            }
        }
        return ok;
    }

    private Object[] readHeaderLines(StringBuffer mdlBlock) throws IOException {
        // The method returns null at end of input. The lines are recorded and copied only when a
        // buffer is given; when skipping, all entries stay null.
        Object[] head = new Object[3];
        for (int i = 0; i < 3; i++) {
            String l = readLine();
            if (l == null) {
                return null;
            } else if (mdlBlock != null) {
                if (i == 0 || i == 2) {
                    head[i] = l;
                } else if (i == 1) {
                    // When the character at index 21 is 'D', the character before it gives
                    // head[1]. For example, "2D" there gives 2, digits above 3 give -1, and a
                    // blank gives ' ' - '0' = -16.
                    if (l.length() >= 22 && l.charAt(21) == 'D') {
                        int pCnt = l.charAt(20) - '0';
                        if (pCnt > 3) {
                            pCnt = -1;
                        }
                        head[i] = new Integer(pCnt);
                    }
                }
                appendLine(mdlBlock, l);
            }
        }
        return head;
    }

    private int readCtab(StringBuffer mdlBlock, Object[] head)
            throws MRecordParseException, IOException {
        // The method returns -1 only when the counts line is missing; otherwise it returns 3 for a
        // V3 table and 2 for any other.
        String counts = readLine();
        if (counts == null) {
            return -1;
        }
        appendLine(mdlBlock, counts);
        int atmCnt, bndCnt, lstCnt;
        try {
            atmCnt = readIntField(3);
            bndCnt = readIntField(3);
            lstCnt = readIntField(3);
        } catch (NumberFormatException e) {
            throw new MRecordParseException(getPosition(), "Invalid counts line");
        }
        // The counts line is read as atom, bond and list counts, each 3 columns wide; bonds
        // without atoms are rejected.
        if (atmCnt == 0 && bndCnt != 0) {
            throw new MRecordParseException(getPosition(), "Molfile contains bonds but no atoms");
        }
        if (mdlBlock != null) {
            for (int i = 0; i < atmCnt; i++) {
                String atom = readLine();
                if (atom == null) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                }

                int len = atom.length();
                // Only the atom and bond line lengths checked here set csFormat, and only when
                // lines are being stored.
                if (len == 10 || len == 14) {
                    csFormat = true;
                }
                appendLine(mdlBlock, atom);
            }
            for (int i = 0; i < bndCnt; i++) {
                String bond = readLine();
                if (bond == null) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                }

                int len = bond.length();
                if (len == 5) {
                    csFormat = true;
                }

                appendLine(mdlBlock, bond);
            }
            for (int i = 0; i < lstCnt; i++) {
                String list = readLine();
                if (list == null) {
                    throw new MRecordParseException(getPosition(),
                            "Premature end of cfile in CTAB");
                }
                appendLine(mdlBlock, list);
            }
        } else {
            // When skipping, only the total count matters: each of the atmCnt + bndCnt + lstCnt
            // lines must exist.
            int lnCnt = atmCnt + bndCnt + lstCnt;
            for (int i = 0; i < lnCnt; i++) {
                if (!skipLine()) {
                    throw new MRecordParseException(getPosition(), "Premature end of cfile in CTAB");
                }
            }
        }
        int ver = skipToCtabEnd(mdlBlock);
        // For V3, the BEGIN CTAB line sits in currentLine. After copying through END CTAB, one
        // more line is read so that currentLine holds the lookahead that readMolecule expects.
        if (ver == 3) {
            readV3Ctab(mdlBlock);
            readLine();

            v3 = true;
            return 3;
        }

        v3 = false;
        return 2;
    }

    private void readV3Ctab(StringBuffer mdlBlock) throws MRecordParseException, IOException {
        // currentLine is the "M  V30 BEGIN CTAB" line found by skipToCtabEnd, and a COUNTS line
        // must follow it.
        appendLine(mdlBlock, currentLine);
        String counts = readLine();
        if (counts == null || !counts.startsWith("M  V30 COUNTS ")) {
            throw new MRecordParseException(getPosition(), "COUNTS line missing from V30 CTAB");
        }
        appendLine(mdlBlock, counts);

        String line = counts;
        while (line != null && !line.startsWith("M  V30 END CTAB")) {
            line = readLine();
            if (line == null) {
                throw new java.io.IOException("Premature end of file");
            }
            appendLine(mdlBlock, line);
        }
    }

    /**
     * Reads the line after the fixed-count sections; 3 is returned only when it starts "M  V30
     * BEGIN CTAB", which is left in currentLine. Otherwise property lines are copied until a stop
     * condition, and 2 is returned.
     */
    private int skipToCtabEnd(StringBuffer mdlBlock) throws IOException {
        if (readLine() == null) {
            return 2;
        }
        if (currentLine.equals("$$$$")) {
            return 2;
        } else if (currentLine.startsWith("M  V30 BEGIN CTAB")) {
            //v3 style, not over
            return 3;
        }
        // The loop stops, without copying the line, at $MOL or $DTYPE, at a line starting with ">"
        // or "$$$$", or at end of input. That stopping line stays in currentLine for the caller.
        while (!currentLine.startsWith("$MOL") && !currentLine.startsWith("$DTYPE ")) {
            // Lines shorter than 6 characters cannot be a stop marker and are copied as they are.
            if (currentLine.length() < 6) {
                appendLine(mdlBlock, currentLine);
            } else {
                String sStart = currentLine.substring(0, 6);
                if (sStart.startsWith(">") || sStart.startsWith("$$$$")) {
                    return 2;
                } else if (sStart.equals("M  END")) {
                    // Only the first six characters "M  END" are copied. The following line is
                    // read as lookahead, and a "$RXN" line is put back for the next record.
                    appendLine(mdlBlock, sStart);

                    String l = readLine();
                    if (l != null && l.startsWith("$RXN")) {
                        putBackLine();
                    }
                    return 2;
                }
                appendLine(mdlBlock, currentLine);
            }
            if (readLine() == null) {
                break;
            }
        }
        return 2;
    }

    private void readMolEnd(StringBuffer mdlBlock) throws MRecordParseException, IOException {
        String line = currentLine;
        // A null currentLine (end of input) is accepted without error; otherwise the line must
        // start with "M  END" or "$MOL" and is copied before the next line is loaded.
        if (line != null) {
            if (line.startsWith("M  END") || line.startsWith("$MOL")) {
                appendLine(mdlBlock, line);
                readLine();
            } else {
                throw new MRecordParseException(getPosition(), "Molfile does not end with M  END");
            }
        }
    }

    private int readIntField(int len) {
        int ppos = linePos;
        // If the line is too short or the field is all blanks, the method returns 0 without
        // advancing linePos. Otherwise it advances by len and parses the trimmed text. For
        // example, "  3 12" gives 3, then 12.
        if (currentLine.length() < ppos + len) {
            return 0;
        }

        boolean blank = true;
        for (int i = 0; i < len && blank; i++) {
            if (currentLine.charAt(ppos + i) != ' ') {
                blank = false;
            }
        }
        if (blank) {
            return 0;
        }
        String line = currentLine;
        linePos = ppos + len;
        return Integer.parseInt(line.substring(ppos, ppos + len).trim());
    }

    private boolean skipSpaces() {
        String line = currentLine;
        int ppos = linePos;
        if (ppos >= line.length()) {
            return false;
        }
        char ch = line.charAt(ppos);
        while ((ch == ' ' || ch == '\t') && ppos < line.length() - 1) {
            ch = line.charAt(++ppos);
        }
        linePos = ppos;
        return ppos < line.length();
    }

    private static boolean isSDFHeader(String line) {
        // Tries to check more than line.startsWith(">");
        if (line.startsWith(">")) {
            if (line.indexOf('<') != -1) {
                line = line.substring(line.indexOf('<'));
                line = line.trim();
                if (line.length() != 0 && line.charAt(0) == '<') {
                    int len = line.length();
                    for (int i = 1; i < len; i++) {
                        // A > can only come after at least one character
                        char ch = line.charAt(i);
                        if (ch == '<') {
                            return false; // Illegal char
                        }
                        if (ch == '>') {
                            return true; // Entry closed
                        }
                    }
                    // There is nothing so far after the opening <
                }
            } else {
                // For a line starting with '>' that has no '<', any "DT" makes it a header, so ">
                // DT5" is true.
                if (line.indexOf("DT") != -1) {
                    // there can't be a '<' in line here
                    return true;
                }
            }
        }
        return false;
    }
}
