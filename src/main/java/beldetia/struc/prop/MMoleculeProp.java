package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * {@code MProp}erty class to encapsulate a Molecule property.
 * <p>
 * 
 */
public class MMoleculeProp extends MProp {

	private static final long serialVersionUID = -7687559780023024273L;

	private transient Molecule molecule = null;

	public MMoleculeProp(Molecule mol) {
        if (mol == null ) {
            throw new NullPointerException("MMoleculeProp cannot be created with null argument");
        }
		this.molecule = mol;
	}

	/**
	 * @param s the molecule in a format the property handler imports
	 */
	public MMoleculeProp(String s) {
		this((Molecule) ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).parseMolecule(s));
	}

    @Deprecated
    public String convertToString(String type, int mode) {
		return ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).
						convertToString(this, type, mode);
	}


	/**
	 * @return a {@code beldetia.struc.Molecule} object.
	 */
	public Object getPropValue() {
		return molecule;
	}	


	/**
	 * Same as getPropValue() but returns the Molecule object without casting.
	 */
	public Molecule getMolecule() {
		return molecule;
	}

    public String getPropType() {
		return "Molecule";
	}
	
	public String getPropXSDType() {
		return "ENTITY";
	}

    /**
     * @return a deep copy of a {@code MMolecule} type of {@code MProp}
     *         including a deep copy of the molecule object stored in.
     *         <p>
     *         <b>Warning! </b> Any subclass of the {@code MMoleculeProp}
     *         <b>must</b> override this method to return a object of same type
     *         as they are, otherwise the cloned instance type will be wrong.
     */
    public MProp cloneProp() {
        Molecule mol2 = getMolecule();
        if (mol2!=null) {
            MDocument doc = mol2.getDocument();
            if (doc!=null) {
            	mol2 = doc.cloneMainMolecule();
            } else {
            	mol2 = mol2.cloneMolecule();
            }
        }
        return new MMoleculeProp(mol2);
    }

	public Object clone() {
		return cloneProp();
	}


	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
			ClassNotFoundException {
		String strObj = in.readUTF();
		if (strObj.length() == 0) { // the text follows as an object
			strObj = (String) in.readObject();
		}
		molecule = (Molecule) ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).parseMolecule(strObj);
	}


	/**
	 * Text longer than writeUTF takes (64 KB) is written as an empty string followed by the
	 * text as an object.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        String strObj = ((MPropHandlerIface) MarvinModule
				.load("beldetia.marvin.io.MPropHandlerUtil")).convertToString(this, "mrv");
		try {
			out.writeUTF(strObj);
		} catch (java.io.UTFDataFormatException e) {
			out.writeUTF("");
			out.writeObject(strObj);
		}
	}


	public boolean equals(Object other) {
		if (other instanceof MMoleculeProp) {
			MMoleculeProp otherMolProp = (MMoleculeProp) other;
			if ((molecule.equals(otherMolProp.molecule))) {
				return true;
			}
		}
		return false;
	}


	public int hashCode() {
		return 1; //this is the simplest way to satisfy the contract
	}
	

	public String toString() {
		StringBuffer sb = new StringBuffer();
        sb.append("Number of atoms: " + molecule.getAtomCount() + "\n");
        sb.append("Number of bonds: " + molecule.getBondCount() + "\n" );
		return sb.toString();
	}

}
