package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.valencecheck.ValenceCheckIFace;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValenceCheck implements ValenceCheckIFace
{
    //~ Enums ------------------------------------------------------------------------------------------------------
	
    enum HybridisationState {
    	NONE,		// no standard hybridisation state
    	SP,			// one triple or two double bonds
    	SP2, 		// one double bond, or aromatic bonds
    	SP3, 		// single bonds only
    	SP3D, 		// bond orders add up to five
    	SP3D2,		// bond orders add up to six
    	/**
    	 * Produced only by getBoronFamilyHybridisationState, for bond layouts none of its rules
    	 * match; checkBoronFamily sends it to its default branch, which raises the error flag.
    	 */
    	INVALID
    }
	
    //~ Static fields/initializers ---------------------------------------------------------------------------------

    private static final ValenceCheckOptions GLOBAL_AROMATIC = new ValenceCheckOptions(false, true);
    /**
     * check(MolAtom, boolean) maps true to this set (the library DEFAULT options) and false to
     * GLOBAL_AROMATIC, and the one-argument check passes false. The options only reach
     * checkNitrogenFamily; the other families ignore them.
     */
    private static final ValenceCheckOptions LOCAL_AROMATIC  = ValenceCheckOptions.DEFAULT;


    //~ Inner classes ----------------------------------------------------------------------------------------------

    private static class AtomClass {
        /**
         * Atom being checked. A new AtomClass is built for each check() call, so results never
         * carry over between atoms or calls.
         */
        protected MolAtom ma;
        /**
         * Results of the family routine, copied to the atom at the end of check(). Both start at
         * 0, so a routine that returns without assigning them makes check() write 0 implicit H
         * and, when the charge is unset, charge 0.
         */
        protected int calculatedImplicitHCount = 0;
        protected int calculatedCharge = 0;

        /**
         * Set by check(): true when flag bit 16 is clear. Routines treat it as permission to
         * choose a charge themselves; for example, boron with 8 bonding electrons is turned into
         * an anion, and a nitrogen with four single bonds into a cation.
         */
        protected final boolean chargeNotSet; 

        public AtomClass(MolAtom ma, boolean chargeNotSet) {
            this.ma = ma;
            this.chargeNotSet = chargeNotSet;
        }

    }

    //~ Methods ------------------------------------------------------------------------------------------------

	public static void check(MolAtom ma) {
		check(ma, false);
	}
	
	/**
	 * Maps the boolean to one of the two static option sets and delegates.
	 */
	public static void check(MolAtom ma, boolean localAromatic) {
		check(ma, (localAromatic ? LOCAL_AROMATIC : GLOBAL_AROMATIC));
	}
	
	/**
	 * Steps run in a fixed order: mark flag bit 14, short-circuit query bonds and query-property
	 * errors, compute results into an AtomClass, then write charge and H count back. The
	 * write-back is reached only after a family branch or the explicit-valence branch has created
	 * ac; every other path returns earlier, so ac is never null there.
	 */
	public static void check(MolAtom ma, ValenceCheckOptions options) {
    	// Sets flag bit 14 when it is clear, so after this point the bit is set whatever branch
    	// follows.
    	if((ma.getFlags() & (1<<14)) == 0)
    	{
    		ma.setFlags(ma.getFlags() | (1<<14));
    	}
		
    	// An atom with query bonds is never flagged and gets 0 implicit H; its charge is left
    	// alone and no further checks run.
    	if (ma.hasQueryBonds())
        {
            ma.setValenceError(false);
            ma.setImplicitHcount(0);
            return;
        }
		
    	// return if the query property check found an error
		if (qpropCheck(ma))
        {
			// The query-property check has already raised the error flag; implicit H and charge
			// are left as they were.
			return;
        }
		
        AtomClass ac=null;
        // Bit 16 clear means the charge may be recalculated. The write-back below leaves the bit
        // clear, so a later call may change the charge again.
        boolean chargeNotSet = (ma.getFlags() & (1<<16)) == 0;
        int atno = ma.getAtno();

        // A negative valence property means no valence was requested, so the element family rules
        // decide; a non-negative value is used directly as the valence.
        if (ma.getValenceProp() < 0)
        { // no explicit valence set
            // Columns 1, 2 and 13 to 18 each get their own routine. Atoms in any other column,
            // such as transition metals, are accepted with 0 implicit H, and their charge is not
            // changed because the method returns before the write-back.
            switch (PeriodicSystem.getColumn(atno))
            {
                case  1: {ac=new AtomClass(ma, chargeNotSet); checkAlkaliMetal(ac);       break;} // 1/a
                case  2: {ac=new AtomClass(ma, chargeNotSet); checkAlkaliEarthMetal(ac); break;} // 2/a
                case 13: {ac=new AtomClass(ma, chargeNotSet); checkBoronFamily(ac);      break;} // 3/a
                case 14: {ac=new AtomClass(ma, chargeNotSet); checkCarbonFamily(ac);     break;} // 4/a
                case 15: {ac=new AtomClass(ma, chargeNotSet); checkNitrogenFamily(ac, options); break;} // 5/a
                case 16: {ac=new AtomClass(ma, chargeNotSet); checkOxigenFamily(ac);     break;} // 6/a
                case 17: {ac=new AtomClass(ma, chargeNotSet); checkHalogen(ac);          break;} // 7/a
                case 18: {ac=new AtomClass(ma, chargeNotSet); checkNobleGas(ac);         break;} // 8/a
                // transition metals and other columns are not checked
                default: {ma.setValenceError(false); ma.setImplicitHcount(0); return;}
            }
        }
        else
        {
            ac=new AtomClass(ma,chargeNotSet);
    		// Implicit H is the requested valence minus the bonding pairs. Example: valence 3 on a
    		// nitrogen with one single and one double bond gives 3 - 6/2 = 0; valence 4 with three
    		// single bonds gives 4 - 3 = 1.
    		int hcount = ma.getValenceProp() - getBondingElectronCount(ma) / 2;
    		if(hcount >= 0){
    			ac.calculatedCharge = ma.getCharge();
    			ac.calculatedImplicitHCount = hcount;
	    		ma.setValenceError(false);
    			
	    		// if charge has not been set and the valence requested is 4 for N or P then charge has to be added
	    		if (ma.getValenceProp() == 4 && (ma.getAtno() == 7 || ma.getAtno() == 15) && chargeNotSet){
	    			// Example: N or P with requested valence 4, three single bonds and an unset
	    			// charge ends with 1 implicit H and charge +1.
	    			ac.calculatedCharge = +1;
	    		}
    		}else{
	    		// Here ac keeps H count 0 and charge 0, so the write-back below sets implicit H to
	    		// 0 and resets an unset charge to 0, while the error flag stays raised.
	    		ma.setValenceError(true);
	    	}
        }


        // Only an unset charge is overwritten, so a charge fixed by the user survives even when
        // the routine computed another value.
        if (chargeNotSet && ac.calculatedCharge!=ma.getCharge())
        {
            ma.setCharge(ac.calculatedCharge);
            // Keeps bit 16 clear, so the charge is still treated as not set and the next check may
            // recompute it.
            ma.setFlags(ma.getFlags() & ~(1<<16));
        }

        // A negative calculated H count flags the atom even when the routine cleared the flag; the
        // atom's previous implicit H count is kept.
        if (ac.calculatedImplicitHCount < 0)
        {
            ma.setValenceError(true);
            return;
        }
        else if (ac.calculatedImplicitHCount != ma.getImplicitHcount())
        {
            ma.setImplicitHcount(ac.calculatedImplicitHCount);
        }
	}
	
	//***********************************************************************************************************************************************	
	
    private static boolean qpropCheck(MolAtom ma) {
        // Delegates to the atom's own query-property check and reports its error flag. A true
        // result stops check() before any valence logic runs.
        ma.qpropCheck();
        return (ma.hasValenceError()) ? true : false;
    }
	
	//***********************************************************************************************************************************************	
	
    private static void checkNobleGas(AtomClass ac) {
        // Never assigns ac, so check() always writes 0 implicit H for noble gases and resets an
        // unset charge to 0.
        MolAtom ma = ac.ma;
        int numberOfBondedElectrons = getBondingElectronCount(ma);
        // Sum of the absolute charge, radicals and bonding electrons. It is 0 only for a bare,
        // neutral, non-radical atom, which is always accepted.
        int validValenceCheck = ma.getCharge() < 0 ? -ma.getCharge() : ma.getCharge();
        validValenceCheck += ma.getRadicalCount();
        validValenceCheck += numberOfBondedElectrons;
        // if all of the above values are 0
        if (validValenceCheck == 0)
        {
            ma.setValenceError(false);
        }
        else if (ma.getRadicalCount() != 0 || ma.getCharge() != 0)
        { // if radical != 0 or charge!=0
            ma.setValenceError(true);
        }
        else if (ma.getAtno() >= 36)
        { // Kr Xe Rn
            // ebe is the number of bonding pairs. Krypton and heavier accept exactly 2 pairs, for
            // example a difluoride. Xenon also accepts 4, 6 or 8 pairs; for instance XeF4, with
            // four single bonds, has 8 electrons and 4 pairs. Odd counts or 10 pairs are flagged.
            // Zero pairs cannot reach this test, since a charge or radical is caught above.
            int ebe = numberOfBondedElectrons / 2;
            if (ebe == 2)
            {
                ma.setValenceError(false);
            }
            else if (ma.getAtno() == 54 && ebe % 2 == 0 && ebe < 9)
            { // Xe ebe==2,4,6,8
                ma.setValenceError(false);
            }
            else
            {
                ma.setValenceError(true);
            }
        }
        else
        { // He, Ne, Ar
            // Helium, neon and argon reach this point only with bonds, which they never accept.
            ma.setValenceError(true);
        }
    }
	
	//***********************************************************************************************************************************************	
	
	 private static void checkHalogen(AtomClass ac)
     {
         MolAtom ma = ac.ma;
         // Starts flagged; only the accepted cases below clear the flag.
         ma.setValenceError(true);
         int numberOfBondedElectrons = getBondingElectronCount(ma);
         int charge = ma.getCharge();
         int radicalCount = ma.getRadicalCount();
 
         // if the atom has no bond, has no charge, and has radicals 
         if (ma.getRealBondCount() == 0 && charge == 0 && radicalCount != 0)
         {
             // An unbonded, neutral halogen radical, such as a chlorine atom with one radical, is
             // accepted with no H and no charge.
             ma.setValenceError(false);
             ac.calculatedImplicitHCount = 0;
             ac.calculatedCharge = 0;
             return;
         }
 
         // if we can add one proton (H) and still have unreacted electrons
         int hcount = +1 + charge - numberOfBondedElectrons / 2 - radicalCount;
         if (hcount >= 0)
         {
             ma.setValenceError(false);
             ac.calculatedImplicitHCount = hcount;
             ac.calculatedCharge = charge;
         }
 
         // Check for valence state != 1:
         // valence 3, 5 or 7 is accepted for Cl, Br and I (7 not for Br)
         int valence = numberOfBondedElectrons / 2 - charge + radicalCount;
         int atno = ma.getAtno();
         // Hypervalent states, where valence is bonding pairs minus charge plus radicals. Fluorine
         // never qualifies and bromine may not reach 7. Example: neutral Cl with three Cl=O and
         // one Cl-O bond has 7 pairs. A match replaces the H count and charge found above with 0.
         if (atno > 9 && (valence == 3 || valence == 5 || (valence == 7 && atno != 35)))
         {
             // counter scores bonds that do not fit a hypervalent halogen: 1 for each single bond
             // to an element other than F, Cl or O, 20 for a double bond to anything but O, and 20
             // for any bond of type above 2. Neighbours above atomic number 109 are not scored for
             // single or double bonds. More than 1 point fails, so ClF3 scores 0, CH3-ClO2 scores
             // 1 and passes, and a Cl=N bond scores 20 and fails.
             int counter = 0;
 
             for (int i = 0; i < ma.getBondCount(); i++)
             {
                 MolBond nb = ma.getBond(i);
 
                 if (nb == null)
                 {
                     continue;
                 }
 
                 int bondType = nb.getType();
 
                 if (bondType == 1)
                 {
                     // atno now holds the neighbour's element; the halogen's own atomic number is
                     // not read again after the test above.
                     atno = nb.getOtherAtom(ma).getAtno();
 
                     if (atno != 9 && atno != 17 && atno != 8 && atno <=109)
                     {
                         counter += 1;
                     }
                 }
                 else if (bondType == 2)
                 {
                     atno = nb.getOtherAtom(ma).getAtno();
 
                     if (atno != 8 && atno <= 109)
                     {
                         counter += 20;
                     }
                 }
                 else if (bondType > 2)
                 {
                     counter += 20;
                 }
             }
             // Both outcomes set H count and charge to 0; only the flag differs.
             if (counter > 1)
             {
                 ma.setValenceError(true);
                 ac.calculatedImplicitHCount = 0;
                 ac.calculatedCharge = 0;
             }
             else
             {
                 ma.setValenceError(false);
                 ac.calculatedImplicitHCount = 0;
                 ac.calculatedCharge = 0;
             }
         }
     }
	
	//***********************************************************************************************************************************************	
	
    private static void checkOxigenFamily(AtomClass ac) {
        MolAtom ma = ac.ma;
        
        // various necessary variables 
        int charge = ma.getCharge();
        int validValenceCheck=0;
        int numberOfBondedElecs = getBondingElectronCount(ma);
        int radicalCount = ma.getRadicalCount();
        int[] bondTypes=getBonds(ma);
        // bondTypes is the per-type bond histogram from getBonds; the state comes from the carbon
        // rules, refined for sulphur and heavier chalcogens.
        HybridisationState hs=getOxigenFamilyHybridisationState(ma,numberOfBondedElecs,bondTypes);
        int realBondCount = ma.getRealBondCount();
        int implicitHcount = ma.getImplicitHcount();

        // A charge above +1 raises the flag first. Branches that set the flag later replace it,
        // while the SP, SP3, SP3D and SP3D2 paths only compute an H count and leave it raised.
        if (charge > 1)
        {
            ma.setValenceError(true);
        }
        switch (hs)
        {
            case SP:    { validValenceCheck = 2; break;}
            case SP2:   { 
                // one double bond
                if(bondTypes[2]==1 ) {
                    // With exactly one double bond the valence is 2, so a carbonyl oxygen gets 2 -
                    // 2 = 0 H below. A sulphur that also has two aromatic bonds gets valence 4.
                    validValenceCheck = 2;
                    // sulphur with two aromatic bonds
                    if(ma.getAtno()==16 && bondTypes[4]==2) {validValenceCheck+=2;} 
                } 
                // two real bonds
                else if(realBondCount==2) {
                    // neutral with two bonds
                    if(numberOfBondedElecs==4) {
                        // Two real bonds carrying 4 bonding electrons are accepted only for a
                        // neutral, non-radical atom, with no H.
                        if(charge==0 && radicalCount==0) 
                        {
                            ac.calculatedImplicitHCount=0;
                            ac.calculatedCharge=0;
                            ma.setValenceError(false);
                        }
                        else
                        {
                            ma.setValenceError(true);
                        }
                        return;
                    }else if(numberOfBondedElecs==6) { // 6 bonding electrons need a single positive charge
                        // Two real bonds carrying 6 bonding electrons form three bonding pairs,
                        // which are accepted only with a charge of exactly +1 and no radical.
                        if(radicalCount==0 && charge==1) 
                        {
                            ac.calculatedImplicitHCount=0;
                            ac.calculatedCharge=charge;
                            ma.setValenceError(false);
                        }
                        else
                        {
                            ma.setValenceError(true);
                        }
                        return;
                    }
                }
                // Any other SP2 layout, for example an aromatic atom with a number of real bonds
                // other than two, is an error for this family.
                ma.setValenceError(true);
                return;
            }
            case SP3:  { validValenceCheck = 2; break;}
            case SP3D: { validValenceCheck = 4; break;}
            case SP3D2:{ validValenceCheck = 6; break;}
            // No standard state: the H count is left alone, and the oxidation-state table decides
            // the flag.
            case NONE: { ma.setValenceError(checkOxStates(ac,ma,charge, radicalCount)); return;}
            default:
        }
        // hcount calculation 
        int hcount = validValenceCheck-numberOfBondedElecs/2;
        // tellurium
        if(ma.getAtno()==52 && hcount==2) {hcount+=2;}
        // H count is the state's valence minus bonding pairs, plus charge, minus radicals.
        // Examples: unbonded oxygen gives 2 (water), charge -1 gives 1 (hydroxide), and charge +1
        // gives 3. Sulphur with two double bonds is SP3D, so 4 - 4 = 0. Unbonded neutral tellurium
        // reaches 2 and is raised to 4 above.
        hcount+=charge-radicalCount;

        // Sulphur corrections: -2 with one more radical than charge becomes 0; -1 with one radical
        // and at least four bonding pairs becomes 1; any other negative count falls back to the
        // atom's existing implicit H when that is positive.
        if (ma.getAtno() == 16)
        {
            // sulphur
            if (hcount == -2 && radicalCount - charge == 1)
            {
                hcount = 0;
            }
            if (hcount == -1 && radicalCount == 1 && numberOfBondedElecs >= 8)
            {
                hcount = 1;
            }
            if (hcount < 0 && implicitHcount > 0)
            {
                hcount = implicitHcount;
            }
        }
        // The charge passes through unchanged for these states.
        ac.calculatedImplicitHCount = hcount;
        ac.calculatedCharge = charge;
    }
	
	//***********************************************************************************************************************************************	
	
    private static HybridisationState getOxigenFamilyHybridisationState(MolAtom ma, int numberOfBondedElecs, int[] bondTypes) {
    	// Starts from the carbon-family state; only elements from sulphur on are refined.
    	HybridisationState hs=getCarbonFamilyHybridisationState(ma,numberOfBondedElecs,bondTypes);
        int atno=ma.getAtno();
        // if row>2
        if(atno>=16) {
            // Unless the atom has exactly two aromatic bonds, 4 bonding pairs mean SP3D and more
            // mean SP3D2, whatever the carbon rules said. Example: a sulfone sulphur with two
            // double and two single bonds has 12 bonding electrons and becomes SP3D2.
            if(bondTypes[4]!=2) // not in an aromatic ring
            {
                if(numberOfBondedElecs==8)
                {
                    hs=HybridisationState.SP3D;
                }
                else if(numberOfBondedElecs>8)
                {
                    hs=HybridisationState.SP3D2;
                }
            }
            // The carbon rules give NONE for unbonded atoms from tin on. Tellurium and polonium
            // are moved back to SP3 so they get an H count instead of the oxidation-state lookup.
            if(hs==HybridisationState.NONE && (atno==52 || atno==84)) // tellurium and polonium
            {
                hs=HybridisationState.SP3;
            }
        }
        return hs;
    }
	
	//***********************************************************************************************************************************************	
	
    private static void checkNitrogenFamily(AtomClass ac, ValenceCheckOptions options) {
    	MolAtom ma = ac.ma;
        // various necessary variables 
        int charge = ma.getCharge();
        int hcount;
        int numberOfBondedElecs = getBondingElectronCount(ma);
        int radicalCount = ma.getRadicalCount();
        int[] bt=getBonds(ma);
        // The state comes from the carbon rules, corrected for N=O nitrogens and heavier
        // pentavalent elements. Cases below return as soon as they decide; anything that breaks
        // out of the switch ends flagged.
        HybridisationState hs=getNitrogenFamilyHybridisationState(ma,numberOfBondedElecs,bt);
        int realBondCount = ma.getRealBondCount();
		
        int implicitHcount = ma.getImplicitHcount();
        MoleculeGraph mg=null;
        
        switch (hs)
        {
            case SP:    // triple bond
                        // One triple bond: the H count is charge minus radicals minus the bonding
                        // pairs beyond three. The nitrile nitrogen of HCN has 3 pairs and gets 0;
                        // a triple bond plus a single bond with charge +1 also gets 0. This branch
                        // never flags.
                        if (bt[3] == 1) {
                            // H count calculation
                            hcount = charge - radicalCount - (numberOfBondedElecs / 2 - 3);
                            // keep the existing implicit H count if the calculated one is negative
                            if (hcount < 0 && implicitHcount > 0)
                            {
                                hcount = implicitHcount;
                            }
                            ac.calculatedCharge = charge;
                            ac.calculatedImplicitHCount = hcount;
                            ma.setValenceError(false);
                            return;
                        }
                        // two double bonds
                        else if (bt[2] == 2) {
                            // Two double bonds: the H count starts at minus the charge minus
                            // radicals, which is 0 for a neutral atom.
                            hcount = -charge-radicalCount;
                            // neutral exception with one single bond
                            if(bt[1] == 1 && charge==0 && radicalCount==0 && numberOfBondedElecs==10) {
                                // A neutral, non-radical atom with two double bonds and one single
                                // bond, 10 bonding electrons in all, is accepted with no H.
                                ma.setValenceError(false);
                                ac.calculatedCharge = 0;
                                ac.calculatedImplicitHCount = 0;
                                return;
                            } else {
                                // lacks electron 
                                ac.calculatedCharge = 1;
                                // charge may be set to +1
                                if (ac.chargeNotSet || charge == 1) 
                                {
                                    // With an unset charge or a charge of +1, a two-bonded atom is
                                    // accepted as a cation with no H; with more real bonds it ends
                                    // flagged. ac.calculatedCharge is already 1 on that flagged
                                    // path, so check() still writes +1 to an unset charge.
                                    if (realBondCount == 2) // nitrilium nitrogen
                                    {
                                        ma.setValenceError(false);
                                        ac.calculatedCharge = 1;
                                        ac.calculatedImplicitHCount = 0;
                                        return;
                                    }
                                }
                                // two oxygen neighbours
                                else if (realBondCount == 2 && ma.getLigand(0).getAtno()==8 && ma.getLigand(1).getAtno()==8
                                         && radicalCount == 0 && charge == 0)
                                {
                                    // Reached only when the charge was set to a value other than
                                    // +1: an atom whose first two ligands are oxygen is accepted
                                    // when neutral and non-radical, with 0 H.
                                    ma.setValenceError(false);
                                    ac.calculatedCharge = 0;
                                    ac.calculatedImplicitHCount = hcount;
                                    return;
                                }
                            }
                        }
                        ma.setValenceError(true);
                        return;
                    
            case SP2:   {
            			// Aromatic nitrogen: a parent Molecule whose "ValenceCheck" property
            			// equals "N" selects the rules below. Otherwise the options choose between
            			// keeping the current values and the ring-based count.
            			if (bt[4] > 0) {
                            mg = ma.getParent();
                            // the molecule asks for the "N" valence check mode
                            if (mg != null && mg instanceof Molecule && "N".equals(((Molecule)mg).getPropertyObject("ValenceCheck"))) {
                                // Fewer than 7 bonding electrons: the charge is kept and the
                                // existing implicit H is capped to 0 or 1, with any count above 1
                                // replaced by 0.
                                if (numberOfBondedElecs < 7) {  // charge same as before, and hcount
                                    ac.calculatedCharge = charge;
                                    hcount = implicitHcount > 1 ? 0 : implicitHcount;
                                    ac.calculatedImplicitHCount = hcount;
                                    ma.setValenceError(false);
                                }
                                // 7 or more bonding electrons
                                else {
                                    // classical nitrogen
                                    if (bt[4] == 2 && bt[2] == 1) {
                                        ac.calculatedCharge = 0;
                                        ac.calculatedImplicitHCount = 0;
                                        // Two aromatic bonds plus a double bond are accepted only
                                        // when the atom is neutral, has no radical and
                                        // isTraditionalNitrogensAllowed() is true. In both
                                        // outcomes H count and charge become 0.
                                        if (!(charge == 0 && radicalCount == 0 && options.isTraditionalNitrogensAllowed())) {
                                            ma.setValenceError(true);
                                            return;
                                        }
                                        ma.setValenceError(false);
                                    }
                                    // two aromatic bonds and one single bond
                                    else if (bt[4] == 2 && bt[1] == 1) {
                                        ac.calculatedCharge = charge;
                                        // Two aromatic bonds plus a single bond keep the charge
                                        // and the capped H count, as in the branch above.
                                        hcount = implicitHcount > 1 ? 0 : implicitHcount;
                                        ac.calculatedImplicitHCount = hcount;

                                        ma.setValenceError(false);
                                    } else {
                                        ma.setValenceError(true);
                                    }
                                }
                            }
                            else {
                                // local aromaticity keeps the current values
                                if (options.isLocalAromatic()) {
                                    // The current H count and charge are copied, so the write-back
                                    // changes nothing; the error flag is not touched on this path.
                                    ac.calculatedImplicitHCount = ma.getImplicitHcount();
                                    ac.calculatedCharge = ma.getCharge();
                                }
                                else {
                                    // Fills ac and sets the flag from the smallest aromatic ring
                                    // through this atom.
                                    checkAromaticNitrogen(ac, bt, numberOfBondedElecs, options);
                                }
                            }
            				return;
                        }
                        // end if aromatic)
                        hcount = 3 + charge - radicalCount - numberOfBondedElecs / 2;
                        // nitro group
                        if (hcount == -2 && charge == 0 && radicalCount == 0 && hasDoubleBondedOxigen(ma)) {
                            // Non-aromatic SP2: three slots plus charge, minus radicals and
                            // bonding pairs, so an imine N with one double bond gets 1 H. A
                            // neutral nitrogen drawn with two N=O bonds and one single bond has 5
                            // pairs and gives -2. That result is accepted as 0 because a double
                            // bond to O or S is present.
                            hcount=0;
                        }
                        // The flag is not set here; a negative count is flagged by check().
                        ac.calculatedImplicitHCount = hcount;
                        ac.calculatedCharge = charge;
                        return;
            }

            case SP3: {
                // Saturated nitrogen-family atom: 3 plus charge, minus radicals and bonding pairs.
                // Unbonded N gives 3 (ammonia), and a tertiary amine N with three single bonds
                // gives 0.
                hcount = 3 + charge - radicalCount - numberOfBondedElecs / 2;
    			// A count of 1 that comes only from a +1 charge the user did not set is resolved
    			// by making the atom neutral with no H; for example, three single bonds with such
    			// a +1.
    			if(hcount==1 && ac.chargeNotSet && charge==1) {
                    // quaternary NH = N+
                    ac.calculatedImplicitHCount = 0;
                    ac.calculatedCharge = 0;
                    ma.setValenceError(false);
                    return;
                }
                if (hcount < 0) {
                    // forced change
                    if (ac.chargeNotSet && hcount == -1) {
                        // charge goes +
                        ac.calculatedImplicitHCount = 0;
                        // Four single bonds with an unset charge give -1, which is resolved by
                        // making the atom a cation with no H, as in quaternary ammonium.
                        ac.calculatedCharge = 1;
                        ma.setValenceError(false);
                        return;
                    }
                    // Otherwise a positive existing implicit H count is kept. Only a negative
                    // count with neither fallback is flagged, and the following break also reaches
                    // the final error.
                    if (implicitHcount > 0) {
                        ac.calculatedImplicitHCount = implicitHcount;
                        ac.calculatedCharge = charge;
                        ma.setValenceError(false);
                        return;
                    }

                    // too many bonds: hcount becomes negative 
                    ma.setValenceError(true);
                }
                else {
                    ma.setValenceError(false);
                    ac.calculatedImplicitHCount = hcount;
                    ac.calculatedCharge = charge;
                    return;
                }
                // end if()
                break;
            }
            // end case hmSP3
                
            case SP3D:  // nitrogen cannot be SP3D
                        // Nitrogen is never accepted in SP3D or SP3D2.
                        if (ma.getAtno() == 7) {
                            ma.setValenceError(true);
                            return;
                        }
                        if (numberOfBondedElecs <= 10) {
                            // Five slots, minus bonding pairs and radicals, plus charge. PCl5 has
                            // ten bonding electrons and gets 0 H, and P=O with three single bonds
                            // gets 0 as well. Counts outside 0 to 5 are flagged; more than 10
                            // bonding electrons break out to the final error.
                            hcount = 5 - numberOfBondedElecs / 2 - radicalCount + charge;
                            if (hcount < 0 && implicitHcount > 0) {
                                hcount = implicitHcount;
                            }
                            if (hcount < 0 || hcount >= 6) {
                                ma.setValenceError(true);
                            }
                            else {
                                ac.calculatedCharge = charge;
                                ac.calculatedImplicitHCount = hcount;
                                ma.setValenceError(false);
                            }
                            return;
                        }
                        break;

            case SP3D2:
                if (ma.getAtno() == 7) {
                    ma.setValenceError(true);
                    return;
                }
                // Seven bonding pairs on a neutral, non-radical atom are accepted. ac is not
                // filled, so check() writes 0 H.
                if (numberOfBondedElecs == 14 && radicalCount == 0 && charge == 0) {
                    ma.setValenceError(false);
                    return;
                }
                break;
            case NONE:  // hypervalent elements
                        // No standard state: the oxidation-state table decides, using the existing
                        // H count.
                        ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
                        return;
        }
        // Reached by the SP3 error case, by SP3D and SP3D2 cases that break, and by a state
        // without a case, such as INVALID.
        ma.setValenceError(true);
        return;
    }

	
	//***********************************************************************************************************************************************	
	
    private static boolean hasDoubleBondedOxigen(MolAtom ma) {
        // Returns true on the first double bond to oxygen (8) or sulphur (16); null bond slots are
        // skipped. Used to accept nitro-like nitrogens and in the delocalised electron count.
        for (int i = 0; i < ma.getBondCount(); i++) {
            MolBond nb=ma.getBond(i);
            if(nb==null) {continue;} 
        	if (nb.getType()==2) {
        		int atno=nb.getOtherAtom(ma).getAtno();
        		if (atno==8 || atno==16) {return true;}
        	}
        }
        return false;
    }
	
	//***********************************************************************************************************************************************	
	
    private static void checkAromaticNitrogen(AtomClass ac, int[] bt, int numberOfBondedElecs, ValenceCheckOptions options) {
    	MolAtom ma = ac.ma;
        // various necessary variables
    	List<MolAtom> aromRing = getSmallestAromaticRing(ma);
        int hcount = 0;
        int charge = ma.getCharge();
        
    	// no aromatic ring found, or the ring has outgoing aromatic bonds: keep the original values
    	if (aromRing == null || (leaveOriginalHCount(aromRing) && ma.getImplicitHcount() < 2)) {
            // When there is no ring, or when a ring atom has more than two aromatic bonds and this
            // atom has fewer than 2 implicit H, the current H count and charge are kept and the
            // atom is accepted.
            ac.calculatedImplicitHCount = ma.getImplicitHcount();
            ac.calculatedCharge = charge;
            ma.setValenceError(false);
            return;
    	}
        
        // get the needed electron numbers for aromaticity for this aromatic ring
        int delocalizedElectrons = getDelocalizedElectronCount(aromRing);
        // Turns the ring's electron sum into the number still missing for the nearest count 4i+2
        // (2, 6, 10 or 14). Pyridine's five carbons give 5, so 6 - 5 = 1 is missing; pyrrole's
        // four carbons give 4, so 2 are missing. A sum of exactly 6 skips to 10 and leaves 4, and
        // a sum of 14 or more is left as it is.
        for (int i = 0; i < 4; i++) {
            if (4 * i + 2 - delocalizedElectrons > 0) {
                delocalizedElectrons = 4 * i + 2 - delocalizedElectrons;
                break;
            }
        }
        // calculate H count for the aromatic nitrogen
        // neutral pyrrole
        if (delocalizedElectrons == 1) {
        	// One electron missing: the atom supplies it from a bond, so it starts with no H. The
        	// exception is an atom with 10 bonding electrons and a double bond, which starts at 2
        	// minus the charge and must pass the option and charge checks below.
        	hcount = 0;
        	if (numberOfBondedElecs == 10 && bt[2] != 0) {
				hcount = 2 - charge;
				// SP2 hybridisation is not enabled for current nitrogen
        		if( ! options.isTraditionalNitrogensAllowed()) {
					ac.calculatedImplicitHCount = 0;
					ac.calculatedCharge = charge;
					ma.setValenceError(true);
					return;
				}
				// charge has to be neutral or 1, radical has to be 0 in this case
				else if(!((charge==0||charge==1) && ma.getRadicalCount()==0)) {
                    ac.calculatedImplicitHCount = 0;
                    ac.calculatedCharge = charge;
                    ma.setValenceError(true);
                    return;
				}
        	}
        } 
        // aromatic nitrogen which has one lone electron pair
        else if (delocalizedElectrons == 2) {
        	// Two electrons missing: the atom supplies its lone pair and carries one H, as in
        	// pyrrole.
        	hcount = 1;
        } 
        // aromatic nitrogen pyridine like two electrons belong to sigma bonds
        else {
        	// Any other shortfall, or none found, starts from 0 H.
        	hcount = 0;
        }

		
		//number maximum of valence
		int maxElecNum=6;
		// maxElecNum is the bonding electron count the atom may have before hydrogens are taken
		// away. It is 6 by default and 4 when implicit H plus single bonds minus charge equals 1.
		// With three aromatic bonds it is 5 for charge +1 and 3 otherwise.
		if(ma.getImplicitHcount()+bt[1]-charge==1) {
			maxElecNum=6-2;
		// three aromatic bonds
		} else if(bt[4]==3) {	
			if(charge==1) {
				maxElecNum=6-1;	
		    } else {
				maxElecNum=6-3;
			}
		}
		
		// get the hcount that has to be added. (given hcount)-(valency that has to be taken out to get number of H from)+charge
    	hcount+=-(numberOfBondedElecs-maxElecNum)/2+charge-ma.getRadicalCount();
    	
        // Each two bonding electrons above maxElecNum remove one H, the charge adds to the count
        // and each radical removes one. Integer division truncates, so a surplus of one electron
        // changes nothing. Example: pyrrole's starting 1, with bonding electrons equal to
        // maxElecNum, no charge and no radical, stays 1.
        ac.calculatedCharge = ma.getCharge();
        ac.calculatedImplicitHCount = hcount;

    	// hcount more than 2 should not be possible to get
        if(hcount>2){
			// More than 2 H on an aromatic nitrogen is flagged; a negative result is flagged later
			// by check().
			ma.setValenceError(true);
		}
		else {
    		ma.setValenceError(false);
		}
    }
	
	//***********************************************************************************************************************************************	
	
    private static int getNumberOfNeighbourNitrogens(MolAtom ma, List<MolAtom> ring) {
        int count = 0;
        for (MolAtom neighbour : ma.getLigands()) 
        {
            if (neighbour != null && (neighbour.getAtno() == 7 || neighbour.getAtno() == 15) && ring.contains(neighbour)) {
                count++;
            }                
        }
        return count;
    }
	
    //***********************************************************************************************************************************************	

    private static int getDelocalizedElectronCount(List<MolAtom> ring) {
        int count = 0;
        // Starts at index 1, so the first ring atom, where the ring search began, is not counted;
        // the caller compares the sum of the others against the 4i+2 counts.
        for(int i=1; i< ring.size(); i++)
        {
            count += getDelocElectronCount(ring.get(i), ring);
        }
        return count;
    }

    //***********************************************************************************************************************************************	

    /*
     * Number of electrons the atom contributes to the delocalized system of the given ring.
     */
    private static int getDelocElectronCount(MolAtom ma, List<MolAtom> aromRing) {
        int charge = ma.getCharge();
        
        MolAtom otherAtom;
        
        // Contribution by element: carbon gives 1 or 0 from its bonds and charge, nitrogen and
        // phosphorus give 1 or 2, the chalcogens usually 2, and anything else 1.
        switch (ma.getAtno()) {
            // carbon...
            case 6: 
                MolBond nb;
                for (int i = 0; i < ma.getBondCount(); i++) {
                    nb = ma.getBond(i);
                    if (nb==null) {continue;} 
                    // The first double bond with a partner decides for carbon. C=C gives 1. A
                    // double bond to N, S or P gives 1 only if that partner lies on a ring of bond
                    // types matched by mask 7 within seven atoms, else 0. A double bond to any
                    // other element, such as an exocyclic C=O, gives 0.
                    if (nb.getType() == 2) {
                    	otherAtom = nb.getOtherAtom(ma);
                    	if (otherAtom != null) {
                            // C=C double bond
		        			if (otherAtom.getAtno() == 6) {
                                return 1;
                            } else if (otherAtom.getAtno() == 7 || otherAtom.getAtno() == 16 ||  otherAtom.getAtno() == 15) {
                            	// look for a small ring through the double bonded neighbour
							    if(getRingWithBondType(otherAtom, 7, 7)==null) {
		    						return 0;
		    					}
		    					// the double bonded neighbour is in a ring: contributes with 1 delocalized electron
		    					else {							
		    						return 1;
		    					}
                            }
		    				// double bond to any other element contributes nothing
		    				else {							
                                return 0;
                            }
		        		}
	        		} else if (nb.getType() == 4) {
	        			// An aromatic bond to an atom outside this ring, as at a fused junction,
	        			// gives 1.
	        			otherAtom=nb.getOtherAtom(ma);
	        			if (otherAtom != null && !aromRing.contains(otherAtom)) {
							return 1;										
	        			}
	        		}
                }
                // if there are no C=* bonds... 
                if (charge == -1) {
                    // No deciding bond: a carbanion is treated like a nitrogen, a carbocation
                    // contributes nothing, and a neutral carbon gives 1.
                    return getNitrogenLikeDelocalizedElectronCount(ma);
                } else if (charge == 1)//CH2+
                {
                    return 0;
                } else {
                    return 1;
                }
            // nitrogen like atoms...
            case 7:
            case 15:
                // An anion gives 2 when it has no implicit H or exactly two real bonds, else 1; a
                // neutral atom uses the nitrogen-like rule; any other charge gives 1.
                if (charge == -1) {
                    if(ma.getImplicitHcount()==0 || ma.getRealBondCount() == 2)
                        return 2;
                    else
                        return 1;
                } else if (charge == 0) {
                    return getNitrogenLikeDelocalizedElectronCount(ma);
                } else
                    return 1;

            case 8:	// oxygen can contribute with minimum and maximum of two electrons because without double bond it can contribute with the two free lone pairs only
            case 16:
            case 34:
            case 52:
            case 84:
                // A cation follows the nitrogen-like rule; otherwise the atom gives a lone pair, 2
                // electrons, as in furan or thiophene.
                if (charge == 1) {
                    return getNitrogenLikeDelocalizedElectronCount(ma);
                } else {
                    return 2;
                }

            default:
                return 1;
        }
    }

	//***********************************************************************************************************************************************	
	
    private static int getNitrogenLikeDelocalizedElectronCount(MolAtom ma) {
		// one electron without radical or single implicit H, with at most two real bonds
		// or a double bonded O/S; otherwise two electrons
		if(ma.getRadicalCount()!=1 && ma.getImplicitHcount()!=1
				&& (ma.getRealBondCount()<=2 || hasDoubleBondedOxigen(ma))){
			// Examples: a pyridine-type N with two real bonds and no H gives 1; a pyrrole-type N-H
			// has one implicit H and gives 2; an N with three real bonds and no double bond to O
			// or S gives 2.
			return 1;
		}
        return 2;
    }

	//***********************************************************************************************************************************************	
	
    private static MolAtom getNeighbourWithDoubleBondedHetero(MolAtom ma) {
        for (MolAtom neighbour : ma.getLigands()) {
        	MolBond nb = neighbour.getBondTo(ma);
            if (nb!=null && nb.getType()==4) {
				// look for a double bond of this neighbour to a non-carbon atom
                for (int i = 0; i < neighbour.getBondCount(); i++) {
                	nb=neighbour.getBond(i);
                	if(nb.getType()==2 && nb.getOtherAtom(neighbour).getAtno()!=6){
                			return neighbour;
                	}
                }
            }
        }
        return null;
    }
    
    //***********************************************************************************************************************************************	
	
    private static boolean leaveOriginalHCount(List<MolAtom> aromRing) {
    	
        // True as soon as any ring atom has more than two aromatic bonds; checkAromaticNitrogen
        // then keeps the nitrogen's own H count.
        for (int i = 0; i < aromRing.size(); i++) {
        	if(hasOutgoingAromaticBond(aromRing.get(i))){
        		return true;
        	}
        }
        return false;
    }

    //***********************************************************************************************************************************************	
	
    private static boolean hasOutgoingAromaticBond(MolAtom ma) {
    	int outgoingAromBonds=0;
    	MolBond nb;
    	
    	// count the aromatic bonds of the atom
    	for (int i = 0; i < ma.getBondCount(); i++) {
    		// get the bond
    		if(ma.getBond(i)==null){continue;}
    		nb = ma.getBond(i);
    		
    		if(nb.getType()==4){
    			outgoingAromBonds++;
    		}
    	}
    	
    	// Three or more aromatic bonds mean the atom is shared with another aromatic ring.
    	if (outgoingAromBonds>2) {
			// has outgoing aromatic bond
    		return true;
    	} else {
			// has no outgoing aromatic bond 
    		return false;
    	}
    }
    
    //***********************************************************************************************************************************************	
	
    private static boolean hasOtherNitrogen3Bonds(MolAtom ma) {
    	// not positively charged
    	if(ma.getCharge()!=1 && (ma.getImplicitHcount()!=0||ma.getRadicalCount()>0||ma.getRealBondCount()>2)){
    		return true;
    	}
    	
    	return false;
    }
	
	//***********************************************************************************************************************************************	
    
    /* indices of the non-carbon atoms in the array, the first element is skipped */ 
    private static int[] getOtherHeteroAtoms(MolAtom[] neighbours) {
    	IntVector v = new IntVector();
    	for (int i =1; i<neighbours.length; i++ ) {
    		if (neighbours[i].getAtno() != 6) {
    			v.add(i);
    		}
    	}
    	return v.toArray();
    }

//***********************************************************************************************************************************************

	private static final int RING_MAX_VIRTUAL_BRANCHES = 9;

	/**
	 * Searches with the aromatic bond mask 4 and a limit of RING_MAX_VIRTUAL_BRANCHES + 1 = 10
	 * path atoms.
	 */
	private static List<MolAtom> getSmallestAromaticRing(MolAtom start) {
		return getRingWithBondType(start, 4, RING_MAX_VIRTUAL_BRANCHES+1);
	}

    /**
     * Breadth-first search over paths that start at start. Every extension adds one atom at the
     * tail, so the queue stays ordered by length and the first path that returns to start gives a
     * smallest ring. Returns the ring atoms with start first and not repeated, or null when the
     * queue runs dry or the shortest open path exceeds maxLength atoms. Bond types are matched as
     * a bit mask.
     */
    private static List<MolAtom> getRingWithBondType(MolAtom start, int bondType, final int maxLength) {

        ArrayList<MolAtom> aromRing = new ArrayList<MolAtom>();

        // paths starting from the start atom, shortest first
        ArrayList<ArrayList<MolAtom>> lists = new ArrayList<ArrayList<MolAtom>>();
        aromRing.add(start);
        // look for branches with the given bond type mask in all directions
        lists.addAll(extendPathsFrom(aromRing,bondType));

        // remove this "branch"
        aromRing = lists.remove(0);
        while(aromRing.get(aromRing.size()-1) != start)
        {
            // Paths are taken shortest first, so once the head exceeds maxLength every remaining
            // path does too.
            if(lists.size() == 0 || aromRing.size() > maxLength)
            {
                return null;
            }
            // extend the current path by every matching bond
            lists.addAll(extendPathsFrom(aromRing,bondType));
            // continue with the next shortest path
            aromRing = lists.remove(0);
        }
        // Drops the repeated start atom. For example, benzene's ring closes as a seven-atom path
        // and six atoms are returned.
        aromRing.remove(aromRing.size()-1);
        return aromRing;
    }

	//***********************************************************************************************************************************************	
	
	private static Collection<ArrayList<MolAtom>> extendPathsFrom(ArrayList<MolAtom> path, int bondType ) {
		ArrayList<ArrayList<MolAtom>> ret = new ArrayList<ArrayList<MolAtom>>();
		MolBond b;
		// Extends one path by one atom in every direction its last atom allows; each result is a
		// new list, and the input path is not modified.
		MolAtom ma = path.get(path.size()-1);
		for (MolAtom ligand : ma.getLigands()) {
			// only the start atom may be visited again, closing a ring of more than two atoms
			if(path.contains(ligand) && (path.size()==2 || ligand!=path.get(0))){
				continue;
			}
			b=ma.getBondTo(ligand);
			if(b==null){continue;}
			// The bond type must share a bit with the mask: mask 4 selects aromatic bonds, and
			// mask 7 any type from 1 to 7.
			if((b.getType()&bondType)!=0){
				ArrayList<MolAtom> p2 = new ArrayList<MolAtom>(path);
				p2.add(ligand);
				ret.add(p2);
			}
		}
		return ret;
	}

	//***********************************************************************************************************************************************	

	private static HybridisationState getNitrogenFamilyHybridisationState(MolAtom ma, int numberOfBondedElecs, int[] bt) {
    	HybridisationState hs = getCarbonFamilyHybridisationState(ma, numberOfBondedElecs, bt);
    	// Nitrogen keeps the carbon-rule state, except that a nitrogen with an N=O bond and 10
    	// bonding electrons is SP2, which covers nitro groups drawn with two double bonds. The
    	// scan pairs bond i with ligand i and stops at the first N=O.
    	if (ma.getAtno()==7)
        {
    		for(int i=0; i<ma.getBondCount(); i++) {
    			if((ma.getBond(i).getType()==2) && ma.getLigand(i).getAtno()==8  ){
        			if(numberOfBondedElecs==10) {
    					hs=HybridisationState.SP2;
    				}
    				break;
    			}
    		}
    		return hs;
        }
        // For heavier members, 8 bonding electrons without a positive charge, or more than 3
        // implicit H, mean SP3D. An atom with 4 implicit H and charge +1 keeps its state.
        if (((numberOfBondedElecs==8 && ma.getCharge() < 1) || ma.getImplicitHcount() > 3)) {
            // four implicit H with positive charge keeps the state
            if (ma.getImplicitHcount() == 4 && ma.getCharge() == 1) {
                return hs;
            }
            hs=HybridisationState.SP3D;
        }
        else if (numberOfBondedElecs == 12 && ma.getCharge() < 1) {
            // 12 bonding electrons without a positive charge mean SP3D2.
            hs=HybridisationState.SP3D2;
        }
        // Unbonded antimony would otherwise be NONE under the tin-onwards rule; it is moved to
        // SP3.
        if (hs == HybridisationState.NONE && ma.getAtno() == 51) { // antimony exception 
        	hs=HybridisationState.SP3;
        }
        return hs;
    }

	//***********************************************************************************************************************************************	
	
    private static void checkCarbonFamily(AtomClass ac) {
        MolAtom ma = ac.ma;
        
        // various necessary variables
        int charge = ma.getCharge();
        int numberOfBondedElecs = getBondingElectronCount(ma);
        int radicalCount = ma.getRadicalCount();
        int bt[] = getBonds(ma);
        HybridisationState hs = getCarbonFamilyHybridisationState(ma, numberOfBondedElecs, bt);
        int realBondCount = ma.getRealBondCount();
        // Generic carbon-family count: four slots minus the absolute charge, radicals and bonding
        // pairs, so carbocations and carbanions both lose one H. An ethane carbon, with one single
        // bond, gives 3, and an unbonded methyl cation gives 3.
        int hcount = 4 - Math.abs(charge) - radicalCount - numberOfBondedElecs / 2;
		
        switch (hs)
        {
            // SP with one real bond must be a triple bond and is accepted for 0 or 1 H; HCN's
            // carbon has 6 bonding electrons and gets 1. Lead also accepts 2, but ac is not filled
            // then, so check() writes 0 H. With two real bonds, only a neutral centre with two
            // double bonds and 8 bonding electrons is accepted.
            case SP:
                        // one real bond
                        if(realBondCount==1) {
                        	// Triple bond
							if (bt[3] == 1) {
            					if(0<=hcount && hcount<=1){
            						ma.setValenceError(false);
            						ac.calculatedImplicitHCount = hcount;
            						ac.calculatedCharge = charge;
            					}else{
            						ma.setValenceError(true);
                					if(hcount==2&&ma.getAtno()==82)  { ma.setValenceError(false);}
            					}
            					return;
            				}else{
            					ma.setValenceError(true);
            					return;
            				}
            			}
            			// two real bonds
            			else if(realBondCount==2) {
                        	// 2 x double bond
            				if(numberOfBondedElecs==8 && radicalCount==0 && charge==0)
            				{
            					ac.calculatedCharge = 0;
            					ac.calculatedImplicitHCount = 0;
            					ma.setValenceError(false);
            					return;
            				}
            			}
                        ma.setValenceError(true);
            			return;

            case SP2:   if (bt[2] == 1) 
                        {
                            // One double bond: the charge result is forced to 0, so an unset
                            // charge is cleared, while the H count still uses the absolute charge.
                            // An ethylene carbon gives 4 - 2 = 2.
                            ac.calculatedCharge = 0;
                            ac.calculatedImplicitHCount = hcount;
                            ma.setValenceError(false);
                            return;
                        }
                        // two real bonds
                        else if (realBondCount == 2) 
                        {
                            ac.calculatedCharge = charge;
                            // Two real bonds: a charged carbon keeps its existing implicit H. A
                            // single-plus-aromatic pair, or the pair indexed by the
                            // BondType.TRIPLE and AROMATIC ordinals, costs one more H. 0 to 2 H
                            // are accepted.
                            if (charge == 1 || charge == -1)
                            {
                                // charged: keep the current implicit H count
                                hcount = ma.getImplicitHcount();
                            }
                            if (bt[1] == 1 && bt[4] == 1)
                            {
                                hcount -= 1;
                            }
                            else if (bt[BondType.TRIPLE.ordinal()] == 1 && bt[BondType.AROMATIC.ordinal()] == 1)
                            {
                                hcount -= 1;
                            }
                            if(hcount<0 || hcount>2) {
                                ma.setValenceError(true);
                                return;
                            }
                            ma.setValenceError(false);
                            ac.calculatedImplicitHCount = hcount;
                            ac.calculatedCharge = charge;
                            return;
                        }
						// three real bonds
            			else if(realBondCount==3)
            			{
            				// Three real bonds with 7 to 10 bonding electrons, or 6 with charge
            				// -1, pass when the charge is at most ±1 and there is no radical. A
            				// neutral carbon then gets 0 H and a charged one the generic count.
            				if((numberOfBondedElecs==6 && charge==-1) || numberOfBondedElecs>=7 && numberOfBondedElecs<=10){
            					if(charge*charge<=1 && radicalCount==0){
            						if(charge!=0){
            							ac.calculatedImplicitHCount = hcount;
            						}else{
            							ac.calculatedImplicitHCount = 0;
            						}
            						ac.calculatedCharge = charge;
            						ma.setValenceError(false);
                            		return;
            					}else{
            						ma.setValenceError(true);
            						return;
            					}
            				}else if(bt[4]==2 && bt[1]==1){
            					// Two aromatic bonds plus a single bond are accepted only for a
            					// cation; otherwise the atom stays flagged.
            					if(charge==1){
            						ac.calculatedCharge = 1;
                					ac.calculatedImplicitHCount = hcount;
            						ma.setValenceError(false);
                            		return;
            					}else{
            						ma.setValenceError(true);
            					}
            				}else if(bt[4]==3 && charge==1){
            						// Three aromatic bonds with charge +1 are accepted without H.
            						ac.calculatedImplicitHCount = 0;
                					ac.calculatedCharge = charge;
            						ma.setValenceError(false);
                    				return;
                    		}else if(bt[9]==1){
            					// A bond of type code 9 among the three real bonds is accepted
            					// with charge 0 and the generic count.
            					ac.calculatedCharge = 0;                            
            					ac.calculatedImplicitHCount = hcount;
            					ma.setValenceError(false);
            					return;
            				}
            			}
            			else if(realBondCount==4)
            			{
            				if(charge==1 && radicalCount==0){
            					ac.calculatedCharge = 1;                            
            					// Four real bonds on a non-radical cation: five slots minus the
            					// bonding pairs.
            					ac.calculatedImplicitHCount = 5-numberOfBondedElecs/2;
            					ma.setValenceError(false);
            					return;
            				}
            			}
            			if(realBondCount==1) {
            				// One real bond that is not the single double bond handled above: 3
            				// plus charge, minus radicals and bonding pairs, accepted without a
            				// range check.
            				hcount = 3 + charge - radicalCount - numberOfBondedElecs / 2;
                            ac.calculatedCharge=charge;
                            ac.calculatedImplicitHCount = hcount;
                            ma.setValenceError(false);
                            return;
            			}
            			ma.setValenceError(true);
                        return;

            case SP3:   // Carbanions or radicals (pi(1.) or pi(-))
                        // Saturated carbon: a methane carbon gives 4, and a carbanion with three
                        // single bonds gives 4 - 1 - 3 = 0.
                        hcount = 4 - Math.abs(charge) - radicalCount - numberOfBondedElecs / 2;

                        if(hcount<0)
                            {
                                ma.setValenceError(true);
                                return;
                            }
                            // lead
                            if(ma.getAtno()==82 && hcount>=2) {hcount-=2;}
                            // Lead with room for at least 2 H gives up two of them, so lead with
                            // two single bonds gets 0 instead of 2.
                            ma.setValenceError(false);
                            ac.calculatedImplicitHCount = hcount;
                            ac.calculatedCharge = charge;
                            return;

            case NONE:
            case SP3D:
            case SP3D2: // hypervalent elements
                        // For an atom with more than 8 bonding electrons, an implicit H count of
                        // exactly 2 is cleared on the atom itself before the oxidation-state
                        // lookup, which reads that count.
                        if(numberOfBondedElecs>8 && ma.getImplicitHcount() == 2){
                            ma.setImplicitHcount(0);
                        }
                        ma.setValenceError(checkOxStates(ac,ma,charge, radicalCount));
                        return;
            default:
        }
        ma.setValenceError(true);
    }
	
	//***********************************************************************************************************************************************	
	
    private static boolean checkOxStates(AtomClass ac, MolAtom ma, int charge, int radicalCount) {
        int atno = ma.getAtno();
        // Uses the atom's current implicit H rather than a recalculated one, and ignores bonds:
        // charge plus implicit H plus radicals must equal one of the element's oxidation states in
        // MolAtom's table. Returns true for an error, and ac is filled only on success. An
        // unbonded atom with 2 implicit H, no charge and no radical passes if 2 is listed for its
        // element.
        int hcount = ma.getImplicitHcount();
        // real valence sum
        int valSum = charge + hcount + radicalCount;
        // if we find it among true valencies --> this oxident will turn up as valid 
        for (int i = 0; i < MolAtom.numoxstatesOf(atno); i++) {
            
            if (valSum == MolAtom.oxstateOf(atno, i)) {
                ac.calculatedCharge = charge;
                ac.calculatedImplicitHCount = hcount;
                return false;
            }
        }
        return true;
    }
	
	//***********************************************************************************************************************************************	
	
    private static HybridisationState getCarbonFamilyHybridisationState(MolAtom ma, int numberOfBondedElecs, int[] bt) {

        HybridisationState hs = HybridisationState.SP3;

        // one double bond without triple bond, or any aromatic bond = SP2
        if ((bt[2] == 1 && bt[3] == 0) || bt[4] > 0) {
            // Any aromatic bond, or one double bond without a triple bond, gives SP2.
            hs = HybridisationState.SP2;
        } // two double bonds  
        else if (bt[2] == 2) {
            // Two double bonds alone give SP, as at the centre of CO2; with an extra single or
            // triple bond there is no standard state.
            if (bt[1] == 0 && bt[3] == 0) { // with a single or triple bond it is not a plain SP state

                hs = HybridisationState.SP;
            }
            else {
                hs = HybridisationState.NONE;
            }
        }// one triple bond 
        else if (bt[3] == 1) {
            // One triple bond gives SP with at most one single bond and no double bond, as in an
            // alkyne carbon; otherwise NONE.
            if (bt[1] >= 2 || bt[2] != 0) {
                hs = HybridisationState.NONE;
            } else {
                hs = HybridisationState.SP;
            }
        }

        // Bond-order sums of 5 or 6, with aromatic bonds not counted, override the state above.
        // PCl5 and P=O with three single bonds sum to 5 (SP3D), and SF6 sums to 6 (SP3D2).
        if ((bt[1]
                + 2 * bt[2]
                + 3 * bt[3])
                == 5) {
            hs = HybridisationState.SP3D;
        }
        if ((bt[1]
                + 2 * bt[2]
                + 3 * bt[3])
                == 6) {
            hs = HybridisationState.SP3D2;
        }
        // no bonds on elements from tin onwards
        if (numberOfBondedElecs == 0 && ma.getAtno() >= 50) {
            // Unbonded atoms from tin (50) on get NONE, so their charge and H are checked against
            // the oxidation-state table.
            hs = HybridisationState.NONE;
        }

        return hs;
    }
	
	//***********************************************************************************************************************************************	
	
    private static void checkBoronFamily(AtomClass ac) {
        MolAtom ma = ac.ma;

        // various necessary variables 
        int numberOfBondedElecs = getBondingElectronCount(ma);
        int charge = ma.getCharge();
        int radicalCount = ma.getRadicalCount();
        // The state depends mostly on the number of real bonds, classified in
        // getBoronFamilyHybridisationState.
        HybridisationState hs = getBoronFamilyHybridisationState(ma, numberOfBondedElecs);  
       	    
        switch (hs) {
            case SP:
                    {
                        // if paramagnetic radical then immediate exit
                        if (radicalCount != 0) {
                            // An SP atom with radicals is flagged before any count is made.
                            ma.setValenceError(true);
                            return;
                        }

                        // 8 bonding electrons: the atom is read as an anion. The charge is set to
                        // -1 when unset, and the H count, -1 minus charge minus radicals, is 0 for
                        // charge -1. A user-fixed charge of 0 gives -1, which check() flags.
                        if (numberOfBondedElecs == 8) {
                            // if it can be interpreted as boron anion
                            if (charge == -1 || ac.chargeNotSet) {
                                ac.calculatedCharge = -1;
                                charge=-1;
                            }
                            ac.calculatedImplicitHCount = -1 - charge - radicalCount;
                            ma.setValenceError(false);
                        } // sp hybridized boron
                        else if (numberOfBondedElecs == 6) {
                            // 6 bonding electrons are accepted only for a neutral atom, with no H.
                            if (charge == 0) {
                                ac.calculatedImplicitHCount = 0;
                    			ma.setValenceError(false);
                            } else {
                                ma.setValenceError(true);
                            }
                        } else {
                            ma.setValenceError(true);
                        }

                        break;
                    }

            case SP2:   {
                            // Three slots minus bonding pairs, radicals and charge. Bare boron
                            // gives 3 (BH3), BF3 gives 0, and bare boron with charge -1 gives 4,
                            // as in borohydride.
                            int hcount = 3 - (numberOfBondedElecs / 2) - radicalCount - charge;

                            ac.calculatedImplicitHCount = hcount;
                            // aluminium with one real bond
                            if (ma.getAtno() == 13 && ma.getRealBondCount() == 1 && hcount == 2) {
                                // Aluminium with one real bond and room for 2 H gets none instead.
                                ac.calculatedImplicitHCount = 0;
                            }

                            // Flagged when radicals plus the absolute charge exceed 3 or more than
                            // 4 H are needed; negative counts are flagged by check().
                            if ((radicalCount + (charge > 0 ? charge : -charge)) > 3
                                    || ac.calculatedImplicitHCount > 4) {
                                ma.setValenceError(true);
                            } else {
                                ma.setValenceError(false);
                            }
                            break;
                        }
            case SP3: {
                          // boron anion
                          if (numberOfBondedElecs == 8) {
                              // paramagnetic radical check
                              if (radicalCount == 0 && (charge == -1 || ac.chargeNotSet)) {
                                  // correct charge and hcount(0)
                                  ac.calculatedCharge = -1;
                                  // Four real bonds with 8 bonding electrons form a tetrahedral
                                  // anion such as BF4-; the charge is set to -1 when unset.
                                  // Anything else is flagged.
                                  ac.calculatedImplicitHCount = 0;
                                  ma.setValenceError(false);
                              } else {
                                  ma.setValenceError(true);
                              }
                          } else {
                              ma.setValenceError(true);
                          }
                          break;
                      }

            // Unbonded aluminium and heavier members have no standard state and are checked
            // against the oxidation-state table.
            case NONE:  ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
                        break;
                        
            default:
                        // INVALID and any state without a case are errors.
                        ma.setValenceError(true);
        }
    }

	//***********************************************************************************************************************************************	
	
    private static HybridisationState getBoronFamilyHybridisationState(MolAtom ma, int numberOfBondedElecs) {
        // INVALID stays for layouts that none of the rules below match, such as five or more real
        // bonds.
        HybridisationState hs = HybridisationState.INVALID;

        int realBondCount = ma.getRealBondCount();
        
        // Bare boron counts as SP2 so it can take H; other unbonded family members get NONE.
        if (realBondCount == 0 && numberOfBondedElecs == 0) {
            if (ma.getAtno() == 5) { // boron
                    hs = HybridisationState.SP2;
            } else {
                hs = HybridisationState.NONE;
            }
        }
        else if (numberOfBondedElecs == 6 && realBondCount == 1) {
            // One real bond with 6 bonding electrons is a triple bond, so the state is SP.
            hs = HybridisationState.SP;
        }
        else if (realBondCount == 1) {
            hs = HybridisationState.SP2;
        } else if (realBondCount == 2) {
            // Two real bonds: 6 bonding electrons give SP2, 8 give SP, more than 8 give INVALID,
            // and fewer give SP2.
            if (numberOfBondedElecs == 6) {
                hs = HybridisationState.SP2;
            } else if (numberOfBondedElecs == 8) {
                hs = HybridisationState.SP;
            } else if(numberOfBondedElecs > 8 ){
                hs = HybridisationState.INVALID;
            } else {
                hs = HybridisationState.SP2;
            }
        }
        else if (realBondCount == 3){
            hs = HybridisationState.SP2;
        }
        else if (realBondCount == 4) {
            // Four real bonds are SP3; three are SP2.
            hs = HybridisationState.SP3;
        }

        return hs;
    }

	//***********************************************************************************************************************************************	
	
	private static void checkAlkaliEarthMetal(AtomClass ac) {
    	MolAtom ma = ac.ma;
		int numberOfBondedElecs = getBondingElectronCount(ma);
		int charge = ma.getCharge();
		int radicalCount = ma.getRadicalCount();
		// Accepted forms: a bare dication, a neutral atom with 4 bonding electrons (for example
		// two single bonds), a neutral unbonded atom, and a neutral unbonded atom with two
		// radicals. All of them have 0 H, and anything else, such as a monocation, is flagged.
		if(numberOfBondedElecs==0&&charge==2&&radicalCount==0){
			ac.calculatedCharge = 2;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
		else if(numberOfBondedElecs==4&&charge==0&&radicalCount==0){
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
        else if(numberOfBondedElecs==0&&charge==0&&radicalCount==0) { // neutral, no bonds
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
        else if(numberOfBondedElecs==0&&charge==0&&radicalCount==2) { // two unpaired electrons
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
		ma.setValenceError(true);
		return;
	}

	//***********************************************************************************************************************************************	

	private static void checkAlkaliMetal(AtomClass ac) {
    	MolAtom ma = ac.ma;
		int charge = ma.getCharge();
		int radicalCount = ma.getRadicalCount();
		int numberOfBondedElecs = getBondingElectronCount(ma);

		// Bare monocation, such as Na+: accepted with no H.
		if(numberOfBondedElecs==0&&charge==1&&radicalCount==0) { //Alkali
			ac.calculatedCharge = 1;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
		else if(numberOfBondedElecs==0&&charge==0&&radicalCount==0) { // neutral
			// hydrogen
			if (ma.getAtno() == 1) 
			{
				// An unbonded neutral hydrogen with an unset charge becomes a proton with charge
				// +1. Because charge is 0 in this branch, a hydrogen whose charge was set
				// explicitly is always flagged here.
				if (ac.chargeNotSet) 					
				{
					ac.calculatedCharge = 1;
				}
				else if (charge != 1)
				{
					ma.setValenceError(true);
					return;					
				}
			}
			// alkali metals
			else 
			{
                // Unbonded neutral alkali metal atom: accepted without H.
                ac.calculatedCharge = 0;				
			}
            
            ac.calculatedImplicitHCount = 0;
            ma.setValenceError(false);
            return;
		}
        else if(numberOfBondedElecs==0&&charge==-1&&ma.getAtno()==1) { // hydride anion
			// Hydride: accepted without filling ac, so check() writes 0 H and, if the charge was
			// unset, resets it to 0.
			ma.setValenceError(false);
			return;
		}
        else if(numberOfBondedElecs==2&&charge==0&&radicalCount==0) { // one single bond
			// 2 bonding electrons, such as one single bond, on a neutral non-radical atom:
			// accepted with no extra implicit H.
			ac.calculatedCharge = 0;
			ac.calculatedImplicitHCount = 0;
			ma.setValenceError(false);
			return;
		}
        else if(numberOfBondedElecs==0&&radicalCount==1&&charge==0) { // alkali metal with paramagnetic radical
			// Neutral unbonded atom with one radical: accepted, with ac left at zero.
			ma.setValenceError(false);
			return;
		}
		else{
			// Anything else, such as a second bond or a radical on a cation, is flagged.
			ma.setValenceError(true);
			return;
		}
	}
	
    //***********************************************************************************************************************************************	


	private static int getBondingElectronCount(MolAtom ma)
	{ 
    	// returns the value of the number of electrons in bondings
    	return ma.twicesumbonds(true, false);	
	}
	
    //***********************************************************************************************************************************************	

	private static int[] getBonds(MolAtom ma)
	{
		MolBond nb;
		// Histogram indexed by bond type code; callers read indices 1 to 4 as single, double,
		// triple and aromatic. A type code must be below 15 to fit.
		int[] bt=new int[15];
		int bondCount=ma.getBondCount();
		for(int i=0; i<bondCount; i++)
            {
                nb = ma.getBond(i);
                // Bonds to neighbours with atomic number 130 are not counted, so they do not
                // affect the hybridisation state.
                if ( nb.getOtherAtom(ma).getAtno() != 130) // skip neighbours with atomic number 130
                {
                    bt[nb.getType()]++;
                }
            }        
		return bt;
	}
	
    /**
     * Flags a superatom that has more bonds to atoms outside its sgroup than the sgroup has bound
     * attachment atoms: 2 attachment atoms with 3 outside bonds is an error, while 2 with 2 is
     * not. H count and charge are not touched.
     */
    public static void checkSgroupAtom(SgroupAtom sa)
    {
        SuperatomSgroup sg = sa.getSgroup();
        MolAtom[]       aa = sg.getBoundAttachAtoms();
        int cntExt = 0;

        for (int i = 0; i < sa.getBondCount(); i++)
        {
            if (!sg.contains(sa.getLigand(i)))
            {
                cntExt++;
            }
        }

        sa.setValenceError(aa.length < cntExt);
    }

    /**
     * An atom without a parent graph is checked with GLOBAL_AROMATIC options. With a parent, it is
     * checked only when the graph enables valence checking, using the graph's own options.
     */
    public void checkValence(MolAtom a)
    {
        MoleculeGraph mg = a.getParent();
        if (mg == null)
        {
            check(a);
        }
        else if (mg.isValenceCheckEnabled())
        {
        	check(a, mg.getValenceCheckOptions());
        }
    }

    /**
     * Does nothing when checking is disabled. Otherwise every atom of the union returned by
     * getGraphUnion() runs its own valenceCheck().
     */
    public void checkValence(MoleculeGraph mg)
    {
        if (mg.isValenceCheckEnabled())
        {
            mg = mg.getGraphUnion();

            for (int i = 0; i < mg.getAtomCount(); i++)
            {
                mg.getAtom(i).valenceCheck();
            }
        }
    }
}
