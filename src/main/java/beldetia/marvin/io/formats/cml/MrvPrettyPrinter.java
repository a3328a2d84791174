package beldetia.marvin.io.formats.cml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Indents a piece of written XML, such as one molecule of a CML or MRV file.
 */
public class MrvPrettyPrinter {

    private static final String WRAPPER = "mrvPrettyPrinterRoot";

    /**
     * Indents the elements of the given text, which has no XML declaration. The output has none
     * either.
     *
     * @param xml      the text in the given encoding
     * @param encoding the encoding of the text and of the result
     * @return the indented text
     */
    public static byte[] prettyPrintWithoutXmlTag(byte[] xml, String encoding) throws TransformerException {
        try {
            String text = new String(xml, encoding);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<" + WRAPPER + ">" + text + "</" + WRAPPER + ">")));
            removeWhitespace(doc.getDocumentElement());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringBuilder sb = new StringBuilder();
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                StringWriter w = new StringWriter();
                t.transform(new DOMSource(n), new StreamResult(w));
                sb.append(w.toString().trim()).append('\n');
            }
            return sb.toString().getBytes(encoding);
        } catch (TransformerException e) {
            throw e;
        } catch (Exception e) {
            throw new TransformerException(e);
        }
    }

    /**
     * Removes the whitespace-only text between elements; the transformer puts its own.
     */
    private static void removeWhitespace(Node node) {
        Node n = node.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0) {
                node.removeChild(n);
            } else {
                removeWhitespace(n);
            }
            n = next;
        }
    }
}
