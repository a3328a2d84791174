package beldetia.license;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates and XML file from a license data ArrayList object.
 *
 */
public class XMLWriter  {
    public XMLWriter() {}

    /**
     * Writes the ArrayList object to the given file.
     * @param arra the license data for the ouput XML
     * @param outFileName  a String object containing the name of the file where the XML info will be written.
     * @throws Exception
     */
    public void writeXML(ArrayList arra, String outFileName) throws Exception {
        // The stream opened here is passed on to the stream overload, and the message is printed
        // afterwards.
        writeXML(arra, new FileOutputStream(outFileName));
        System.out.println("XML Output Save to File: " + outFileName);
    }

    /**
     * Writes the ArrayList object to the given OutputStream.
     * This can be a RandomAccessFile stream or a network output stream.
     *
     * @param arra the license data for the ouput XML
     * @param outStream
     * @throws Exception
     */
    public void writeXML(ArrayList arra, OutputStream outStream) throws Exception {
        //get a factory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);

        //get a new instance of parser
        DocumentBuilder db = dbf.newDocumentBuilder();

        //obtain a document object
        org.w3c.dom.Document doc = db.newDocument();

        // create header
        Comment comment = doc.createComment("PLEASE DO NOT MODIFY THIS FILE AND BE AWARE THAT THE FILE CONTAINS CONFIDENTIAL INFORMATION.");
        // The comment is appended before the root, so it appears ahead of the root element in the
        // output.
        doc.appendChild(comment);

        //create the root element
        Element rootele = doc.createElement("BeldeTia");

        for (int i = 0; i < arra.size(); i++) {
            License license = (License) arra.get(i);
            Element e = doc.createElement("License");
            for (int j = 0; j < license.getFieldCount(); j++) {

                // Fields whose value is null are not written, so reading the file back does not
                // restore them.
                if (license.getFieldValue(j) != null) {
                    Element field = doc.createElement("Field");

                    field.setAttribute("Name", license.getFieldName(j));

                    field.setAttribute("Value", license.getFieldValue(j));

                    e.appendChild(field);
                }
            }

            // Every restriction is written with its stored value. XMLReader reads them back by
            // Name and Value.
            for (Iterator it = license.getRestrictionNames().iterator(); it.hasNext();) {
                Element restriction = doc.createElement("Restriction");
                String name = (String) it.next();
                restriction.setAttribute("Name", name);

                restriction.setAttribute("Value", license.getRestriction(name));

                e.appendChild(restriction);
            }

            // With no signature, no element is written. XMLVerifier later rejects such an entry.
            if (license.getSignature() != null) {
                Element signature = doc.createElement("Signature");

                signature.setAttribute("Value", license.getSignature());

                e.appendChild(signature);
            }

            rootele.appendChild(e);
        }

        // The root is attached after all licenses are built. An empty list gives an empty BeldeTia
        // root, which XMLReader reads back as an empty list.
        doc.appendChild(rootele);

        Transformer t = TransformerFactory.newInstance().newTransformer();

        // Indentation only adds whitespace. XMLReader selects elements by tag, so it is
        // unaffected.
        t.setOutputProperty(OutputKeys.INDENT, "yes");

        // The stream is not closed here. The caller closes it, as install does.
        t.transform(new DOMSource(doc), new StreamResult(outStream));
    }
}
