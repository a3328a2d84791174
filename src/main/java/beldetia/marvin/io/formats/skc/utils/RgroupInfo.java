/*
 * Collects one R-group while it is read: an id, a Molecule holding its atoms and bonds, a separate
 * list of MolBondInfo wrappers, and three strings kept as given. The constructor creates an empty
 * molecule and an empty list, so the add methods work at once. addMolAtom and addMolBond write
 * into whichever molecule setRmol last installed.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class RgroupInfo{

    
    private int rgroupId=0;
    
    private Molecule rmol=null;
    
    private List<MolBondInfo> molBondxes=null;
    
    private String thenRstr=null;
    private String restHstr=null;
    
    private String range=null;
    
    public RgroupInfo(){
    	rmol = new Molecule();
    	molBondxes = new ArrayList<MolBondInfo>();
    }

	public int getRgroupId() {
		return rgroupId;
	}

	public void setRgroupId(int rgroupId) {
		this.rgroupId = rgroupId;
	}

	public Molecule getRmol() {
		return rmol;
	}

	public void setRmol(Molecule rmol) {
		this.rmol = rmol;
	}

	public List<MolBondInfo> getMolBondxes() {
		return molBondxes;
	}

	/**
	 * Stores the caller's list itself; later addMolBondx calls append to it, and a null list makes
	 * them throw.
	 */
	public void setMolBondxes(List<MolBondInfo> molBonds) {
		this.molBondxes = molBonds;
	}

	public String getThenRstr() {
		return thenRstr;
	}

	public void setThenRstr(String thenRstr) {
		this.thenRstr = thenRstr;
	}

	public String getRestHstr() {
		return restHstr;
	}

	public void setRestHstr(String restHstr) {
		this.restHstr = restHstr;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}
	
	public void addMolAtom(MolAtom molAtom){
		this.rmol.add(molAtom);
	}
	
	public void addMolBond(MolBond molBond){
		this.rmol.add(molBond);
	}
	
	public void addMolBondx(MolBondInfo molBond){
		this.molBondxes.add(molBond);
	}

}
