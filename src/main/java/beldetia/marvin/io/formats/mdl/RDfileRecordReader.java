/*
 * Reads records from an RDfile stream: the constructor checks the $RDFILE and $DATM lines and
 * keeps them as the header, and each call reads one record starting at a $MFMT, $RFMT or
 * registry-number line. Lines up to the first $DTYPE line or the next start line form the record
 * text, and the $DTYPE/$DATUM pairs after it become properties in an MPropertyContainer. Skipping
 * drops the record text but still parses the properties and advances the stream. Position
 * bookkeeping relies on the base reader's readLine, putBackLine, getFilePointer and endRecord.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.struc.prop.MStringProp;

import java.io.IOException;
import java.io.InputStream;

public class RDfileRecordReader extends AbstractMRecordReader {
    /**
     * Holds the $RDFILE and $DATM lines, each followed by a newline; getHeaderAsString returns it.
     */
    private String header;

    public RDfileRecordReader(InputStream input, String options) throws IOException {
        super(input, options);
        StringBuffer headerBuf = new StringBuffer();
        String line = this.readLine();
        if (line == null || !line.startsWith("$RDFILE ")) {
            throw new MolFormatException("RDfile does not start with a  valid $RDFILE line");
        } else if (!line.substring(8).startsWith("1")) {
            throw new MolFormatException("Only version 1 RDfiles can be imported");
        } else {
            headerBuf.append(line);
            headerBuf.append('\n');
            line = this.readLine();
            if (line == null || !line.startsWith("$DATM ")) {
                // String.valueOf turns a missing line into "null", so abbreviateString never
                // receives null.
                throw new MolFormatException("invalid RDfile date line: \"" + abbreviateString(String.valueOf(line), 32) + "\"");
            } else {
                headerBuf.append(line);
                headerBuf.append('\n');
                this.header = headerBuf.toString();
            }
        }
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return this.readRecord(false);
    }

    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return this.readRecord(true);
    }

    /**
     * When skip is true minibuf stays null, and createRecord then treats the record as data-only,
     * with no record text.
     */
    private MRecord readRecord(boolean skip) throws MRecordParseException, IOException {
        String extractAtomMapFromTheLine = "";

        boolean hasStartingLineBeenParsed = false;
        // Position and line count are taken before the start line is read, so the record's span
        // and line number include that line.
        long filepoint = this.getFilePointer();
        int linenumber = this.getLineCount();
        String line = this.readLine();

        if (line == null) {
            return null;
        } else if (!isValidStartingLine(line)) {
            throw new MRecordParseException(this.getPosition(), "invalid record starting line: \"" + abbreviateString(line, 32) + "\"");
        } else {
            StringBuffer minibuf = skip ? null : new StringBuffer();
            int rowCount = 0;
            int regnoFlag = 0;
            // Bit 1 of regnoFlag marks a record whose start line is a registry-number line rather
            // than $MFMT or $RFMT.
            if (isRegnoLine(line)) {
                regnoFlag |= 1;
            }

            MPropertyContainer props = null;

            // The line already passed the check above; createRegnoContainer returns null unless
            // the line holds a registry tag.
            if (isValidStartingLine(line)) {
                props = createRegnoContainer(line);
            }

            appendLine(minibuf, line);
            ++rowCount;

            // The loop ends at the first $DTYPE line, where properties follow; at the next
            // record's start line, which is pushed back for the next call; or at end of input.
            while ((line = this.readLine()) != null) {
                if (line.startsWith("$DTYPE ")) {
                    if (props == null) {
                        props = new MPropertyContainer();
                    }

                    String remains = this.readDataItems(line, props);
                    if (remains != null) {
                        // A non-null result is the first line that is not part of a data item; it
                        // is pushed back so the next record can start with it.
                        this.putBackLine();
                    }

                    return this.createRecord(minibuf != null ? minibuf.toString() : null, props, filepoint, linenumber, regnoFlag, extractAtomMapFromTheLine);
                }

                if (isValidStartingLine(line)) {
                    this.putBackLine();
                    return this.createRecord(minibuf != null ? minibuf.toString() : null, props, filepoint, linenumber, regnoFlag, extractAtomMapFromTheLine);
                }

                // Only the first line after the start line is kept, and it is passed to MRecord
                // unchanged; a record with no body lines passes an empty string.
                if (!hasStartingLineBeenParsed) {
                    extractAtomMapFromTheLine = line;
                    hasStartingLineBeenParsed = true;
                }

                this.appendLine(minibuf, line);
                ++rowCount;
            }

            // The start line is already counted, so reaching end of input still yields the record
            // read so far.
            return rowCount != 0 ? this.createRecord(minibuf != null ? minibuf.toString() : null, props, filepoint, linenumber, regnoFlag, extractAtomMapFromTheLine) : null;
        }
    }

    private MPropertyContainer createRegnoContainer(String line) {
        MPropertyContainer props = null;
        Object regexValue = null;
        String regno = this.extractRegno(line);
        if (regno != null) {
            props = new MPropertyContainer();
            props.set("$REGNO", new MStringProp(regno));
        }

        return props;
    }

    /**
     * Checks for a reaction tag ($RIREG or $REREG) and then a molecule tag ($MIREG or $MEREG), so
     * the molecule tag wins when both occur. The result is the two letters after $ followed by the
     * trimmed text after the six-character tag; e.g. "$MIREG 123" gives "MI" + "123" = "MI123".
     */
    private String extractRegno(String line) {
        String regno = null;
        if (line.contains("$RIREG") || line.contains("$REREG")) {
            String reg = line.contains("$RIREG") ? line.substring(line.indexOf("$RIREG")) : line.substring(line.indexOf("$REREG"));
            regno = reg.substring(1, 3) + reg.substring(6).trim();
        }

        if (line.contains("$MIREG") || line.contains("$MEREG")) {
            String reg = line.contains("$MIREG") ? line.substring(line.indexOf("$MIREG")) : line.substring(line.indexOf("$MEREG"));
            regno = reg.substring(1, 3) + reg.substring(6).trim();
        }

        return regno;
    }

    @Override
    public String getHeaderAsString() {
        return this.header;
    }

    private static boolean isValidStartingLine(String line) {
        return line.startsWith("$MFMT") || line.startsWith("$RFMT") || isRegnoLine(line);
    }

    private static boolean isRegnoLine(String line) {
        return line.startsWith("$MIREG") || line.startsWith("$MEREG") || line.startsWith("$RIREG") || line.startsWith("$REREG");
    }

    /**
     * A null molstr means skip mode: endRecord is told the record is data-only and a null props
     * stays null, while a record that was read always gets at least an empty container.
     */
    private MRecord createRecord(String molstr, MPropertyContainer props, long filepoint, int linenumber, int regnoFlag, String extractAtomMapFromTheLine) {
        boolean dataOnly = molstr == null;
        int[] spos = this.endRecord(dataOnly);
        if (props == null) {
            if (!dataOnly) {
                props = new MPropertyContainer();
            }
        }
        long newpoint = this.getFilePointer();
        return new MRecord(filepoint, newpoint, linenumber, molstr, props, spos, regnoFlag, extractAtomMapFromTheLine);
    }

    /**
     * Reads consecutive $DTYPE/$DATUM pairs into props and returns the first line that is neither,
     * or null at end of input or when a $DTYPE line is not followed by $DATUM (that line is then
     * pushed back). When several $DTYPE lines come in a row, only the last name is kept. Values
     * marked $MFMT or $RFMT become molecule-string properties; the others go through
     * MDLRecordReaderUtil.setMProp.
     */
    private String readDataItems(String line, MPropertyContainer props) throws IOException {
        // An empty line is dropped if a $DTYPE line follows it; otherwise the next line is pushed
        // back and the empty string is returned.
        if (line != null && line.equals("")) {
            line = this.readLine();
            if (line != null && !line.startsWith("$DTYPE ")) {
                this.putBackLine();
                line = "";
            }
        }

        while (true) {
            while (line == null || !line.startsWith("$DTYPE ")) {
                return line;
            }

            String name;
            do {
                // substring(7) removes the "$DTYPE " prefix.
                name = line.substring(7).trim();
                line = this.readLine();
            } while (line != null && line.startsWith("$DTYPE "));

            if (line == null) {
                return null;
            }

            if (!line.startsWith("$DATUM ")) {
                this.putBackLine();
                return null;
            }

            // continuation is detected on the raw $DATUM line
            boolean valueIsContinued = line.length() == 81 && line.endsWith("+");
            // substring(7) removes the "$DATUM " prefix only after the raw line length has been
            // checked.
            line = line.substring(7).trim();
            boolean startsWithMolString = line.startsWith("$MFMT") || line.startsWith("$RFMT");
            String regno = null;
            // Only an embedded molecule or reaction with a registry tag right after its format
            // marker gets a registry number on the property.
            if (line.startsWith("$MFMT $MIREG ") || line.startsWith("$RFMT $RIREG ")) {
                regno = this.extractRegno(line);
            }

            // For plain values the trailing + is removed so the next line joins with no newline;
            // e.g. 80 characters plus + followed by "xyz" gives the 80 characters then "xyz".
            if (!startsWithMolString && valueIsContinued) {
                line = line.substring(0, line.length() - 1);
            }

            // For molecule values the $DATUM line holds only the format marker, so the buffer
            // starts empty and the molfile text comes from the following lines.
            StringBuffer buf = new StringBuffer(startsWithMolString ? "" : line);
            String nextLine = null;
            int lc = 0;

            // Collects value lines until the next $DTYPE line or record start line; that line is
            // not pushed back here but becomes line for the next pass of the outer loop.
            for (nextLine = this.readLine(); nextLine != null && !nextLine.startsWith("$DTYPE ") && !nextLine.startsWith("$MFMT") && !nextLine.startsWith("$RFMT") && !nextLine.startsWith("$MIREG") && !nextLine.startsWith("$MEREG") && !nextLine.startsWith("$RIREG") && !nextLine.startsWith("$REREG"); ++lc) {
                if (nextLine.endsWith("\r\n")) {
                    nextLine = nextLine.substring(0, nextLine.length() - 2);
                } else if (nextLine.endsWith("\n\r")) {
                    nextLine = nextLine.substring(0, nextLine.length() - 2);
                } else if (nextLine.endsWith("\r")) {
                    nextLine = nextLine.substring(0, nextLine.length() - 1);
                } else if (nextLine.endsWith("\n")) {
                    nextLine = nextLine.substring(0, nextLine.length() - 1);
                }

                // A newline goes between lines except before the first molfile line and after a
                // line marked as continued.
                if ((startsWithMolString && lc == 0 || !startsWithMolString && valueIsContinued) ? false : true) {
                    buf.append('\n');
                }

                // A value line can itself continue: exactly 81 characters ending in + keeps the
                // first 80, and the next line joins without a newline.
                if (nextLine.length() == 81 && nextLine.endsWith("+")) {
                    valueIsContinued = true;
                    nextLine = nextLine.substring(0, 80);
                } else {
                    valueIsContinued = false;
                }

                buf.append(nextLine);
                nextLine = this.readLine();
            }

            String value = buf.toString();
            if (startsWithMolString) {
                props.set(name, new MMoleculeStringProp(value, null, regno));
            } else {
                MDLRecordReaderUtil.setMProp(props, name, null, value);
            }

            line = nextLine;
        }
    }

    /**
     * Strings longer than limit are cut to limit - 3 characters plus "...", so the result is at
     * most limit long; e.g. limit 32 keeps 29 characters.
     */
    private static String abbreviateString(String a, int limit) {
        if (a.length() > limit) {
            a = a.substring(0, limit - 3) + "...";
        }

        return a;
    }
}
