/*
 * Builds a work unit type with a fixed concurrency degree, given directly or taken from a
 * WorkUnitConfig's name and thread count.
 */
package beldetia.util.concurrent.workunitmgmt;

/**
 * This WorkUnitType suggests a particular concurrency degree
 */
public class DefaultWorkUnitType extends AbstractWorkUnitType {

	public DefaultWorkUnitType(String name, int concurrencyDegree) {
		super(name);
		setConcurrencyDegree(concurrencyDegree);
	}
	
	public DefaultWorkUnitType(WorkUnitConfig workUnitConfig) {
		this(workUnitConfig.getName(), workUnitConfig.getThreadCount());
	}
	

}
