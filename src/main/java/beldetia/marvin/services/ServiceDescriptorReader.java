package beldetia.marvin.services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads service descriptors from an XML configuration:
 * <pre>
 * &lt;services&gt;
 *   &lt;service name="..." alias="..." class="..." method="..."&gt;
 *     &lt;description&gt;...&lt;/description&gt;
 *     &lt;argument name="..." alias="..." type="java.lang.Double" value="default"/&gt;
 *   &lt;/service&gt;
 * &lt;/services&gt;
 * </pre>
 * Arguments are given in the order of the method's parameters; an argument of type
 * beldetia.struc.Molecule gets the input molecule.
 */
public class ServiceDescriptorReader {

    /**
     * Reads the descriptors. A configuration that cannot be read is reported on standard error,
     * and so is each service that cannot be described; the others are returned.
     */
    public List readServiceDescriptors(InputStream is) {
        List<ServiceDescriptor> descriptors = new ArrayList<ServiceDescriptor>();
        Document document;
        try {
            document = new SAXReader().read(is);
        } catch (Exception e) {
            System.err.println("Could not read service configuration: " + e.getMessage());
            return descriptors;
        }
        for (Element service : document.getRootElement().elements("service")) {
            try {
                descriptors.add(readServiceDescriptor(service));
            } catch (Exception e) {
                System.err.println("Invalid service " + service.attributeValue("name") + ": " + e.getMessage());
            }
        }
        return descriptors;
    }

    private ServiceDescriptor readServiceDescriptor(Element service) throws Exception {
        List<ServiceArgument> arguments = new ArrayList<ServiceArgument>();
        for (Element argument : service.elements("argument")) {
            Class type = Class.forName(argument.attributeValue("type", "java.lang.String"));
            String value = argument.attributeValue("value");
            arguments.add(new ServiceArgument(argument.attributeValue("name"), argument.attributeValue("alias"),
                    type, (value == null) ? null : ServiceArgument.createConstantFromString(value, type).getValue()));
        }
        return new ServiceDescriptor(service.attributeValue("name"), service.attributeValue("alias"),
                service.elementTextTrim("description"), arguments, service.attributeValue("class"),
                service.attributeValue("method"));
    }
}
