package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class BondTypeUtil {

    /**
     * Returns {@code true} if the specified {@code  bond} should be drawn as a single line.
     */
    public static boolean isSingleLine(MolBond bond) {
        // Types not listed fall to default and return false, so a bond can be none of single,
        // double or triple line.
        switch(bond.getBondType()) {
            case SINGLE : 
            case COORDINATE:
            case HYDROGEN:
            case ANY: return true;
            case DOUBLE:
            case TRIPLE:
            case SINGLE_OR_DOUBLE:
            case AROMATIC:
            case SINGLE_OR_AROMATIC:
            case DOUBLE_OR_AROMATIC:
            default : return false;
        }
    }

    /**
     * Returns {@code true} if the specified {@code  bond} should be drawn as a two separated line.
     */
    public static boolean isDoubleLine(MolBond bond) {
        // Aromatic and the aromatic query types are drawn with two lines.
        switch(bond.getBondType()) {
            case DOUBLE : 
            case AROMATIC: 
            case DOUBLE_OR_AROMATIC:
            case SINGLE_OR_AROMATIC:
                return true;
            case SINGLE: 
            case TRIPLE: 
            case COORDINATE: 
            case SINGLE_OR_DOUBLE: 
            case HYDROGEN:
            case ANY:
            default : return false;
        }
    }

    /**
     * Returns {@code true} if the specified {@code  bond} should be drawn as a three separated line.
     */
    public static boolean isTripleLine(MolBond bond) {
        switch(bond.getBondType()) {
            case TRIPLE :
            // SINGLE_OR_DOUBLE counts as a three-line bond here, not a double one.
            case SINGLE_OR_DOUBLE: return true;
            case SINGLE: 
            case DOUBLE: 
            case AROMATIC: 
            case COORDINATE: 
            case HYDROGEN:
            case ANY:
            case SINGLE_OR_AROMATIC: 
            case DOUBLE_OR_AROMATIC: 
            default : return false;
        }
    }
    
    /**
     * Hashed bonds count as bold too.
     */
    public static boolean isBoldBond(MolBond bond) {
        return bond.isBold() || bond.isHashed();
    }

    /**  
     * Returns if {@code bond} would be bold at {@code fromAtom} atom, 
     * taking into account if bond is hashed/bold/undef type.
     */
    public static boolean isConsideredBoldBondAtAtom(MolBond bond, MolAtom fromAtom) {
        // stereo flag bits: 0x10 and 0x20; both set (48) means the undefined stereo type
        int stereo = bond.getFlags() & 0x30;
        
        // A stereo bond with only one of the two bits set counts as bold only when fromAtom is the
        // second atom. Both bits set (48) counts only if the bond is bold or hashed.
        return bond.isBold() || bond.isHashed() || 
                (((stereo & 0x10) != 0 || (stereo & 0x20) != 0) && 
                        stereo != 48 &&
                fromAtom == bond.getAtom2()
         );
    }
    
}
