/*
 * Holds a work unit type's name, concurrency degree and executor. Subclasses set the degree, and
 * two types compare equal by name alone.
 */
package beldetia.util.concurrent.workunitmgmt;

import java.util.concurrent.Executor;

public class AbstractWorkUnitType implements WorkUnitType {
	private String name;
	/**
	 * Stays zero until a subclass calls setConcurrencyDegree.
	 */
	private int concurrencyDegree;
	private Executor executor;

	public AbstractWorkUnitType(String name) {
		this.name = name;
	}

	@Override
	public int getConcurrencyDegree() {
		return concurrencyDegree;
	}
	
	protected void setConcurrencyDegree(int concurrencyDegree) {
		this.concurrencyDegree = concurrencyDegree;
	}

	@Override
	public Executor getExecutor() {
		return executor;
	}
	public void setExecutor(Executor executor) {
		this.executor = executor;
	}
	

	@Override
	public String getName() {
		return name;
	}


	public Class getType() {
		return getClass();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof WorkUnitType) {
			// Compares names only, so applyConfigs in WorkUnitManager can replace an existing type
			// of the same name through List.remove.
			return ((WorkUnitType) o).getName().equals(name);
		}
		return false;
	}

}
