package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.util.LogUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a configuration grouping WorkUnit classes into a workunittype by name,
 * and assigns a thread count to the whole workunittype.
 * <p/>
 * This class is immutable.
 */
public class WorkUnitConfig {

    private static Logger logger = Logger.getLogger(WorkUnitConfig.class.getName());
	
	/** Stores the name of the workunittype to which this assignment refers. */
	private String name;
	/**
	 * Stores the maximum number of threads that will run the WorkUnitConfigs assigned to this.
	 */
	private int threadCount;
	
	/**
	 * Reads the configuration from the config file if the property exists
	 * and return a map mapping class names to workunittype names.
	 * @return the configuration mapping or null
	 */
	public static ConcurrentHashMap getWorkUnitConfigs()
			throws Exception {
		// Without this system property there is no configuration and the caller keeps the
		// defaults.
		String configFile = System.getProperty("beldetia.threadman.configfile");
		if (configFile == null) {
			return null;
		}
		
		ConcurrentHashMap map = new ConcurrentHashMap();
		try {
			FileInputStream is = new FileInputStream(configFile);
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				//do not resolve external entities of the config file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// Together with the other features here, stops the parser from fetching external
				// parameter entities or an external DTD.
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(is);
				//parse
				Element root = document.getDocumentElement();//<threadconfig>
				NodeList workUnitTypes = root.getElementsByTagName("workunittype");
				NodeList assignments = root.getElementsByTagName("assignment");
				applyAssignments(map, assignments, parseWorkUnitTypes(workUnitTypes));

			} finally {
				is.close();
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Problem reading config file: " + LogUtil.stackTrace(e));
			}
			return null;
		}

		return map;
	}
	
	/**
	 * Returns one WorkUnitConfig per <workunittype> element, in document order.
	 */
	private static List parseWorkUnitTypes(NodeList workUnitTypes) {
		List list = new ArrayList();
		for (int i=0; i<workUnitTypes.getLength(); i++) {
			Element current = (Element) workUnitTypes.item(i);
			String name = current.getAttribute("name");
			String threadCount = current.getAttribute("threadCount");
			
			WorkUnitConfig workUnitConfig = new WorkUnitConfig();
			workUnitConfig.name = name;
			// A threadCount that is not an integer throws NumberFormatException, which aborts
			// loading the whole configuration.
			workUnitConfig.threadCount = Integer.parseInt(threadCount);
			list.add(workUnitConfig);
		}
		return list;
	}

	/**
	 * Map values are either a WorkUnitConfig or, if no <workunittype> has that name, the bare type
	 * name as a String. A later assignment for the same class replaces an earlier one.
	 */
	private static void applyAssignments(ConcurrentHashMap map, NodeList assignments, List workUnitTypes) {
		for (int i=0; i<assignments.getLength(); i++) {
			Element element = (Element) assignments.item(i);
			String clsName = element.getAttribute("class");
			//this assignment refers to a workunittype by name
			String workUnitTypeName = element.getAttribute("workunittype");

			WorkUnitConfig workUnitConfig = findConfig(workUnitTypeName, workUnitTypes);
			if (workUnitConfig == null) {
				map.put(clsName, workUnitTypeName);
			} else {
				map.put(clsName, workUnitConfig);
			}
		}
	}

	private static WorkUnitConfig findConfig(String name, List workUnitTypes) {
		Iterator it = workUnitTypes.iterator();
		while (it.hasNext()) {
			WorkUnitConfig workUnitConfig = (WorkUnitConfig) it.next();
			// Exact, case-sensitive match. With duplicate names the first definition wins.
			if (workUnitConfig.name.equals(name)) {
				return workUnitConfig;
			}
		}
		return null;
	}

	/**
	 * Helper method to obtain the name property.
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Helper method to obtain the threadCount property.
	 * @return the thread count
	 */
	public int getThreadCount() {
		return threadCount;
	}
}
