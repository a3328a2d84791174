package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;

/**
 * Checks whether the valence of an atom is chemically correct.
 */
public class ValenceCheck {

	private static final int defaultOxState[] = new int[139];
	private static final int plusChargeValence[] = new int[139];
	private static final int minusChargeValence[] = new int[139];
	private static final int altOxState[] = new int[139];
	
	
	/**
	 * Checks the valence of an atom.
	 * If the atom is incorrect or wrongly represented, it is flagged
	 * as suspicious. The calculated implicit hydrogen count and charge
	 * are stored in the atom.
	 */
	public static void check(MolAtom a)
	{
	  a.setFlags(a.getFlags() | 0x4000);
      
	  int givenh = a.getNonQueryImplicitHcount();
	  int calch = 0;
	  int charge_given = (a.getFlags() & 0x10000) != 0 ? 1 : 0;
	  int givencharge = a.getCharge();
	  int atno = a.getAtno();
	  int bondc = a.getBondCount();
	  // s is compared against doubled valences throughout (2*osi, 2*valprop), so it is treated as
	  // twice the bond-order sum, in half-unit steps.
	  int s = a.twicesumbonds(true, false);
	  int aromb = 0;
	  int bases = 0;
	  int rquerybonds = 0;

	  if (atno == 137 || atno == 133) {
	    calch = 0;
	  }
	  
	  // Neighbours with atno 130 and bonds of type 9 are skipped; bases counts the rest, aromb
	  // counts type-4 bonds, and rquerybonds counts non-single bonds from nitrogen to atno-131
	  // neighbours.
	  for (int i = 0; i < bondc; i++) {
	    MolBond b = a.getBond(i);
	    int btype = b.getType();
	    int otheratno = b.getOtherAtom(a).getAtno();
	    if (otheratno == 130 ||
	        btype == 9) {
	      continue;
	    }

	    bases++;
	    if (btype == 4) {
          aromb++;
        }
	    if (otheratno == 131 &&
	        btype != 1 &&
	        a.getAtno() == MolAtom.N) {
	      rquerybonds++;
	    }
	  }

	  int charge = givencharge;
	  // Without the 0x10000 bit and with no type-4 bonds, the stored charge is ignored and treated
	  // as 0.
	  if (charge_given == 0 && aromb <= 0) {
	    charge = 0;
	  }

	  int relneg = 0;
	  if ((atno == MolAtom.N) ||
	      (atno == MolAtom.P)) {
	    relneg = a.getRelativeNegativity();
	  }

	  int valprop = a.getValenceProp();

	  // An explicit valence of 4 on N or P without a given charge is read as charge +1.
	  if(valprop == 4 && (atno == MolAtom.N || atno == MolAtom.P) && charge_given == 0){
	     charge = 1;
	  }
	  /*
	   * Check attachment point seperately
	   */
	  try{

	  // An attachment atom gets 2 open valences when attach is 3, otherwise 1, minus the bond
	  // orders already leading outside its parent Sgroup; each remaining one is added to bases and
	  // s as a virtual single bond.
	  int attach = a.getAttach();

	  if (attach != 0) {
	    int att = attach == 3 ? 2 : 1;
	    att -= countExternalBondOrders(a);
	    
	    // More external bond order than allowed sets 0x8000 and returns; the finally block still
	    // writes back H count and charge.
	    if (att < 0) {
	      a.setFlags(a.getFlags() | 0x8000);
	      return;
	    }
	    bases += att;
	    s += 2*att;
	  }

	  // qpropCheck may set 0x8000 itself, and then the remaining rules are skipped.
	  a.qpropCheck();
	  if ((a.getFlags() & 0x8000) != 0) {
	    return;
	  }
	  
	  if (a.hasQueryBonds() ||
	      atno >= 110 || atno < 1) {
		  charge = givencharge;
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  // From here 0x8000 stays set unless some rule accepts the atom, and every accepting path
	  // clears it before returning.
	  a.setFlags(a.getFlags() | 0x8000);

	  int totalradicals = a.getRadicalCount();
	  int srad = s + totalradicals;

	  int curatno = a.getAtno();
	  int curcharge = a.getCharge();

	  if (curatno <= MolAtom.Ne) {
	    if (srad == 9) {
	      return;
	    }
	  }

	  // Nitrogen is rejected when srad exceeds 10, is 10 or 8 with negative charge, is 10 with
	  // four bonds, no rquerybonds and relneg -1, is 8 with two radicals of kind 10, or is 7 with
	  // negative charge.
	  if (curatno == MolAtom.N) {
	    if (srad > 10) {
	      return;
	    }
	    else if (srad == 10 || srad == 8) {
	      if (curcharge < 0) {
	        return;
	      }

	      if (srad == 10) {
	        if (bondc == 4 && rquerybonds == 0 &&  relneg == -1) {
	          return;
	        }
	      }
	      else if (srad == 8 && totalradicals == 2 &&
	               a.getRadical() == 10) {
	        return;
	      }
	    }
	    else if (srad == 7 && curcharge < 0) {
	      return;
	    }
	  }

	  // An explicit valence with no type-4 bonds sets H directly: valprop 3 and s 4 give (6-4)/2 =
	  // 1; a negative result is clamped to 0.
	  if (valprop > 0 && aromb == 0) {
	    calch = (2*valprop - s)/2;
	    calch = calch < 0 ? 0 : calch;
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  if (PeriodicSystem.isTransitionMetal(atno)) {
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  /* consider radicals with neutral elements */
	  int radicals = a.getRadicalCount();
	  // Radicals now count as two half-units each in s for the remaining rules.
	  s += 2*radicals;

	  // Elements other than C, N and H that are noble gases or have valprop 0 are accepted only
	  // when isolated: no bonds, no charge, s 0.
	  if ((atno != MolAtom.C &&
	       atno != MolAtom.N &&
	       atno != MolAtom.H) &&
	      (PeriodicSystem.isNobleGas(a.getAtno()) ||
	       valprop == 0)) {
	    if (bases == 0 && charge == 0 && s == 0) {
	      a.setFlags(a.getFlags() & ~0x8000);
	    }

	    return;
	  }

	  if (valprop == 0 &&
	      bases == 0 &&
	      charge == 0 &&
	      s == 0) {
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  // Without a given charge an unbonded H becomes +1; H is accepted when neutral with one
	  // single bond (s 2), or charged ±1 and unbonded.
	  if (atno == MolAtom.H) {
	    if (charge_given == 0) {
	      charge = bases == 0 ? 1 : 0;
	    }

	    if ((charge == 0 && (bases == 1 && s == 2)) ||
	        ((charge == 1 || charge == -1) && (bases == 0 && s == 0))) {
	      a.setFlags(a.getFlags() & ~0x8000);
	    }

	    return;
	  }

	  // N, P or B neutral, or C with charge ±1, having exactly two type-4 bonds and s 4 (or 6 with
	  // no given H) is accepted; one H is kept only if one was given.
	  if ((((atno == MolAtom.N ||
	        atno == MolAtom.P ||
	        atno == MolAtom.B) && charge == 0) ||
	      (atno == MolAtom.C && (charge == -1 || charge == 1))) &&
	      ((givenh == 1 || givenh == 0) && s == 4 ||
	       givenh == 0 && s == 6) && aromb == 2 &&
	      (valprop == -1 || valprop == 3)) {
	    if (givenh == 1) {
	      calch = 1;
	    }
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  // Pentavalent P, As, Sb, Bi: given H, charge and bonds must total 10 half-units, e.g. five
	  // single bonds, no H, charge 0; the given H count is kept.
	  if ((atno == MolAtom.P ||
	       atno == MolAtom.As ||
	       atno == MolAtom.Sb ||
	       atno == MolAtom.Bi)
	      && aromb == 0 &&
	      2*givenh + 2*charge + s == 10 &&
	      (valprop == -1 || valprop == 5)) {
	    calch = givenh;
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }

	  if ((bases > 4 && atno <= MolAtom.F) ||
	      (atno == MolAtom.C && s - 2*radicals > 8)) {
	    return;
	  }

	  // Oxidation states are tried in order, skipping those whose magnitude differs from valprop
	  // minus charge when valprop is set; the first rule that accepts ends the check.
	  for (int i = 0; i < MolAtom.numoxstatesOf(atno); i++) {
	    int osi = MolAtom.oxstateOf(atno, i);
	    if (!(valprop < 0 || valprop - charge == osi || valprop - charge == -osi)) {
	      continue;
	    }

	    if (osi < 0) {
	      if (-2*osi == s - 2*charge) {
	        a.setFlags(a.getFlags() & ~0x8000);
	        return;
	      }

	      // bdif is the missing half-units; a +1 charge adds 2*plusChargeValence. N with osi -3, s
	      // 2, charge +1: 6-2+2 = 6, so calch 3.
	      int bdif = (-2*osi - s) +
	          ((charge == 1) ? plusChargeValence[atno]*2*charge :
	           ((charge > 0) ? -2 * charge : 2 * charge));

	      if (bdif > 0) {
	        calch = (bdif) / 2;
	        a.setFlags(a.getFlags() & ~0x8000);
	        return;
	      }

	      // N or P with four single bonds (s 8 for osi -3), no given charge, relneg ≤ 0 and no
	      // type-4 bonds is accepted as charge +1.
	      if (((atno == MolAtom.N ||
	           atno == MolAtom.P) && s + 2*osi == 2) &&
	          charge_given == 0 && relneg <= 0 && aromb == 0) {
	        charge = 1;
	        a.setFlags(a.getFlags() & ~0x8000);
	        return;
	      }
	    }
	    else {
	      if (2*osi == s + 2*charge &&
	          (aromb == 0 || aromb == 2 ||
	           (atno == MolAtom.S && osi == 4 && aromb == 2))) {
	      	  a.setFlags(a.getFlags() & ~0x8000);
	          return;
	      }

	      // Non-default positive states are used only when no H is given, and then only the
	      // alternative state with charge 0 and exactly one missing H: S at 6 with s 10 gives bdif
	      // 2, one H.
	      if (osi != defaultOxState[atno] && givenh <= 0) {
	        if (osi == altOxState[atno] && charge == 0) {
	          int bdif = 2*osi - s;
	          if (bdif == 2) {
	            calch = (bdif)/2;
	            a.setFlags(a.getFlags() & ~0x8000);
	            return;
	          }
	        }
	        continue;
	      }

	      // Charge -1 adds minusChargeValence: B at 3, charge -1, s 8 gives 6-8+2 = 0, accepted
	      // with no H; unlisted elements have -1 in these tables, so a charge there lowers bdif.
	      int bdif = 0;
	      switch (charge) {
	      case -1:
	        bdif = 2*osi - s + 2*minusChargeValence[atno];
	        break;
	      case 1:
	        bdif = 2*osi - s + 2*plusChargeValence[atno];
	        break;
	      default:
	        bdif = 2*osi - s +
	            2*(charge > 0 ? -charge : charge);
	      break;
	      }

	      if (bdif >= 0) {
	        calch = bdif / 2;
	        a.setFlags(a.getFlags() & ~0x8000);
	        return;
	      }
	    }
	  }

	  // Last rule for two type-4 bonds uses the first oxidation state and accepts only an exact
	  // match, so calch always comes out 0 here.
	  if (aromb == 2 &&
	      (atno == MolAtom.O ||
	       atno == MolAtom.S ||
	       atno == MolAtom.Se ||
	       atno == MolAtom.N ||
	       atno == MolAtom.P ||
	       (atno == MolAtom.C && (charge == -1 || charge == 1)))) {
	    int osi = MolAtom.oxstateOf(atno, 0);
	    if (-2*osi != s - 2*charge) {
	      return;
	    }
	    calch = (-2*osi - s + 2*charge)/2;
	    calch = calch < 0 ? 0 : calch;
	    a.setFlags(a.getFlags() & ~0x8000);
	    return;
	  }
	  }
	  finally {
		  // Runs on every return, rejections included: nitrogen with s 8, over two bonds and no
		  // charge, or charge -1 with s 6, is flagged anyway; since calch starts at 0, rejected
		  // atoms get H count 0 when it differs from the given one.
		  if(atno == MolAtom.N && ((s == 8 && bases > 2 && charge == 0) || (charge == -1 && s == 6))) a.setFlags(a.getFlags() | 0x8000);
		  if ( calch != givenh ) {
	        a.setImplicitHcount(calch);
	      }

	      if ( charge != givencharge ) {
	        a.setCharge(charge);
	        if (charge_given == 0) {
	          // A derived charge is written without the 0x10000 bit, so later checks still treat
	          // it as not given.
	          a.setFlags(a.getFlags() & ~0x10000);
	        }
	      }
		  
	  }
	}

	    
	  /**
	   * Sums bond orders to atoms outside the parent Sgroup, counting types 1 to 3 as their order
	   * and any other type as 1; no parent gives 0.
	   */
	  private static int countExternalBondOrders(MolAtom attach) {
	    int out = 0;
	    Sgroup c = attach.getAttachParentSgroup();
	    if (c == null) {
	      return 0;
	    }
	    for (int i = 0; i < attach.getBondCount(); i++) {
	      MolBond b = attach.getBond(i);
	      if (c.hasAtom(b.getOtherAtom(attach))) {
	        continue;
	      }
	      int bt = b.getType();
	      out += (bt > 0 && bt <= 3) ? bt : 1;
	    }
	    return out;
	  }

	static {
	  // defaultOxState takes negOxOf only when negative and otherwise stays 0; the other tables
	  // start at -1 or -1000 until specific elements are set below.
	  for (int i = 0; i < 139; i++) {
	    if (MolAtom.negOxOf(i) < 0) {
	      defaultOxState[i] = MolAtom.negOxOf(i);
	    }

	    plusChargeValence[i] = -1;
	    minusChargeValence[i] = -1;
	    altOxState[i] = -1000;
	  }
	  plusChargeValence[MolAtom.N] =
	    plusChargeValence[MolAtom.O] =
	    plusChargeValence[MolAtom.F] =
	    plusChargeValence[MolAtom.P] =
	    plusChargeValence[MolAtom.S] =
	    plusChargeValence[MolAtom.Cl] =
	    plusChargeValence[MolAtom.As] =
	    plusChargeValence[MolAtom.Se] =
	    plusChargeValence[MolAtom.Br] =
	    plusChargeValence[MolAtom.Te] =
	    plusChargeValence[MolAtom.I] =
	    plusChargeValence[MolAtom.Po] =
	    plusChargeValence[MolAtom.At] = 1;

	  minusChargeValence[MolAtom.B] =
	    minusChargeValence[MolAtom.Al] =
	    minusChargeValence[MolAtom.Ga] = 1;

	  altOxState[MolAtom.S] = 6;
	  altOxState[MolAtom.P] =
	    altOxState[MolAtom.Y] =
	    altOxState[MolAtom.Sb] =
	    altOxState[MolAtom.Bi] = 5;
	  altOxState[MolAtom.Pb] = 4;

	  defaultOxState[MolAtom.B] = 3;
	  defaultOxState[MolAtom.Si] =
	    defaultOxState[MolAtom.Ge] = 4;
	  defaultOxState[MolAtom.Po] = 2;
	}
}
