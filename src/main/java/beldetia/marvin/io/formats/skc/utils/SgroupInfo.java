package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SgroupInfo class extends the Sgroup class from package:beldetia.struc
 * 
 */
public class SgroupInfo extends Sgroup{

	private static final long serialVersionUID = 1L;
	
    /**
     * The property carrier is a plain HashMap. Adding an existing key replaces its value, and a
     * key that is missing reads as null.
     */
    private boolean expandedFlag;
	private int sgroupType;
	private int subType;
	private int multiplier;
	private int maxRepetition;
    private String sgroupConnectivity;
    private String subscript;
    
    //Container for properties
	private Map<String, Object> properties = new HashMap<String, Object>();

    //Attached MolAtom object in the sgroup
   	private List<MolAtom> molAtoms = new ArrayList<MolAtom>();
    
    //Attached MolBond objects
   	private List<MolBondInfo> molBondInfoes = new ArrayList<MolBondInfo>();
    

   	/*text of the sgroup when it is a superatom*/
	private String superAtomSgroupText;
	private String sgroupTypeStr;

	
    /**
     * The constructor is the same as the Sgroup constructor
     */
	public SgroupInfo(Molecule arg0, int arg1) {
		super(arg0, arg1);
	}
  
    /**
    * add MolAtom objects to the Sgroup when parsing the SKC file
    * @param molAtom
    */
    public void addMolAtomToSgroup(MolAtom molAtom){
    	// Null atoms and atoms already in the list (by equals) are ignored, so this method never
    	// adds a duplicate. The check is a linear scan of the list.
    	if(molAtom != null && !molAtoms.contains(molAtom)){
    		molAtoms.add(molAtom);
    	}
    }
    
    /**
    * add MolAtom objects to the Sgroup when parsing the SKC file
    * @param molAtomList
    */
    public void addMolAtomsToSgroup(List<MolAtom> molAtomList){
    	// A null or empty list adds nothing. Each element is filtered like a single add, so a
    	// duplicate inside the given list is added only once.
    	if(molAtomList != null && !molAtomList.isEmpty()){
    		for (Iterator iterator = molAtomList.iterator(); iterator.hasNext();) {
				MolAtom newAtom = (MolAtom) iterator.next();
				if(newAtom != null && !molAtoms.contains(newAtom)){
					molAtoms.add(newAtom);
				}
			}
    		
    	}
    }
   
    /**
    * add MolBondInfoes objects to the Sgroup when parsing the SKC file
    * @param molBondInfo
    */
    public void addMolBondInfoToSgroupInfo(MolBondInfo molBondInfo){
    	// Null bonds and bonds already present (by equals) are ignored, the same way as for atoms.
    	if(molBondInfo != null && !molBondInfoes.contains(molBondInfo)){
    		molBondInfoes.add(molBondInfo);
    	}
    }
    
    /**
    * add MolBondInfoes objects to the Sgroup when parsing the SKC file
    * @param molBondInfos
    */
    public void addMolBondInfoesToSgroupInfo(List<MolBondInfo> molBondInfos){
    	if(molBondInfos != null && !molBondInfos.isEmpty()){
    		for (Iterator<MolBondInfo> iterator = molBondInfos.iterator(); iterator.hasNext();) {
    			MolBondInfo newBond = iterator.next();
				if(newBond != null && !molBondInfoes.contains(newBond)){
					molBondInfoes.add(newBond);
				}
			}
    		
    	}
    }

	
	//getters and setters for easier handling
	public boolean isExpandedFlag() {
		return expandedFlag;
	}

	public void setExpandedFlag(boolean expandedFlag) {
		this.expandedFlag = expandedFlag;
	}
	
	
	/**
	 * These overrides keep the sub type and subscript in this class's own fields and never call
	 * the Sgroup implementation.
	 */
	@Override
	public int getSubType() {
		return subType;
	}

	@Override
	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
	}

	public int getMaxRepetition() {
		return maxRepetition;
	}

	public void setMaxRepetition(int maxRepetition) {
		this.maxRepetition = maxRepetition;
	}

	public String getSgroupConnectivity() {
		return sgroupConnectivity;
	}

	public void setSgroupConnectivity(String sgroupConnectivity) {
		this.sgroupConnectivity = sgroupConnectivity;
	}

	@Override
	public String getSubscript() {
		return subscript;
	}

	@Override
	public void setSubscript(String subscript) {
		this.subscript = subscript;
	}
	
	  public Object getPropertyFromCarrier(String key){
	    	return properties.get(key);
	    }
	    
	    public void addPropertyToCarrier(String key, Object object){
	    	properties.put(key, object);
	    }
	    
	    public void removePropertyFromCarrier(String key){
	    	properties.remove(key);
	    }

		/**
		 * Returns the live list. Atoms added through it skip the null and duplicate checks above.
		 */
		public List<MolAtom> getMolAtoms() {
			return molAtoms;
		}

		public List<MolBondInfo> getMolBondInfoes() {
			return molBondInfoes;
		}

		public void setSgroupType(int sgroupType) {
			this.sgroupType = sgroupType;
			
		}

		public String getSuperAtomSgroupText() {
			return superAtomSgroupText;
		}

		public void setSuperAtomSgroupText(String superAtomSgroupText) {
			this.superAtomSgroupText = superAtomSgroupText;
		}

		public String getSgroupTypeStr() {
			return sgroupTypeStr;
		}

		public void setSgroupTypeStr(String sgroupTypeStr) {
			this.sgroupTypeStr = sgroupTypeStr;
		}

		/**
		 * Appends the atom and bond lists to Sgroup's own string form. toString itself is left
		 * unchanged.
		 */
		public String toSgroupInfoString(){
			StringBuffer buff = new StringBuffer(super.toString());
			buff.append("\nMolAtom ::" + molAtoms);
			buff.append("\n MolBondx ::" + molBondInfoes);
			return buff.toString();
		}
		
	  
}
