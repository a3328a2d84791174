/*
 * Translates in both directions between integer codes 0 to 16 and SgroupType constants, the two
 * methods forming inverse tables.
 */
package beldetia.marvin.util;

import beldetia.struc.SgroupType;

public class SgroupTypeExchanger {
	/**
	 * Each code maps to exactly one constant; for example, 14 gives SgroupType.MULTICENTER, and
	 * getType(SgroupType.MULTICENTER) gives 14 back.
	 */
	public static SgroupType getType(int code) {
		if (code == 16) return SgroupType.AMINOACID;
		else if (code == 11) return SgroupType.ANY;
		else if (code == 13) return SgroupType.COMPONENT;
		else if (code == 5) return SgroupType.COPOLYMER;
		else if (code == 6) return SgroupType.CROSSLINK;
		else if (code == 10) return SgroupType.DATA;
		else if (code == 9) return SgroupType.FORMULATION;
		else if (code == 12) return SgroupType.GENERIC;
		else if (code == 15) return SgroupType.GRAFT;
		else if (code == 4) return SgroupType.MER;
		else if (code == 8) return SgroupType.MIXTURE;
		else if (code == 7) return SgroupType.MODIFICATION;
		else if (code == 3) return SgroupType.MONOMER;
		else if (code == 14) return SgroupType.MULTICENTER;
		else if (code == 1) return SgroupType.MULTIPLE;
		else if (code == 2) return SgroupType.SRU;
		else if (code == 0) return SgroupType.SUPERATOM;
		// Any code outside 0 to 16, negatives included, yields null.
		return null;
	}
	/**
	 * Compares by reference with ==, so only the listed constants themselves match.
	 */
	public static int getType(SgroupType type) {
		if (type == SgroupType.AMINOACID) return 16;
		else if (type == SgroupType.ANY) return 11;
		else if (type == SgroupType.COMPONENT) return 13;
		else if (type == SgroupType.COPOLYMER) return 5;
		else if (type == SgroupType.CROSSLINK) return 6;
		else if (type == SgroupType.DATA) return 10;
		else if (type == SgroupType.FORMULATION) return 9;
		else if (type == SgroupType.GENERIC) return 12;
		else if (type == SgroupType.GRAFT) return 15;
		else if (type == SgroupType.MER) return 4;
		else if (type == SgroupType.MIXTURE) return 8;
		else if (type == SgroupType.MODIFICATION) return 7;
		else if (type == SgroupType.MONOMER) return 3;
		else if (type == SgroupType.MULTICENTER) return 14;
		else if (type == SgroupType.MULTIPLE) return 1;
		else if (type == SgroupType.SRU) return 2;
		else if (type == SgroupType.SUPERATOM) return 0;
		// A null argument or a constant not listed above yields -1, which getType(int) in turn
		// maps to null.
		return -1;
	}
}
