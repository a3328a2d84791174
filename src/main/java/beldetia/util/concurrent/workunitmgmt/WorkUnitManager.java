package beldetia.util.concurrent.workunitmgmt;

import beldetia.util.concurrent.processors.pooledwu.inputadapt.PoolingInpAcceptorWorkUnit;
import beldetia.util.concurrent.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton registry to manage WorkUnit types. This is the Manager-part of the multi-threading
 * framework. Once you declare all or at least some WorkUnit types as
 * multi-thread consuming ones, see {@link #declareAsWorkUnitType}, you are guaranteed that
 * if these classes are encountered in a mixed queue, potentially containing also other WorkUnits,
 * then these classes will run to a dedicated threadpool. Also, the max degree of
 * multi-threading is guaranteed for these classes too. app-level multi-threading
 * specifications and optimized performance in case of threaded + non-threaded WorkUnits
 * are guaranteed.
 * This class also provides processing independent and WorkUnit agnostic assessment
 * of the current concurrency degree of your system and its number of processors.
 * The system-specific multithreading can improve performance only if it is choosed below it.
 * 
 */

public class WorkUnitManager {

	private static final Logger logger = LogUtil.getLogger(WorkUnitManager.class);

	private static final WorkUnitManager INSTANCE;

	static {
		try {
			// INSTANCE must be assigned before initDefault, which works through it.
			INSTANCE = new WorkUnitManager();
			initDefault();
		} catch (Exception ex) {
			// Any configuration failure makes this class unusable for the lifetime of its class
			// loader.
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Holds a name to WorkUnitTypes points mapping between the registered WorkUnitTypes.
	 * Using proper ID to registry is needed because the same WorkUnitType may declarable
	 * for different classes in case of a dynamic configuration. 
	 */
	private ConcurrentMap workUnitTypes = new ConcurrentHashMap();

	/**
	 * The "default" workunittype, to which any WorkUnit
	 * will be assigned if there is no WorkUnitType declared for them.
	 */
	private WorkUnitTypeWrapper defaultWorkUnitType;

	/**
	 * Holds references to the WorkUnitTypes of the explicitely declared classes.
	 */
	private ConcurrentMap declaredTypes = new ConcurrentHashMap();

	/**
	 * private constructor for singleton
	 */
	private WorkUnitManager() {
	}

	/**
	 * Registers the given WorkUnitClass and its WorkUnitType.
	 * Must be used once with all of the used WorkUnitType to initialize this Manager.
	 */
	private void register(WorkUnitTypeWrapper workUnitType) {
		// The first type registered under a name wins; later ones with the same name are ignored.
		workUnitTypes.putIfAbsent(workUnitType.getName(), workUnitType);
	}

	/**
	 * Declares the given class as the one which belongs to the given WorkUnitType
	 * which has already been registered.
	 */
	public void declareAsWorkUnitType(Class wuClazz, String workUnitTypeName) {
		WorkUnitTypeWrapper workUnitType = (WorkUnitTypeWrapper) workUnitTypes.get(workUnitTypeName);
		if (workUnitType == null) {
			// The type must already be registered. Declaring the same class again replaces its
			// earlier type.
			throw new IllegalArgumentException("Unknown work unit class: " + workUnitTypeName);
		}
		declaredTypes.put(wuClazz, workUnitType);
	}

	/**
	 * Removes the WorkUnitType declaration of the given WorkUnit class.
	 * Has no effect if this class has no declared WorkUnitType.
	 */
	public void removeWorkUnitTypeDeclaration(Class wuClass) {
		declaredTypes.remove(wuClass);
	}

	/**
	 * Returns the concurrency class defined for a particular WorkUnit class.
	 * If the WorkUnit is not an instance of a declared class,
	 * then, the default WorkUnitType is returned due to fault-tolerance.
	 */
	public ExecutorService getService(Callable workUnit) {
		WorkUnitTypeWrapper workUnitType = getWorkUnitType(workUnit);
		return workUnitType.getExecutorService();
	}

	public ExecutorService getService(Class clazz) {
		// Looks up the exact class only. Superclasses and the pooling core class are not
		// consulted.
		WorkUnitTypeWrapper workUnitType = (WorkUnitTypeWrapper) declaredTypes.get(clazz);
		if (workUnitType == null) {
			return defaultWorkUnitType.getExecutorService();
		} else {
			return workUnitType.getExecutorService();
		}
	}

	/**
	 * Returns the max job number of the specified job type.
	 * @see java.lang.Runtime#availableProcessors()
	 */
	public int getConcurrencyDegree(Callable workUnit) {
		int concurrDegree = getWorkUnitType(workUnit).getConcurrencyDegree();
		// -1 means no degree is defined.
		if (concurrDegree == -1) {
			//undefined degree: use the number of processors
			concurrDegree = Runtime.getRuntime().availableProcessors();
		}
		return concurrDegree;
	}
	
	/**
	 * This is the default behaviour to get a workUnitType for a callable.
	 * It returns the default workUnitType if no WorkUnitType is declared
	 * for the class of the callable.
	 */
	protected WorkUnitTypeWrapper getWorkUnitType(Callable workUnit) {
		// Pooling wrappers are looked up by their core class, not by their own class.
		Class wuClazz = getWorkUnitClass(workUnit);
		WorkUnitTypeWrapper workUnitType = (WorkUnitTypeWrapper) declaredTypes.get(wuClazz);
		if (workUnitType == null) {
			return defaultWorkUnitType;
		} else {
			return workUnitType;
		}
	}

	/**
	 * Waiting shutdown of all services.
	 * @see java.util.concurrent.ExecutorService#shutdown()
	 */
	public void shutdown() {
		Collection keys = workUnitTypes.values();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			WorkUnitTypeWrapper workUnitType = (WorkUnitTypeWrapper) iterator.next();
			workUnitType.getExecutorService().shutdown();
		}
	}

	/**
	 * Shuts down all the executors managed by this instance immediately, interrupting the active
	 * threads.
	 * @see java.util.concurrent.ExecutorService#shutdownNow()
	 */
	public void shutdownNow() {
		Collection keys = workUnitTypes.values();
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			WorkUnitTypeWrapper workUnitType = (WorkUnitTypeWrapper) it.next();
			workUnitType.getExecutorService().shutdownNow();
		}
	}

	private void reset() {
		// Stops the old executors before their references are dropped.
		shutdownNow();

		defaultWorkUnitType = null;
		workUnitTypes.clear();
		declaredTypes.clear();
	}


	/**
	 * Resolves the core type of this WorkUnit.
	 * If this WorkUnit is a PoolingInpAcceptorWorkUnit, its core WorkUnit class
	 * is resolved, otherwise its own class is returned.
	 * Thus, you may need to use that instead of <code>getClass()</code>
	 * 
	 */
	public static Class getWorkUnitClass(Callable workUnit) {
		Class wuClazz = null;
		if (workUnit instanceof PoolingInpAcceptorWorkUnit) {
			wuClazz = ((PoolingInpAcceptorWorkUnit) workUnit).getCoreWorkUnitClass();
		} else {
			wuClazz = workUnit.getClass();
		}
		return wuClazz;
	}

	/**
	 * Returns a singleton instance of this class.
	 * @return the instance
	 */
	public static WorkUnitManager getInstance() {
		return INSTANCE;
	}

	public static synchronized Future submit(Runnable workunit) {
		// Uses the Runnable's own class, so pooling wrappers are not resolved to their core class
		// here.
		return INSTANCE.getService(workunit.getClass()).submit(workunit);
	}
	
	public static synchronized Future submit(Callable workunit) {
		return INSTANCE.getService(workunit).submit(workunit);
	}
	
	/**
	 * Determines the number of threads appropriate for the given WorkUnit.
	 * This method is thread-safe.
	 * @return the concurrency degree 
	 */
	public static synchronized int getConcurrDegree(Callable workUnit) {
		return INSTANCE.getConcurrencyDegree(workUnit);
	}
	
	/**
	 * Init the executors with the given WorkUnitTypes.
	 * This may be invoked later to reinitialize using possibly a different configuration.
	 * @param types the workunittypes
	 */
	public static synchronized void initExecutors(List types) {
		// The existing setup is torn down even when types is null.
		INSTANCE.reset();
		if (types == null) {
			throw new NullPointerException();
		}
		Iterator it = types.iterator();
		while (it.hasNext()) {
			WorkUnitType aType = (WorkUnitType) it.next();
			WorkUnitTypeWrapper wrapper = new WorkUnitTypeWrapper(aType);
			// "default" is matched case-insensitively here. If no type has that name,
			// defaultWorkUnitType stays null.
			if (wrapper.getName().equalsIgnoreCase("default")) {
				INSTANCE.defaultWorkUnitType = wrapper;
			}
			INSTANCE.register(wrapper);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("initExecutors: instance.defaultWorkUnitType=" +INSTANCE.defaultWorkUnitType);
		}
	}
	
	public static synchronized void initDefault() throws Exception {
		INSTANCE.reset();

		List types = createDefaultTypes();
		
		ConcurrentHashMap config = WorkUnitConfig.getWorkUnitConfigs();
		if (config != null) {
			// Configured types must be in the list before initExecutors registers them.
			applyConfigs(types, extractConfigs(config));
		}
		initExecutors(types);
		if (config != null) {
			// Runs after initExecutors because declareAsWorkUnitType only accepts registered type
			// names.
			declareClasses(types, config);
		}
	}

	private static List createDefaultTypes() {
		//create the "Default" workunittype
		List types = new ArrayList();
		DefaultWorkUnitType defWorkUnitType = new DefaultWorkUnitType(
				"default", Runtime.getRuntime().availableProcessors());
		final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		// Cached pool: creates threads on demand with no upper bound. The concurrency degree above
		// does not limit it.
		defWorkUnitType.setExecutor(
				(ThreadPoolExecutor) Executors.newCachedThreadPool(
					new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							//set thread daemon so that main program can be shut down immediately
							Thread t = defaultFactory.newThread(r);
							// Daemon threads do not keep the JVM alive after the main program
							// ends.
							t.setDaemon(true);
							return t;
						}
					}
				)
		);
		types.add(new WorkUnitTypeWrapper(defWorkUnitType));
		return types;
	}
	
	/**
	 * Retrieves the values of the given map that are WorkUnitConfigs.
	 * @param map the map
	 * @return the list of all WUConfs
	 */
	private static List extractConfigs(ConcurrentHashMap map) {
		List list = new ArrayList();
		for (Object el : map.values()) {
			if (el instanceof WorkUnitConfig) {
				// The same WorkUnitConfig can appear once per class assigned to it, so the list
				// may hold duplicates.
				list.add((WorkUnitConfig) el);
			}
		}
		return list;
	}

	private static void applyConfigs(List types, List configs) {
		//get default executor
		Executor defExecutor = null;
		// Finds the default executor by exact, case-sensitive name.
		for (Object element : types) {
			WorkUnitType defType = (WorkUnitType) element;
			if (defType.getName().equals("default")) {
				defExecutor = defType.getExecutor();
				break;
			}
		}

		//delete default definition and add new ones based on configs
		for (Object element : configs) {
			WorkUnitConfig config = (WorkUnitConfig) element;
			DefaultWorkUnitType aType = new DefaultWorkUnitType(config);
			// Every configured type shares the default executor. Only the concurrency degree
			// differs.
			aType.setExecutor(defExecutor);
			// Removes any earlier type of the same name, so duplicates collapse to one. A config
			// named "default" replaces the built-in default type but keeps its executor.
			types.remove(aType);
			types.add(aType);
		}
	}

	/**
	 * Loads  and declares classes based on the configParams.
	 * @param workUnitTypes the workunittypes 
	 * @param config (1) maps from class name to WUName or (2) class name to WUConf
	 */
	private static void declareClasses(List workUnitTypes,
			ConcurrentHashMap config) throws ClassNotFoundException {
		
		//load configured classes and declare them locally
		Iterator it2 = config.keySet().iterator();
		while (it2.hasNext()) {
			String clazzName = (String) it2.next();
			String typeName = null; 
			Object value = config.get(clazzName);
			if (value instanceof WorkUnitConfig) {
				typeName = ((WorkUnitConfig) value).getName();
			} else {
				// This name had no matching <workunittype> element in the file.
				typeName = (String) value;
			}
			try {
				// Only ClassNotFoundException is logged and skipped. A type name that was never
				// registered throws IllegalArgumentException out of this method.
				INSTANCE.declareAsWorkUnitType(Class.forName(clazzName), typeName);
			} catch (ClassNotFoundException e) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Problem loading class " + clazzName + ": " +
							LogUtil.stackTrace(e));
				}
			}
		}
	}

	/**
	 * Manual check that a submission runs on the default executor.
	 */
	public static void main(String[] args) {
		System.err.println("asdfas");
		WorkUnitManager.submit(new Runnable() {
			public void run() {
				System.err.println("qwerqwr");
			}
		});
	}
}
