/*
 * Models three-valued logic in which UNKNOWN stands for an undecided truth value. The static and,
 * or and not methods hold all the rules. The instance methods delegate to them, and the boolean
 * overloads first convert their argument through valueOf.
 */
package beldetia.common.util;

public enum TernaryBoolean {
	TRUE,
	FALSE,
	UNKNOWN;
	
	
	public static TernaryBoolean valueOf(boolean bool) {
		return bool ? TRUE : FALSE;
	}
	
	// Static logical operations
	
	public static TernaryBoolean and(TernaryBoolean a, TernaryBoolean b) {
		// A FALSE operand decides the result even when the other is UNKNOWN. For example,
		// and(FALSE, UNKNOWN) gives FALSE, while and(TRUE, UNKNOWN) gives UNKNOWN.
		if(a == TRUE && b == TRUE) return TRUE;
		else if(a == FALSE || b == FALSE) return FALSE;
		else return UNKNOWN;
	}
	
	public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
		// TRUE on either side wins over UNKNOWN, while FALSE needs both sides FALSE.
		if(a == TRUE || b == TRUE) return TRUE;
		else if(a == FALSE && b == FALSE) return FALSE;
		else return UNKNOWN;
	}
	
	public static TernaryBoolean not(TernaryBoolean a) {
		// UNKNOWN maps to itself, and a null argument throws NullPointerException from the switch.
		switch (a) {
		case TRUE:
			return FALSE;
		case FALSE:
			return TRUE;
		default:
			return UNKNOWN;
		}
	}
	
	// Direct getters
	
	public boolean isTrue() {
		return this == TRUE;
	}
	
	public boolean isFalse() {
		return this == FALSE;
	}
	
	/**
	 * Holds for both TRUE and UNKNOWN.
	 */
	public boolean canBeTrue() {
		return this != FALSE;
	}
	
	public boolean canBeFalse() {
		return this != TRUE;
	}
	
	// Instance logical operations
	
	public TernaryBoolean and(TernaryBoolean bool) {
		return and(this, bool);
	}
	
	public TernaryBoolean or(TernaryBoolean bool) {
		return or(this, bool);
	}
	
	public TernaryBoolean and(boolean bool) {
		return and(this, TernaryBoolean.valueOf(bool));
	}
	
	public TernaryBoolean or(boolean bool) {
		return or(this, TernaryBoolean.valueOf(bool));
	}
	
	public TernaryBoolean not() {
		return not(this);
	}
}
