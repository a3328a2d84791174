package beldetia.common.util;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public class ServiceLoaderUtil {
	
	/**
	 * Returns the first {@link ServiceLoader} element for the interface class.
	 * Returns null if no implementation is available.
	 */
	public static <T> T loadFirst(Class<T> interfaceClass) {
		T firstInstance = null;
		// ServiceLoader.load uses the thread context class loader. Only the first provider found
		// is instantiated.
		Iterator<T> iterator = ServiceLoader.load(interfaceClass).iterator();
		try {
			if(iterator.hasNext()) {
				firstInstance = iterator.next();
			}
		} catch (ServiceConfigurationError e) {
			e.printStackTrace();
		}
		return firstInstance;
	}
	
}
