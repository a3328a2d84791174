/*
 * Models an amino acid as a superatom s-group that also carries a one-letter name, a three-letter
 * name and a modified flag. Every constructor stores the superatom ordinal as the type code, yet
 * getSgroupType reports AMINOACID. The names act as a fallback subscript when the inherited
 * subscript is empty. Custom serialization writes a versioned record of the three fields.
 * Coordinate work for expanding or contracting is handed to AminoAcidSgroupCoords.
 */
package beldetia.struc.sgroup;

import beldetia.core.calculations.AminoAcidSgroupCoords;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class AminoAcidSgroup extends SuperatomSgroup {
	private static final long serialVersionUID = -4078870750580716173L;
    
    /**
     * Neither name is ever null, because the setters map null to the empty string; the empty
     * string counts as no name in the subscript fallback.
     */
    private String oneLetterName = "";
    private String threeLetterName = "";
    /**
     * Adds "(mod)" to the subscript. Within this class it is only assigned from another instance
     * or from the serialized stream.
     */
    private boolean modified = false;
    
    public AminoAcidSgroup(Molecule mol) {
        super(mol);
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }
    
    public AminoAcidSgroup(Molecule mol, boolean lazyInitialisation) {
        super(mol, lazyInitialisation);
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }
    
    /**
     * Copy constructor: it copies the names and the modified flag on top of what the superclass
     * copies.
     */
    protected AminoAcidSgroup(AminoAcidSgroup asg, Molecule newMol, Sgroup newParentSgroup, int[] atommap) {
    	super(asg, newMol, newParentSgroup, atommap);
    	sgroupType = SgroupType.SUPERATOM.ordinal();
    	this.oneLetterName = asg.oneLetterName;
    	this.threeLetterName = asg.threeLetterName;
    	this.modified = asg.modified;
    }
    
    /**
     * Builds an amino acid group from a plain superatom group, so both names start empty and
     * modified starts false.
     */
    protected AminoAcidSgroup(SuperatomSgroup ssg, Molecule newMol, Sgroup newParentSgroup, int[] atommap) {
        super(ssg, newMol, newParentSgroup, atommap);
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }
    
    public AminoAcidSgroup(Molecule mol, String oneLetterName, String threeLetterName) {
        super(mol);
        // Goes through the setters so that null arguments become empty strings.
        setOneLetterName(oneLetterName);
        setThreeLetterName(threeLetterName);        
        sgroupType = SgroupType.SUPERATOM.ordinal();
    }
    
    public String getOneLetterName() {
        return oneLetterName;
    }
    
    public final void setOneLetterName(String oneLetterName) {
        this.oneLetterName = oneLetterName == null ? "" : oneLetterName;
    }

    public String getThreeLetterName() {
        return threeLetterName;
    }
    
    public final void setThreeLetterName(String threeLetterName) {
        this.threeLetterName = threeLetterName == null ? "" : threeLetterName;
    }
    
    public boolean isModified() {
        return modified;
    }
    
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        // The version byte comes first so that readObject can reject newer formats; the fields
        // after it must stay in the same order as in readObject.
        out.writeByte(1); // version
        out.writeObject(oneLetterName);
        out.writeObject(threeLetterName);
        out.writeBoolean(modified);
    }
    
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException, IOException {
        byte serializationVersion = in.readByte();
        if (serializationVersion > 1) {
            throw new IOException("Cannot deserialize amino acid s-group"
                                  + " with future version ("
                                  + serializationVersion + ")");
        }
        oneLetterName   = (String)in.readObject();
        threeLetterName = (String)in.readObject();
        modified        = in.readBoolean();
    }
    
    @Override
    public AminoAcidSgroup clone() {
        // Passes null for the molecule, parent and atom map, then copies the leaving groups
        // separately and assigns the names and flag again.
        AminoAcidSgroup aag = new AminoAcidSgroup(this, null, null, null);
        cloneLeavingGroups(aag);
        aag.setOneLetterName(oneLetterName);
        aag.setThreeLetterName(threeLetterName);
        aag.modified = modified;
        return aag;
    }       
    
    @Override
    protected Sgroup cloneSgroup(Molecule newMol, Sgroup newParentSgroup, int[] atommap) {
    	return new AminoAcidSgroup(this, newMol, newParentSgroup, atommap);
    }

    @Override
    public String getSubscript() {
        return fillAndGetSubscript();
    }

    private String fillAndGetSubscript() {
        // For example, an empty inherited subscript with threeLetterName "Gly" gives "Gly", or
        // "Gly(mod)" if modified. With both names empty the result is "" or "(mod)".
        String subscript = super.getSubscript();
        if (subscript == null || "".equals(subscript)) {
            if (!threeLetterName.isEmpty()) {
                subscript = threeLetterName;
            } else {
                subscript = oneLetterName;
            }
        }
        if (isModified()) {
            subscript = subscript + "(mod)";
        }
        return subscript;
    }
     
    @Override
    protected AminoAcidSgroup createGroup() {
        return new AminoAcidSgroup(this, null, null, null);
    }

    @Override
    protected void calculateCoordinates(Molecule owner, MolBond[] ssgBonds, MoleculeGraph molGraph, int options, boolean contract, SelectionMolecule oldSgroupAtoms, List<Double> bondLengthCache) {
        AminoAcidSgroupCoords sc = new AminoAcidSgroupCoords();
        sc.setMolecule(owner);
        sc.setSgroupBonds(ssgBonds);
        sc.setSgroupBondLength(bondLengthCache);
        // Contracting works on this group's own sgroupGraph. Expanding uses the molecule graph,
        // the options and the old selection, and starts from the superatom.
        if (contract) {
            sc.setSgroupGraph(sgroupGraph);
            sc.contract(this);
        } else {            
            sc.setSgroupGraph(molGraph);
            sc.setOptions(options);
            sc.setOtherSgroup(oldSgroupAtoms);
            sc.expand(getSuperAtom());
        }
    }
    
    /**
     * @return always false
     */
    boolean expandSequence() {
        return false;
    }
    
    /**
     * @return always false
     */
    boolean contractSequence() {
        return false;
    }

    @Override
    public SgroupType getSgroupType() {
        // This reports AMINOACID even though the stored type code is the superatom ordinal.
        return SgroupType.AMINOACID;
    }
}
