package beldetia.marvin.util;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class GUIContracter {

    private GUIContracter() {

    }

    /**
     * Sets every <code>SgroupSuperatom</code> in the specified <code>Molecule</code>
     * to contracted mode, but does not modify the <code>Molecule</code>.
     * This function is used in GUI, contracted superatoms are displayed
     * contracted.
     * @param mol contains a collection of <code>SgroupSuperatom</code>
     * @see SuperatomSgroup#setContracted(boolean)
     */
    public static void setContracted(Molecule mol) {
        mol.setGUIContracted(true);
    }

    /**
     * Sets every <code>SgroupSuperatom</code> in the specified <code>Molecule</code>
     * to expanded mode.
     * This function is used in GUI, expanded superatoms are displayed
     * expanded.
     * @param mol contains a collection of <code>SgroupSuperatom</code>
     */
    public static void setExpanded(Molecule mol) {
        mol.setGUIContracted(false);
    }
    /**
     * Checks for contracted sgroups in a molecule. 
     * @param mol
     * @return true if mol contains at least one contracted sgroup, otherwise false
     */
    public static boolean checkContracted(Molecule mol) {
    	// Only SuperatomSgroup instances count, and the method returns at the first contracted
    	// one. A molecule without sgroups gives false. This reads each sgroup's own state, not the
    	// flag set by setContracted.
    	for(int i = 0; i < mol.getSgroupCount(); i++) {
    		Sgroup sg = mol.getSgroup(i);
			if(sg instanceof SuperatomSgroup) {
			    if(((SuperatomSgroup)sg).isContracted()) {
			    	return true;
			    }
			}
    	}
    	return false;
    }
}
