/*
 * Wraps a MolBond for the skc format code together with the raw bond codes (atom indices, stereo
 * type, topology, reaction-center code and type), and turns them into a MolBond bound to real
 * atoms. Callers set the raw codes through the setters and then call getMolBondByMolAtoms once the
 * atom list exists. That call folds the codes into the wrapped bond's flags and type, clones the
 * bond onto the two atoms and caches the result. The static helpers map the other way, from
 * MolBond flags and types back to the same codes, so computeFlags pairs with getBondStereo,
 * getTopology and getSkcBondReactionStatus.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MolBondInfo extends MolBond { 
	private static final long serialVersionUID = -2639220247814554297L;
	
	
	/**
	 * Both stereo bits of the 0x00F0 nibble are set here; getBondStereo compares the masked nibble
	 * against it to return the DOUBLE_CIS_OR_TRANS code.
	 */
	private static final int DOUBLE_CIS_OR_TRANS_MASK=0x00C0;
	private static final int SINGLE_UP=1;
	private static final int DOUBLE_CIS_OR_TRANS=3;
	private static final int SINGLE_UP_OR_DOWN=4;
	private static final int SINGLE_DOWN=6;
	private static final int ORDER_8=8;
	private static final int TOPOLOGY_RING=1;
	private static final int TOPOLOGY_CHAIN=2;
	private static final int REACTION_CHANGE=8;
	private static final int REACTION_NOT_CENTER=-1;
	private static final int REACTION_CENTER=1;
	private static final int REACTION_MAKE_OR_BREAK=4;
	private static final int REACTION_MAKE_AND_CHANGE=12;
	
	 
	
	/**
	 * Indices into the atom list passed to getMolBondByMolAtoms; the -1 defaults must be replaced
	 * before that call, since List.get rejects a negative index.
	 */
	private int atom1Number = -1;
	private int atom2Number = -1;
	
	private MolBond molBond = null;
	
	private double thicknuess = 0.0;
	
	private boolean bondCrossed = false;
	
	private int rxnCenter = 0;
	
	private int qtopo = 0;
	
	private int stereoType = 0;
	
	/**
	 * Integer.MAX_VALUE means no type was set; applyFlagsAndType then leaves the bond's own type
	 * alone.
	 */
	private int type = Integer.MAX_VALUE;
	
	private boolean stereoCare = false;
	
	private Color color = null;
	
	/**
	 * Cache filled by the first successful getMolBondByMolAtoms call; setter changes made
	 * afterwards do not reach it.
	 */
	private MolBond molBondInMolecule = null;
	
	public static final double MRV_BASE_THICKNESS = 0.064;
	
	private boolean stereoBoldBondFlag = false;
	
	public void setStereoBoldBondFlag(boolean stereoBoldBondFlag) {
		this.stereoBoldBondFlag = stereoBoldBondFlag;
	}

	private MolBondInfo(MolBond molBond){
		super(molBond);
		this.molBond = molBond;
	}
	
	/**
	 * Stores the type here only; it reaches the wrapped bond in applyFlagsAndType, with ORDER_8
	 * mapped to 0.
	 */
	@Override
	public void setType(int type){
		this.type = type;
	}

	public void setRxnCenter(int rxnCenter) {
		this.rxnCenter = rxnCenter;
	}

	public void setQtopo(int qtopo) {
		this.qtopo = qtopo;
	}

	public void setStereoType(int stereoType) {
		this.stereoType = stereoType;
	}

	public void setStereoCare(boolean stereoCare) {
		this.stereoCare = stereoCare;
	}

	public int getAtom1Number() {
		return atom1Number;
	}

	public void setAtom1Number(int atom1Number) {
		this.atom1Number = atom1Number;
	}

	public int getAtom2Number() {
		return atom2Number;
	}

	public void setAtom2Number(int atom2Number) {
		this.atom2Number = atom2Number;
	}	
	
	public MolBond getMolBond() {
		return molBond;
	}

	public void setMolBond(MolBond molBond) {
		this.molBond = molBond;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public double getThicknuess() {
		return thicknuess;
	}

	public void setThicknuess(double thicknuess) {
		this.thicknuess = thicknuess;
	}

	
	public boolean isBondCrossed() {
		return bondCrossed;
	}

	public void setBondCrossed(boolean bondCrossed) {
		this.bondCrossed = bondCrossed;
	}

	public MolBond getMolBondInMolecule() {
		return molBondInMolecule;
	}

 
	/**
	 * Returns the cached bond if there is one. Otherwise, when both indexed atoms are non-null, it
	 * either builds a new bond with a fixed type value (no type set, stereo type 1 and the bold
	 * flag on) or writes the flags and type into the wrapped bond and clones it onto the atoms. If
	 * either atom is null, nothing is cached and null is returned, so a later call tries again.
	 */
	public MolBond getMolBondByMolAtoms(List<MolAtom> objectList ){
		if(null == this.molBondInMolecule){
			MolAtom atom1 = objectList.get(this.atom1Number);
			MolAtom atom2 = objectList.get(this.atom2Number);
			if(atom1!= null && atom2!=null){
				boolean createNewAtomFlag = (this.type== Integer.MAX_VALUE && this.stereoType ==1 && this.stereoBoldBondFlag )? true : false;
				
				if(createNewAtomFlag){
					this.molBondInMolecule = new MolBond( atom1, atom2, 1073741825 );
				}else {
					applyFlagsAndType(this.molBond);
					this.molBondInMolecule = this.molBond.cloneBond(atom1, atom2);
				}
				
			}
			
		}
		return this.molBondInMolecule;
	}
	
	/**
	 * Mutates the passed bond in place. With stereo care the flags are replaced by 512 outright,
	 * dropping any existing bits; otherwise the codes are ORed into the existing flags.
	 */
	private void applyFlagsAndType(MolBond molBond2) {
		if(this.stereoCare){
			molBond2.setFlags(512);
		} else {
			molBond2.setFlags(computeFlags(molBond2.getFlags()));
		}
		if( this.type != Integer.MAX_VALUE ){
			molBond2.setType( (this.type == ORDER_8) ? 0 : this.type );
		}
	}

	/**
	 * ORs one bit pattern per recognised code into the given flags; unrecognised codes add
	 * nothing. Example: stereoType 6 and qtopo 1 with flags 0 give 0x20 | 0x400 = 0x420.
	 */
	private int computeFlags(int flags){
		int flagsResult = flags;
		int stereoType = this.stereoType;
		int qtopo = this.qtopo;
		int rxnCenter = this.rxnCenter;
		
		// molbond stereo flags
        if (stereoType == SINGLE_UP) {
            flagsResult |= 0x10;
        }
        if (stereoType == SINGLE_DOWN ) {
            flagsResult |= 0x20;
        }
        if (stereoType == DOUBLE_CIS_OR_TRANS) {
            flagsResult |= 0xc0;
        }
        
        if (stereoType == SINGLE_UP_OR_DOWN ) {
            flagsResult |= 0x20 | 0x10;
        }

        // molbond qtopology/rtopology flags
        if (qtopo == TOPOLOGY_RING) {
            flagsResult |= 0x400;
        }
        if (qtopo == TOPOLOGY_CHAIN) {
            flagsResult |= 0x800;
        }

        // molbond reaction flags
        if (rxnCenter == REACTION_CENTER) {
            flagsResult |= 0x1000;
        }
        if (rxnCenter == REACTION_CHANGE) {
            flagsResult |= 0x3000;
        }
        if (rxnCenter == REACTION_MAKE_AND_CHANGE)
        	flagsResult |= 0x4000;

        if (rxnCenter == REACTION_MAKE_OR_BREAK) {
            flagsResult |= 0x2000;
        }
       
        if (rxnCenter == REACTION_NOT_CENTER) {
            flagsResult |= 0x5000;
        }
	    if(flags == ORDER_8){
	        flagsResult = 0;
	    }
		return flagsResult;
	}
	
    /**
     * Builds an instance around a bond between two fresh atoms at the origin; this is the only way
     * to get one, since the constructor is private.
     */
    public static final MolBondInfo createMolBond() {
    	MolAtom beginAtom = new MolAtom(0.0, 0.0);
    	MolAtom endAtom = new MolAtom(0.0, 0.0);
		MolBond molBond = new MolBond(beginAtom, endAtom);
		return new MolBondInfo(molBond);
    }
    
    
    /**
     * Rounds by formatting with at most places fraction digits in US notation and parsing the text
     * back, e.g. round(1.23456, 2) gives 1.23.
     */
    public static double round(double value, int places) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMaximumFractionDigits(places);
        return Double.valueOf(format.format(value));
    }
    
    /**
     * Maps order 8 to type 0 and returns any other value unchanged; getBondOrder is the reverse
     * mapping.
     */
    public static int getMolBondType(int type) {
    	int result = type;
        if (type == ORDER_8) {
        	result = 0;
        }
        return result;
    }
    
    /**
     * Masks the stereo nibble and returns the matching code: 0x10 gives 1, 0x20 gives 6, 0x30
     * gives 4, 0xC0 gives 3, anything else 0. E.g. flags 0x1031 mask to 0x30, so 4.
     */
    public static int getBondStereo(int molbondFlags) {
        int returnvalue = 0;
        int stereo=molbondFlags & 0x00F0;
        
        if (stereo==0x30) {
        	returnvalue = 4;
        }
        
        if (stereo==0x10) {
        	returnvalue = 1;
        }
        if(stereo==0x20){
        	returnvalue=6;
        }

        if (stereo==DOUBLE_CIS_OR_TRANS_MASK) {
        	returnvalue =3;
        }
        return returnvalue;
    }
    
    public static int getBondOrder(int bondType) {
    	int result = bondType;
        if ( bondType == 0) {
            result =  8;
        }
        return result;
    }
    
    
    /**
     * If both the 0x400 and 0x800 bits are set, the later check wins and 2 is returned.
     */
    public static int getTopology(int molbondFlags) {
        int returnValue = 0;
        if (0x400 == (molbondFlags & 0x400)) {
            returnValue = 1;
        }
        if (0x800 == (molbondFlags & 0x800)) {
            returnValue = 2;
        }
        return returnValue;
    }
    
    /**
     * Compares the whole top nibble, so only exact patterns map: 0x3000 gives 8, 0x4000 gives 12,
     * 0x2000 gives 4, 0x5000 gives -1, 0x1000 gives 1, and any other value such as 0x6000 gives 0.
     */
    public static int getSkcBondReactionStatus(int molbondFlags) {
        int status = 0;
        int reactionFlags=molbondFlags & 0xF000;
        
        if (reactionFlags==0x3000) {
        	status = 8;
        }
        if (reactionFlags==0x4000) {
            status = 12;
        }
        if (reactionFlags==0x2000) {
            status = 4;
        }
        if (reactionFlags==0x5000) {
             status = -1;
        }
        if (reactionFlags==0x1000) {
            status = 1;
        }
        return status;
    }
	
    }
