/*
 * Reads CML and MRV XML input one record at a time, using the tag scanner inherited from
 * XmlImport. The constructor wraps the stream and calls readFileHeader, which finds the wrapping
 * root element and an optional MHead or propertyList header before any record is read. nextRecord
 * and skipRecord both go through readRecord, which reads one molecule, reaction, MDocument or
 * propertyList element into an MRecord; when skipping, it keeps only positions. The fields
 * rootElement, rootTagLine, mrvFormat, propertyRecord, recordCount, recordLines and pendingPrefix
 * are shared state between the readers and the header, footer and format accessors.
 * detectRecordPositions makes its own pass, collecting start and end offsets of the record
 * elements.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CMLRecordReader extends XmlImport implements MHeaderReader, MRecordReader {

    /**
     * Matches a line whose first non-blank text is an mrvAlias, mrvPseudo or mrvExtraLabel
     * attribute assignment; readLine rewrites character references only on such lines.
     */
    private static final String REGEX = "^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*";
    
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    
    /**
     * The options part of the format string, or null when the caller passed a ready
     * MolInputStream.
     */
    private String options;

    /**
     * Line counts taken after each header line of the current record; endRecord copies them out
     * and clears the list.
     */
    private final IntVector recordLines;
    
    /**
     * True until readRecord has handled the first record or readFileHeader has found a header, so
     * that the root element is taken from the input only once.
     */
    private boolean firstRecord;
        
    /**
     * Name of the non-structure element that wraps the records; a closing tag with this name ends
     * the iteration, and getFooterAsString closes it.
     */
    private String rootElement;
    
    /**
     * Text of the root start tag, echoed by getHeaderAsString.
     */
    private String rootTagLine;
    
    /**
     * Set once an MDocument, MHead or propertyList tag is seen; getRecognizedFormat then reports
     * "mrv" instead of "cml".
     */
    private boolean mrvFormat;
    
    /**
     * Whether the most recent record was a propertyList element.
     */
    private boolean propertyRecord;
    
    /**
     * Number of records finished by endRecord, or the value given to seek; currentPosition reports
     * errors against it.
     */
    private int recordCount;
    
    /**
     * The header record found by readFileHeader, or null if none was found.
     */
    private MHeader header;
    
    /**
     * Tag text captured during readFileHeader's look-ahead before the line was put back; the next
     * tag line that starts with it has that leading part removed once, and then the field is
     * cleared.
     */
    private String pendingPrefix = null;
    
    /**
     * The title attribute of the latest molecule or reaction start tag, passed into each full
     * MRecord.
     */
    private String title;
    
    /**
     * A MolInputStream is used as given with no options; any other stream is wrapped using the
     * format name split from its options. The header is read at once, so construction fails on
     * input that has no start tag.
     */
    public CMLRecordReader(InputStream _stream, String format) throws IOException, MRecordParseException {
        final MolInputStream mStream;
        
        if (_stream instanceof MolInputStream) {
            mStream = (MolInputStream)_stream;
            options = null;
        } else {
            final String[] frmStr =  MFileFormatUtil.splitFormatAndOptions(format);
            
            mStream = new MolInputStream(_stream, frmStr[0]);
            options = frmStr[1];
        }
        
        recordCount = 0;
        recordLines = new IntVector();
        
        // The stream must reach initImport before readFileHeader, which reads through the
        // inherited tag scanner.
        initImport(mStream);
        
        firstRecord = true;

        rootElement = null;
        rootTagLine = null;
        mrvFormat = false;
        propertyRecord = false;

        // Reading the header here fills the root and header fields, so the first nextRecord call
        // starts at the first structure.
        readFileHeader();
    }
    
    /**
     * Reads the file header information.
     * @throws MolFormatException
     * @throws IOException
     * @throws MRecordParseException
     */
    private void readFileHeader() throws MolFormatException, IOException, MRecordParseException {
        // Set when text follows the first '>' on the start tag line; for "<cml><molecule>" the
        // tokenizer yields "<cml" and "<molecule", so rootTag becomes "<cml>".
        boolean singleLineHeader = false;
        final String tagStart = readTillNextTag(null, null);
        
        if (tagStart == null) {
            throw new MolFormatException("Invalid CML file, starting XML tag not found");
        }
        
        final String line = getCurrentLine();
        final int column = getCurrentTagColumn();

        String rootTag = line.substring(column).trim();
        String tagName = null;
        
        // The name is cut at the first space, before "/>", or before the final '>'; "<cml
        // id=\"a\">", "<cml/>" and "<cml>" all give "cml".
        if (rootTag.charAt(0) == '<') {
            StringTokenizer st = new StringTokenizer(rootTag, ">");
            if (st.countTokens()>1) {
                singleLineHeader = true;
                rootTag = st.nextToken()+">";
            }
            
            int i = rootTag.indexOf(' ');
            if (i > -1) {
                tagName = rootTag.substring(1, i).toLowerCase();
            } else if (rootTag.endsWith("/>")) {
                tagName = rootTag.substring(1, rootTag.lastIndexOf('/')).toLowerCase();
            } else {
                tagName = rootTag.substring(1, rootTag.length() - 1);
            }
            
            // A structure tag at the top means the records are not wrapped, so no root element is
            // recorded.
            if (rootElement == null && !isChemicalStructureTag(tagName)) {
                rootElement = tagName;
                rootTagLine = rootTag;
            }
        }
        
        if (isMDocumentTag(tagName)) {
            mrvFormat = true;
        }
        
        MRecord    record = null;

       
        // When the first structure is on the same line or is the first tag itself, the line is put
        // back at the tag column so readRecord reads that tag again.
        if (singleLineHeader || isChemicalStructureTag(tagName)) {
            putBackLine(column);    
        } else {
            // Otherwise the scanner looks ahead to the next tag to see whether a header block
            // follows, and then puts the line back.
            final StringBuilder prefixBuilder = new StringBuilder(); 
            final StringBuilder tagBuilder = new StringBuilder();            
            tagName = readTillNextTag(prefixBuilder, tagBuilder);
            pendingPrefix = tagBuilder.toString();
            putBackLine();
                        
            // An MHead or propertyList right after the root marks MRV input, and that block is
            // read as the header record.
            if (tagName.equalsIgnoreCase("MHead") || tagName.equalsIgnoreCase("propertyList")) {
                mrvFormat = true;
                record = readHeaderRecord();
            } else if (isMDocumentTag(tagName)) {
                mrvFormat = true;
            }
        }            
        // Only an MHeader result becomes the header; clearing firstRecord stops readRecord from
        // taking the root element again.
        if(record instanceof MHeader){
            header = (MHeader)record;
            firstRecord = false;
        }
    }
    /* (non-Javadoc)
     * @see beldetia.marvin.io.MRecordReader#setProgressMonitor(beldetia.common.util.MProgressMonitor)
     */
    @Override
    public void setProgressMonitor(MProgressMonitor pmd) {
    }

    /*
     * (non-Javadoc)
     * @see beldetia.marvin.io.MRecordReader#nextRecord()
     */
    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        // Returns the full record text and properties.
        return readRecord(false);
    }

    /*
     * (non-Javadoc)
     * @see beldetia.marvin.io.MRecordReader#skipRecord()
     */
    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // Returns only the record's positions and start line; no text or properties are collected.
        return readRecord(true);
    }
    
    /**
     * MDocument counts as a structure tag, so it is never taken as the root element; null gives
     * false.
     */
    private static boolean isChemicalStructureTag(String tagName) {
        return tagName != null && 
            (tagName.equalsIgnoreCase("molecule") || 
                    tagName.equalsIgnoreCase("reaction") ||
            tagName.equalsIgnoreCase("MDocument"));
    }

    private static boolean isMDocumentTag(String tagName) {
        return tagName != null && tagName.equalsIgnoreCase("MDocument");
    }
    
    /**
     * Reads tags until a structure tag is reached. It returns an MHeader spanning an MHead or
     * propertyList block, or a header holding only the first structure's start tag when the root
     * was still unknown. It returns null at the root's closing tag or at end of input.
     */
    private MRecord readHeaderRecord() throws MRecordParseException, IOException {
        final StringBuilder sbContent = new StringBuilder();

        final String headerLine = getGrabbedHeader();

        MHeader hRec = null;
        
        // The line count after the grabbed header line goes into recordLines, so the next
        // endRecord reports it.
        if (headerLine != null && headerLine.length() != 0) {
            sbContent.append(headerLine);

            if (headerLine.charAt(headerLine.length() - 1) != '\n') {
                sbContent.append(inputStream.getLastEOL());
            }
            
            // Remember the line count after the header line
            recordLines.add(inputStream.getLineCount());
        }
        
        String tagName = null;
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        
        // The long seekable record position of the current tag
        long actTagPosition;
        boolean headerPart = true;
        int actTagLine = 0;
        
        // Loops while the root is still being looked for, or until a structure tag is reached.
        while ((headerPart && rootElement == null) || !isChemicalStructureTag(tagName)) {
            // Position and line are taken before the tag is read, so a header spans from its
            // opening tag.
            actTagPosition = getCurrentTagFilePos();
            actTagLine = getLineCount();
            
            final StringBuilder sbLine = new StringBuilder();
                                
            tagName = readNextTag(sbLine);
            
            if (pendingPrefix != null && sbLine.toString().startsWith(pendingPrefix)) {
                sbLine.delete(0, pendingPrefix.length() - 1);
                pendingPrefix = null;
            }
            
            // End of input is an error only once a root element was opened, because its closing
            // tag is then missing.
            if (tagName == null) {
                if (rootElement != null) {
                    throw new MRecordParseException(currentPosition(), "unexpected end of file");
                }
                
                return null;
            } else if (isMDocumentTag(tagName)) {
                mrvFormat = true;
            }
            
            // The root's closing tag ends the input quietly; any other closing tag here is out of
            // place.
            if (isTagClosing()) {
                if (tagName != null && rootElement != null && tagName.equals(rootElement)) {
                    // end the iteration
                    return null;
                } else {
                    throw new MRecordParseException(currentPosition(), "unexpected </" + tagName + ">");                
                }
            }
                       
            // The first non-structure tag becomes the root. A structure tag reached first ends the
            // header part and is kept as a header whose start and end are the same position.
            if (headerPart && rootElement == null)  {
                if (!isChemicalStructureTag(tagName)) {
                    rootElement = tagName;
                    rootTagLine = sbLine.toString();
                } else {
                    headerPart = false;
                    bos.write(sbLine.toString().getBytes());
                    bos.close();
                    hRec = new MHeader(actTagPosition, actTagPosition, 
                        actTagLine, actTagLine, bos);
                }
            } else if (tagName.equalsIgnoreCase("MHead") || tagName.equalsIgnoreCase("propertyList")) {
                mrvFormat = true;
                skipTag(tagName, sbLine);
                final long endTagPosition = getCurrentTagFilePos();
                bos.write(sbLine.toString().getBytes());
                return new MHeader(actTagPosition, endTagPosition, actTagLine, getLineCount(), bos);
            }
        }
        
        if (isChemicalStructureTag(tagName)) {
            final int actIdx = getLineCount();
            for (int idx = 0; idx < actIdx - actTagLine; ++idx) {
                putBackLine();
            }
        }
        
        return hRec;
    }
    
    /**
     * Reads one record: it takes the optional header line, reads the next tag, and stops at the
     * root's closing tag. On the first record it first consumes a wrapping root start tag. It then
     * either skips the element or reads its body into text and properties. Returns null at the end
     * of the root or the input.
     */
    private MRecord readRecord(boolean skipContentAndPropertyBlock) throws MRecordParseException, IOException {
        final StringBuilder sbContent = new StringBuilder();

        // We get the title line, if present.
        final String headerLine = getGrabbedHeader();
        
        int actTagLine = 0;
        
        // Number of characters of header text at the front of sbContent, counting one more when an
        // EOL is appended; the returned text starts after them.
        int nTitleOffset = 0;
        if (headerLine != null && headerLine.length() != 0) {
            sbContent.append(headerLine);
            
            nTitleOffset = headerLine.length();
            
            if (headerLine.charAt(nTitleOffset - 1) != '\n') {
                sbContent.append(inputStream.getLastEOL());
                ++nTitleOffset;
            }
            
            // Remember the line count after the header line
            recordLines.add(inputStream.getLineCount());
        }
        
        long tagPosition = getCurrentTagFilePos(); // The long seekable record position of the current tag
        
        actTagLine = getLineCount();
        
        final StringBuilder sbActLine = new StringBuilder();
                
        String tagName = readNextTag(sbActLine);
        
        // The look-ahead text is stripped only when it is non-empty, and only once.
        if (pendingPrefix != null && pendingPrefix.length() > 0 && 
            sbActLine.toString().startsWith(pendingPrefix)) {
            
            sbActLine.delete(0, pendingPrefix.length() - 1);
            pendingPrefix = null;
        }
        sbContent.append(sbActLine);
        
        // End of input is an error only if a root element is open.
        if (tagName == null) {
            if (rootElement != null) {
                final Exception ex = new EOFException("unexpected end of file");
                throw new MRecordParseException(currentPosition(), ex);
            }
            
            return null;
        } else if (isTagClosing()) {
            if (!getCurrentLine().startsWith("<MDocument/>")) {
                if (tagName != null && rootElement != null && tagName.equals(rootElement)) {
                    return null;
                } else {
                    throw new MRecordParseException(currentPosition(), "unexpected </" + tagName + ">");            
                }
            }
        }
           
        // On the first record a non-structure tag is the wrapper: it is recorded as the root
        // (once), cut from the content, and the following tag is read as the record's tag.
        if (recordCount == 0) {
            if (isChemicalStructureTag(tagName)) {
                tagPosition = getCurrentTagFilePos();
            } else {
                if (firstRecord) {
                    rootElement = tagName;
                    rootTagLine = sbContent.toString().substring(nTitleOffset);
                }

                sbContent.setLength(nTitleOffset);
                tagPosition = getCurrentTagFilePos();
                                
                // If the structure goes directly after the header:
                if (tagName.equals(rootElement)) {
                    // Moves the start past the root tag line and one newline character when the
                    // structure follows it directly; a tag at 40 with "<cml>" gives 46.
                    tagPosition += rootTagLine.length() + 1;
                }
                
                actTagLine = getLineCount();

                // When skipping, no buffer is passed, so no text is collected.
                tagName = readNextTag(skipContentAndPropertyBlock ? null : sbContent);
                firstRecord = false;
            }
        }
        
        // No tag, or a non-empty closing tag of the root, means no more records.
        if (tagName == null || (rootElement != null && tagName.equals(rootElement) && 
            isTagClosing() && !isTagSingle())) {
            return null;
        }            
        
        // Updates the MRV and property flags the same way as a full read, then skips the element
        // and keeps only its start, end and first line.
        if (skipContentAndPropertyBlock) {
            if (tagName.equalsIgnoreCase("MDocument")) {
                mrvFormat = true;
                propertyRecord = false;
            } else if (tagName.equalsIgnoreCase("propertyList")) {
                propertyRecord = true;
            }
            skipTag(tagName, null);
            final long endTagPosition = getCurrentTagFilePos();
            return new MRecord(tagPosition, endTagPosition, actTagLine, null, null, null);
        } else {
            final MPropertyContainer propContainer = new MPropertyContainer();
            
            // Molecule and reaction bodies are read with their properties; an MDocument is walked
            // for structures unless it is empty; any other element is kept whole as text.
            if (tagName.equalsIgnoreCase("molecule") || tagName.equalsIgnoreCase("reaction")) {
                readChemicalStructure(tagName, propContainer, sbContent);
            } else if (tagName.equalsIgnoreCase("MDocument")) {
                mrvFormat = true;
                propertyRecord = false;
                if (!getCurrentLine().startsWith("<MDocument/>")) {
                    readDocumentBody(propContainer, sbContent);
                }
            } else if (tagName.equalsIgnoreCase("propertyList")) {
                // A propertyList record is read whole into sbContent. The flag marks it for
                // isPropertyRecord.
                propertyRecord = true;
                skipTag(tagName, sbContent);
            } else {
                skipTag(tagName, sbContent);
            }
            final long endTagPosition = getCurrentTagFilePos();
            // Also advances recordCount.
            final int[] aLines = endRecord();

            if (sbContent.length() != 0 && sbContent.charAt(sbContent.length() - 1) != '\n') {
                sbContent.append(inputStream.getLastEOL());
            }

            // We check, if there is another EOL at the beginning, that should be skipped
            int nSkip = nTitleOffset;
            
            while (nSkip < sbContent.length() && sbContent.charAt(nSkip) == '\n') {
                ++nSkip;
            }
            
            final String sMol = nSkip < sbContent.length() 
                ? sbContent.substring(nSkip) : sbContent.substring(nTitleOffset);
            
            return new MRecord(tagPosition, endTagPosition, actTagLine, 
                sMol, propContainer, aLines, 0, title);
        }
    }
    
    @Override
    public String getRecognizedFormat() {
        // Depends on the tags seen so far, so the answer can change as reading goes on.
        return mrvFormat ? "mrv" : "cml";
    }

    @Override
    public String getHeaderAsString() {
        // Joins the XML declaration line, the root tag line, and the header record's text and
        // stream, each ended with an EOL; with no root it writes "<cml>" instead.
        final StringBuffer buf = new StringBuffer();
        
        // Do we have a header line?
        final String headerLine = getGrabbedHeader();
        if (headerLine != null) {
            buf.append(closeLine(headerLine, inputStream.getLastEOL()));
        }
        
        // Do we have a 'root' element?
        if (rootTagLine != null) {
            buf.append(closeLine(rootTagLine, inputStream.getLastEOL()));
            
            if (header != null) {
                final String content = header.getString();
                
                if (content != null) {
                    buf.append(closeLine(content, inputStream.getLastEOL()));
                }
                
                if (header.getHeaderStream() != null) {
                    buf.append(closeLine(header.getHeaderStream().toString(), inputStream.getLastEOL()));
                }
            }
        } else {
            buf.append("<cml>" + inputStream.getLastEOL());
        }
        
        return buf.toString();
    }

    /**
     * Adds the EOL only when the line is non-empty and lacks it, so "<cml>" with "\n" becomes
     * "<cml>\n"; null or empty input comes back unchanged.
     */
    private static String closeLine(final String line, final String eol) {
        if (line != null && line.length() > 0 && !line.endsWith(eol)) {
            return line + eol;
        }
        
        return line;
    }
    
    @Override
    public String getFooterAsString() {
        // Closes the root element that was read, or "cml" when there was none.
        if (rootElement != null) {
            return "</" + rootElement + ">" + inputStream.getLastEOL();
        }
        
        return "</cml>" + inputStream.getLastEOL();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see beldetia.marvin.io.MRecordReader#getOptions()
     */
    @Override
    public String getOptions() {
        return options;
    }
    
    /**
     * Walks the children of an MDocument until its non-empty closing tag, reading MChemicalStruct
     * children and skipping the rest into the buffer. Self-closed tags are passed over, any other
     * closing tag fails, and end of input returns quietly.
     */
    private void readDocumentBody(MPropertyContainer propContainer, StringBuilder buffer) throws MRecordParseException, IOException {
        String tag = null;
        while ((tag = readNextTag(buffer)) != null) {
            if (tag.equalsIgnoreCase ("MDocument") && isTagClosing() && !isTagSingle()) {
                return;
            }
            
            if (isTagClosing()) {
                if (isTagSingle()) {
                    continue;
                }
                throw new MRecordParseException(currentPosition(), "invalid XML");
            }
            
            if (tag.equalsIgnoreCase ("MChemicalStruct")) {
                readStructureBody(propContainer, buffer);
            } else {
                skipTag(tag, buffer);
            }
        }   
    }
    
    /**
     * Works like readDocumentBody one level down: it reads molecule and reaction elements inside
     * an MChemicalStruct until its closing tag.
     */
    private void readStructureBody(MPropertyContainer propContainer, StringBuilder buffer) throws MRecordParseException, IOException {
        String tag = null;
        while ((tag = readNextTag(buffer)) != null) {
            if (tag.equalsIgnoreCase ("MChemicalStruct") && isTagClosing() && !isTagSingle()) {
                return;
            }
            
            if (isTagClosing()) {
                if (isTagSingle()) {
                    continue;
                }
                throw new MRecordParseException(currentPosition(), "invalid XML");
            }
            
            if (tag.equalsIgnoreCase ("molecule") || tag.equalsIgnoreCase ("reaction")) {
                readChemicalStructure(tag, propContainer, buffer);
            } else {
                skipTag(tag, buffer);
            }
        }   
    }

    /**
     * Reads the children of a molecule or reaction until its own closing tag. nPos holds the
     * buffer length before each child tag. A propertyList child is cut back to that length, so its
     * properties go into propContainer and not into the record text.
     */
    private void readChemicalStructure(String mainTagName, MPropertyContainer propContainer, StringBuilder buffer) throws MRecordParseException, IOException {
        // Nested calls replace this, so the last structure read sets the record's title.
        title = getTagProperty("title");
        
        String sTag = null;
        int nPos = buffer.length();
        
        while ((sTag = readNextTag(buffer)) != null) {
            if (sTag.equalsIgnoreCase (mainTagName) && isTagClosing() && !isTagSingle()) {
                return;
            }
            
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(currentPosition(), "invalid XML");
                }
            } else if (sTag.equalsIgnoreCase ("propertyList") && !isTagSingle()) { 
                buffer.setLength(nPos);
                readPropertyList(propContainer);
            } else {
                skipTag(sTag, buffer);
            }
            
            nPos = buffer.length();
        }
    }
        
    /**
     * Reads with no buffer, so properties never reach the record text. Property start tags are
     * parsed, other start tags are skipped, and the method returns at the non-empty closing
     * propertyList tag or at end of input.
     */
    protected void readPropertyList(MPropertyContainer props) throws MRecordParseException, IOException {
        String tag = null;

        while ((tag = readNextTag(null)) != null) {
            if (tag.equalsIgnoreCase("property")) {
                if (!isTagClosing()) {
                    readPropertyEntry(tag, props);
                }
            } else if (tag.equalsIgnoreCase("propertyList") && isTagClosing() && !isTagSingle()) {
                return;
            } else {
                if (!isTagClosing()) {
                    skipTag(tag, null);
                }
            }
        }
    }

    /**
     * Takes the name from dictRef with the first seven characters dropped when it holds "marvin:"
     * ("marvin:charge" gives "charge"), or from title. It stores the first top-level scalar or
     * array value under that name and returns when the outermost property closes.
     */
    private void readPropertyEntry(String tag, MPropertyContainer propContainer) throws MRecordParseException, IOException {
        String propName = getTagProperty("dictRef");
        if (propName ==  null) {
            propName = getTagProperty("title");
        } else if (propName.contains("marvin:")) {
            propName = propName.substring(7);
        }

        // propsDepth counts nested property tags, so only the closing tag of the outer one ends
        // the entry; valueDepth makes only value tags at depth 1 get read.
        int propsDepth = 1;
        int valueDepth = 0;
        
        String sTag = null;
        while ((sTag = readNextTag(null)) != null) {
            if (sTag.equalsIgnoreCase("property")) {
                if (isTagClosing()) {
                    if (--propsDepth == 0) {
                        return;
                    }
                } else {
                    ++propsDepth;
                }
                
            } else {
                if (sTag.equalsIgnoreCase("scalar")) {
                    if (isTagClosing()) {
                        --valueDepth;
                    } else if (++valueDepth == 1) {
                        final String sData = readData(null);
                        final String type = getTagProperty("dataType");
                        
                        if (propName != null) {
                            try {
                                // The value is converted by its dataType; if conversion throws,
                                // the raw text is stored as a string property and a warning is
                                // logged.
                                propContainer.set(propName, MPropHandler.stringToScalar(type, sData));
                            } catch (Exception ex) {
                                propContainer.set(propName, new MStringProp(sData));
                                Logger.getLogger(CMLRecordReader.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
                            }
                        }
                    }
                    
                } else if (sTag.equalsIgnoreCase("array")) {
                    if (isTagClosing()) {
                        --valueDepth;
                    } else if (++valueDepth == 1) {
                        final String type = getTagProperty("dataType");
                        String delim = getTagProperty("delimiter");
                        // Pieces are joined with the first character of the delimiter attribute,
                        // or a space when it is absent or empty.
                        char delimiter = (delim == null || delim.length() == 0) ? ' ' : delim.charAt(0);
                        final Integer size = getTagPropertyAsInteger("size");
                        // -1 when there is no size attribute.
                        final int anzahl = (size == null ? -1 : size);
                        String data;
                        final StringBuffer allData = new StringBuffer();

                        // Reads data pieces until an empty one; with delimiter "," the pieces "1"
                        // and "2" join to "1,2".
                        data = readData(null);
                        while (data.length()!= 0) {
                            if (allData.length()!= 0) {
                                allData.append(delimiter);
                            }
                            allData.append(data);
                            data = readData(null);
                        }
                        if (propName != null) {
                            // -1 when the attribute is missing or empty, even though a space was
                            // used for joining.
                            final int nCodedDelim = (delim != null && delim.length() > 0) ? (int)delim.charAt(0) : -1;
                            propContainer.set(propName, MPropHandler.stringToArray(type, allData.toString(), anzahl, nCodedDelim));
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void close() {
        // If closing throws, the stream field is cleared, and readLine then returns null.
        final PositionedInputStream is = inputStream;

        if (inputStream != null) {
            try {
                is.close();
            } catch (IOException e) {
                inputStream = null;
            }
        }
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.io.MRecordReader#getEncapsulatedReader()
     */
    @Override
    public MRecordReader getEncapsulatedReader() {
        // This reader wraps no other record reader.
        return null;
    }
    
    @Override
    public MolInputStream getMolInputStream() {
        // The cast fails if inputStream does not hold a MolInputStream.
        return (MolInputStream) inputStream;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see beldetia.marvin.io.MRecordReader#isSeekable()
     */
    @Override
    public boolean isSeekable() {
        return inputStream.isSeekable();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see beldetia.marvin.io.MRecordReader#getFilePointer()
     */
    @Override
    public long getFilePointer() {
        // Reports the position of the current tag rather than a raw stream offset.
        return getCurrentTagFilePos();
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.io.MRecordReader#getLineCount()
     */
    @Override
    public int getLineCount() {
        return inputStream.getLineCount();
    }
    
    /*
     * (non-Javadoc)
     *
     * @see beldetia.marvin.io.MRecordReader#seek(long, int, int)
     */
    @Override
    public void seek(long filePointer, int lineCount, int recordCount) throws IOException {
        // Only the stream and the record counter move; the root and header fields keep their
        // values.
        inputStream.seek(filePointer, lineCount);
        this.recordCount = recordCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see beldetia.marvin.io.MRecordReader#isPropertyRecord()
     */
    @Override
    public boolean isPropertyRecord() {
        return propertyRecord;
    }
    
    public int getRecordCount() {
        return recordCount;
    }
    
    private MRecordReader.Position currentPosition() {
        // Record numbers are reported from 1, so the record now being read is recordCount + 1.
        return new MRecordReader.Position(1 + recordCount, inputStream.getLineCount());
    }
    
    @Override
    protected String readLine() throws IOException {
        // After close has cleared the stream, reading yields end of input.
        if (inputStream == null) {
            return null;
        }
        
        String sLine = super.readLine();
        
        // On mrvAlias, mrvPseudo and mrvExtraLabel lines, the three numeric character references
        // are rewritten as the matching backslash-u escape text before parsing.
        if (sLine != null && PATTERN.matcher(sLine).matches()) {
            sLine = sLine.replaceAll("&#32;", "\\\\u0020")
                    .replaceAll("&#46;", "\\\\u002e")
                    .replaceAll("&#48;", "\\\\u0030");
        }
        
        return sLine;
    }

    /**
     * Builds the record's line array: a leading 0, then the saved line counts, so [3] becomes [0,
     * 3]. It clears the list and counts one more record, so it must run once per full record.
     */
    protected int[] endRecord() {
        final int nSize = recordLines.size();
        
        final int[] aRet = new int [1 + nSize];

        aRet[0] = 0;
        
        for (int i = 0; i < nSize; ++i) {
            aRet[i + 1] = recordLines.get(i);
        }
        
        recordLines.clear();
        ++recordCount;

        return aRet;
    }

    /**
     * Collects a start and end offset pair for each record element, adding the start line to lines
     * when given. IOExceptions are rethrown as MolFormatException, while a MolFormatException from
     * skipTag is printed and the scan goes on.
     */
    @Override
    public LongVector detectRecordPositions(final IntVector lines) throws MolFormatException {
        final LongVector positions = new LongVector();
        
        try {
            // This local shadows the field and holds the record element's name once found.
            String rootElement;
                    
            // If the root itself is a structure tag, records are top-level elements of that name;
            // otherwise a seekable stream jumps past the header and the scan looks for the first
            // structure tag.
            if (isChemicalStructureTag(this.rootElement)) {
                rootElement = this.rootElement;
            } else if (header != null && isSeekable()) {
                seek(header.getEndPosition(), header.getEndLineCount(), 0);
                rootElement = null;
            } else {
                rootElement = null;
            }
            
            while (!isChemicalStructureTag(rootElement)) {
                rootElement = readNextTag(null);
                // stop at the end of the input
                if (rootElement == null) {
                    break;
                }
            } 
          
            String tag = rootElement;
            long start = -1, lineCount, end;
            // Each element is skipped whole; the scan stops at the first closing tag, which is the
            // end of the wrapper or of the input.
            while (tag != null && !isTagClosing()) {
                long offset = getCurrentTagFilePos();
                final int filePos = getLineCount();
                
                try {
                    skipTag (tag, null);
                } catch (MolFormatException e) {
                  e.printStackTrace();
                }
                
                lineCount = getLineCount();
                // The end is one before the position of the next tag.
                end = getCurrentTagFilePos() - 1;
                
                boolean root = false;
                // positions holds start and end pairs, so size - 2 indexes the last start; a
                // repeated start offset is not added twice.
                if (tag.equals(rootElement) && (positions.size() == 0 || positions.get(positions.size() - 2) != offset)) {
                    root = true;                      
                }

                tag = readNextTag(null);
                if (root) {
                    // When the next tag is found without moving to a new line, the end is moved
                    // back up by one.
                    if (lineCount == getLineCount()) {
                        end += 1;
                    }
                    
                    positions.add(offset);
                    positions.add(end);
                    
                    if (lines != null) {
                        lines.add(filePos);
                    }
                }
            }
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage());
        }
        
        return positions;
    }
    
    @Override
    public String getXmlDeclarationHeader() {
        // The grabbed XML declaration line, or null.
        return getGrabbedHeader();
    }

    @Override
    public String getRootElement() {
        // Null when records sit at the top level with no wrapper.
        return rootElement;
    }

    @Override
    public MPropertyContainer getMarvinProperties() {
        // Returns the header's properties only when there are some; otherwise null.
        if (header != null) {
            MPropertyContainer propcon = header.getPropertyContainer();
            if (propcon != null && propcon.size() > 0) {
                return propcon;
            }
        }
        return null;
    }
}
