package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MRecord;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The header record of an XML molecule file. Its global properties are the
 * <code>mprop</code> elements of the header, such as the GUI settings that
 * MRV export writes into <code>MHead/MarvinGUI</code>.
 */
public class MHeader extends MRecord {

    private final ByteArrayOutputStream headerStream;
    private MPropertyContainer properties;

    public MHeader(long start, long end, int startLine, int endLine, ByteArrayOutputStream headerStream) {
        super(start, end, startLine, null, null, null);
        setEndLineCount(endLine);
        this.headerStream = headerStream;
    }

    /**
     * Returns the bytes of the header as read from the file.
     */
    public ByteArrayOutputStream getHeaderStream() {
        return headerStream;
    }

    /**
     * Returns the properties of the header; empty if the header has none or
     * is not well-formed XML on its own.
     */
    @Override
    public MPropertyContainer getPropertyContainer() {
        if (properties == null) {
            properties = new MPropertyContainer();
            if (headerStream != null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setExpandEntityReferences(false);
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    byte[] bytes = headerStream.toByteArray();
                    NodeList mprops = factory.newDocumentBuilder()
                            .parse(new ByteArrayInputStream(bytes)).getElementsByTagName("mprop");
                    for (int i = 0; i < mprops.getLength(); ++i) {
                        Element e = (Element) mprops.item(i);
                        String value = e.getAttribute("value");
                        String type = e.getAttribute("dataType");
                        try {
                            properties.set(e.getAttribute("name"),
                                    MPropHandler.stringToScalar(type.length() != 0 ? type : null, value));
                        } catch (Exception ex) {
                            properties.set(e.getAttribute("name"), new MStringProp(value));
                        }
                    }
                } catch (Exception ex) {
                    // only a start tag or no properties: nothing to read
                }
            }
        }
        return properties;
    }
}
