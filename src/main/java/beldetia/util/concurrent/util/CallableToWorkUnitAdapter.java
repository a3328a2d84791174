/*
 * Lets a Callable run as a WorkUnit: setInput stores it and call runs it, so an input that is not
 * a Callable fails with ClassCastException in setInput.
 */
package beldetia.util.concurrent.util;

import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.Callable;

public class CallableToWorkUnitAdapter implements WorkUnit {
	
	private Callable callable;
	
	public Object call() throws Exception {
		return callable.call();
	}
	
	public void setInput(Object obj) {
		callable = (Callable) obj;
	}

}
