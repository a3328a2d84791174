package beldetia.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Methods related to parsing application configuration files.
 */
public class ConfigTools extends ConfigUtils {

    /**
     * Shorthand for the check without a root element name, so only an XML declaration counts.
     */
    public static boolean isXML(String str) { return isXML(str, null); }

    /**
     * Leading whitespace is ignored. The root name is matched only as a prefix, so "<rootNameX"
     * also passes. A null str throws.
     */
    public static boolean isXML(String str, String rootName) {
        str = str.trim();
        return 
            str.startsWith ("<?xml") ||
            (rootName != null && str.startsWith ("<" + rootName));
    }

    /**
     * StringTokenizer drops empty tokens, so "a,,b" with delimiter "," gives two items, and an
     * empty string gives an empty array.
     */
    public static String[] getItems(String str, String delim) {
        StringTokenizer st = new StringTokenizer (str, delim);
        String items[] = new String[st.countTokens()];
        int index = 0;
        while (st.hasMoreTokens()) items[index++] = st.nextToken();
        return items;
    }

    /**
     * Splits on the literal "..", and the next item starts ITEM_SEPARATOR_LENGTH characters after
     * each match. Unlike the tokenizer overload, empty items are kept, and an empty list yields
     * one empty item.
     */
    public static String[] getItems(String list) {
        ArrayList items = new ArrayList();
        int len = ITEM_SEPARATOR_LENGTH;
        int startpos = 0;
        for (int endpos; (endpos = list.indexOf("..",startpos)) != -1; startpos = endpos+len) {
            items.add (list.substring(startpos,endpos));
        }
        items.add (list.substring(startpos));
        String ret[] = new String[items.size()];
        return (String []) items.toArray(ret);
    }

    /**
     * Returns the first node nodePath selects, evaluated from the root element, serialized as XML,
     * or null when nothing matches. A path that selects a non-element node fails on the cast.
     */
    public static String extractSection (Reader reader, String nodePath) throws DocumentException, IOException {
        SAXReader xmlReader = createReader ();
        org.dom4j.Document doc = xmlReader.read (reader);
        org.dom4j.Element root = doc.getRootElement ();
        XPath xpathSelector = DocumentHelper.createXPath (nodePath);
        org.dom4j.Element resultSection = (org.dom4j.Element) xpathSelector.selectSingleNode (root);
        if (resultSection == null) return null;

        // write out selection
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter (sw);
        writer.write (resultSection);
        writer.flush();
        writer.close();

        return sw.toString();
    }

    public static String inlineStructureReferences(File xmlFile)
        throws IOException {
        return convertStructures(xmlFile, null);
    }

    /**
     * Loads a reference XML file, converts <tt>Structure</tt> attributes and
     * returns the result as a <tt>String</tt>. The conversion consists of loading the
     * referenced molecule, exporting it as a <tt>String</tt> and embedding the
     * <tt>String</tt> structure in the document.
     *
     * @throws IOException
     */
    public static String convertStructures(File xmlFile, String molfmt)
        throws IOException {

        // Parse failures are rethrown as IOException so callers handle a single exception type.
        Document document = null;
        Element rootElement = null;

        try {
            SAXReader xmlReader = createReader();
            document = xmlReader.read(xmlFile);
            rootElement = document.getRootElement();
        } catch (DocumentException ex) {
            throw new IOException(
                    "Could not parse file as XML.", ex);
        }

        // Relative Structure references are resolved against the directory that holds the XML
        // file.
        convertStructures(rootElement, xmlFile.getParent(), molfmt);

        // write document back to a StringWriter
        StringWriter sw = new StringWriter();
        XMLWriter writer = new XMLWriter (sw, OutputFormat.createPrettyPrint());
        try {
            writer.write(document);
        } finally {
            writer.close();
        }
        return sw.toString();
    }

    /**
     * Converts the values of <tt>Structure</tt> attributes of all elements
     * below the given element, embedding the referenced file contents.
     */
    public static void convertStructures (Element e, String baseDir) throws IOException {
        convertStructures (e, baseDir, null);
    }
    
    /**
     * Converts the values of <tt>Structure</tt> attributes of all elements
     * below the given element; referenced structures are exported to the given format.
     */
    public static void convertStructures (Element e, String baseDir, String convertToFormat) throws IOException {

        // All matching nodes are collected into a list before any attribute is rewritten, so
        // changing attributes does not disturb the iteration.
        XPath xpathSelector = DocumentHelper.createXPath ("descendant-or-self::*[@Structure]");
        List nodes = xpathSelector.selectNodes (e);

        Iterator nodesIterator = nodes.iterator();
        while (nodesIterator.hasNext()) { 
            convertStructure ((org.dom4j.Element) nodesIterator.next(), baseDir, convertToFormat);
        }
    }

    public static void convertStructure (Element e, String baseDir) throws IOException {
        convertStructure (e, baseDir, null);
    }
    
    /**
     * 1) <tt>Structure</tt> attribute of the given element is treated as an url
     * 2) the actual structure is retrieved
     * 3) the value of the <tt>Structure</tt> attribute is replaced by a String representation of the structure
     * 4) in addition a <tt>Type</tt> attribute is attached to the element with value "string"
     */
    public static void convertStructure (Element e, String baseDir, String convertToFormat) throws IOException {

        String structureAtt = e.attributeValue("Structure");
        if (structureAtt != null) {
            String structurePath = beldetia.util.ConfigUtils.getPath (structureAtt,baseDir);

            // Type="path" forces file handling even when the resolved path is not readable.
            // Otherwise any readable file or URL-like path is taken as a reference rather than an
            // inline structure.
            if ("path".equalsIgnoreCase(e.attributeValue("Type")) || (MFileFormatUtil.isURLOrFileName (structurePath) && (new File (structurePath)).canRead())) {
                // if it is a valid path/url assume no inline structure was meant
                e.addAttribute ("Type", "string");
                // Without a target format the file text is embedded unchanged. With one, the
                // molecule is re-exported to that format first.
                if (convertToFormat == null) {
                    e.addAttribute("Structure", convertFileContent(structurePath));
                } else {
                    e.addAttribute("Structure", convertString (getMolecule(structureAtt,"path",baseDir, false).exportToFormat(convertToFormat)));
                }
            } else {
                // An inline value is only checked for importability; the attribute is left as it
                // is.
                try {
                    MolImporter.importMol (structureAtt);
                } catch (IOException ex) 
                {
                    // The message carries both the offending value and the importer's reason, on
                    // separate lines.
                    throw new IOException("Could not read structure: " + structureAtt+lineSep+ex.getMessage());
                }
            }
        }
    }

    private static String convertFileContent(String fileName) throws IOException {
        BufferedReader reader;
        reader = new BufferedReader(new FileReader(fileName));
        return convertString(getContent(reader));
    }
    
    /**
     * Order matters. Existing two-character "\n" sequences become "\N" first, so they stay
     * distinct from real newlines, which are then written as "\n". For example, a line break
     * between "a" and "b" becomes the text a\nb on one line.
     */
    private static String convertString (String s) {
        s = s.trim();
        s = StringUtil.replaceString(s, "\\n", "\\N");
        s = StringUtil.convertToUNIXStyle(s);
        return StringUtil.replaceString(s, "\n", "\\n");
    }

    /**
     * Method readChemicalTermFilters.
     * @param configStream
     * @return list of {name, filter lines} String arrays
     */
    public static ArrayList readChemicalTermFilters(InputStream configStream) throws DocumentException {
        ArrayList filters = new ArrayList();
        SAXReader xmlReader = createReader ();
        org.dom4j.Document doc = xmlReader.read (configStream);
        org.dom4j.Element root = doc.getRootElement ();
        // Both "Filters" and "Filter" children of the root are read, in document order.
        List nl = root.selectNodes("Filters | Filter");
        for (int i=0; i < nl.size(); i++) {
            org.dom4j.Element e = (org.dom4j.Element)nl.get(i);
            // The name is null when the element has no name attribute.
            String filterName = e.attributeValue("name");
            String repList = StringUtil.convertToUNIXStyle(e.getText().trim());
            // Consecutive newlines count as one delimiter, so blank lines are dropped. Each
            // remaining line is trimmed and rejoined with "\n".
            StringTokenizer st = new StringTokenizer(repList, "\n");
            boolean first = true;
            StringBuffer replacements = new StringBuffer();
            while (st.hasMoreElements()) {
                if (!first) replacements.append("\n");
                first = false;
                replacements.append(st.nextToken().trim());
            }
            filters.add (new String[] {filterName, replacements.toString()});
        }
        return filters;
    }

    /**
     * Creates a SAX reader that does not resolve external entities.
     */
    private static SAXReader createReader() {
        SAXReader xmlReader = new SAXReader();
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Also skips loading external DTDs, which a non-validating parser may otherwise fetch
            // even with external entities off.
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            // the parser does not support these features, keep its defaults
        }
        return xmlReader;
    }

}
