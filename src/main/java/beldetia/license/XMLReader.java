package beldetia.license;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads license data from an XML file and converts it to an array list of License objects using the built-in Java DOM api.
 * The  <code>readXML</code> method should be called with an open InputStream of the file.
 *
 */
public class XMLReader  {

    /**
     * Reads the license data from the given InputStream.
     * This can either a RandomAccessFile stream or a network InputStream.
     *
     * @param inStream the stream object opened for the license file.
     * @return  an ArrayList object containing the license entries, or null if the root element is not BeldeTia
     * @throws Exception
     */
    public ArrayList readXML(InputStream inStream) throws Exception {

        //get a factory
        javax.xml.parsers.DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External parameter entities are disabled too, so a license file cannot pull in outside
        // content.
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);

        //get a new instance of parser
        DocumentBuilder parser = dbf.newDocumentBuilder();

        //parse the file
        Document document = parser.parse(inStream);

        Element element = document.getDocumentElement(); // get <BeldeTia> root element

        // A different root element returns null, not an empty list, so callers must check for
        // null.
        if (!element.getNodeName().equals("BeldeTia")) {
            return null;
        }

        // getElementsByTagName searches all descendants, so License elements nested at any depth
        // are collected.
        NodeList licenseNodes = element.getElementsByTagName("License");
        ArrayList licenses = new ArrayList(licenseNodes.getLength());

        for (int i = 0; i < licenseNodes.getLength(); i++) {
            License license = new License();
            Node n = licenseNodes.item(i);

            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;

                // read Fields
                NodeList fieldNodes = e.getElementsByTagName("Field");

                for (int j = 0; j < fieldNodes.getLength(); j++) {
                    n = fieldNodes.item(j);

                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element field = (Element) n;

                        // DOM getAttribute returns an empty string for a missing attribute, so
                        // absent names or values are stored as empty strings.
                        license.setField(field.getAttribute("Name"), field.getAttribute("Value"));
                    }
                }

                // read Restrictions
                NodeList restrictionNodes = e.getElementsByTagName("Restriction");

                for (int j = 0; j < restrictionNodes.getLength(); j++) {
                    n = restrictionNodes.item(j);

                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element restriction = (Element) n;

                        license.setRestriction(restriction.getAttribute("Name"), restriction.getAttribute("Value"));
                    }
                }

                // read Signature
                NodeList signatureNodes = e.getElementsByTagName("Signature");

                // The signature is set only when exactly one Signature element exists. Zero or
                // several leave it unset.
                if (signatureNodes.getLength() == 1) {
                    n = signatureNodes.item(0);

                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        license.setSignature(((Element) n).getAttribute("Value"));
                    }
                }
            }
            // Every node in the list is an element, so each License element yields one entry in
            // document order.
            licenses.add(license);
        }

        return licenses;
    }
}
