package beldetia.core.calculations.valencecheck;

import beldetia.core.calculations.ValenceCheck;

/**
 * useBuiltIn is private and never changed here, so createValenceChecker always returns a
 * ValenceCheck.
 */
public final class ValenceCheckFactory {
	
	private static boolean useBuiltIn = true;
	
	public static ValenceCheckIFace createValenceChecker() {
		if (useBuiltIn) {
			return new ValenceCheck();
		} else {
			return new ValenceCalculator();
		}
	}
}
