package beldetia.core.calculations;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class WedgeCleaner {
	
	final static int STEREO1_MASK = MolBond.UP | MolBond.DOWN;
	final static int LP = 130;

	/**
	 * Sets the flags representing wedge-dependent parities to 0.
	 * 
	 * @param graph
	 *            must not be <code>null</code>
	 * @param idx
	 *            the array of the atom indices to update
	 */
	// intentional package visibility
	static void clearWedges(MoleculeGraph graph, int[] idx) {
		for (int atom_i : idx) {
			MolAtom atom = graph.getAtom(atom_i);
			for (int i = 0; i < atom.getBondCount(); ++i) {
				// Clears every bond of the atom, so the wedge is gone at both of its ends, also
				// for neighbours not in idx.
				atom.getBond(i).setFlags(0, STEREO1_MASK);
			}
		}
	}
	
	/**
	 * Swaps bond for proper comparisons.
	 *
	 * @param atom not null
	 * @param bond not null
	 * @param bondIdx index of the bond
	 * @param toggle if non-null, the toggle value of the
	 * swapped bond is toggled.
	 */
	private static void swapBond(MolAtom atom, MolBond bond, int bondIdx, boolean[] toggle) {
	    // Reversing the bond also exchanges UP and DOWN; a value with both bits or none is left as
	    // is. Two swaps restore the bond and its toggle entry.
	    if (atom != bond.getAtom1()) {
	        bond.swap();
	        if (toggle!=null) {
	        	toggle[bondIdx] = !toggle[bondIdx];
	        }
	        int flags = bond.getFlags() & STEREO1_MASK;
	        if (flags == MolBond.UP) {
	        	bond.setFlags(MolBond.DOWN, STEREO1_MASK);
	        } else if(flags == MolBond.DOWN) {
	        	bond.setFlags(MolBond.UP, STEREO1_MASK);
	        }
	    }
	}

	/**
	 * Sets a stereo bond to have a topology and parity representing the given
	 * flags.
	 * 
	 * @param atomIdx
	 *            the index of the central atom of the stereo configuration
	 * @param bond
	 *            the stereo bond
	 * @param flags
	 *            the flags representing the desired stereo configuration
	 * @param graph
	 *            the molecule graph
	 * @param toggle
	 *            if non-null, the bond is swapped to start at the atom and
	 *            its toggle value is updated
	 * @param assertBondChangePossibility if true, the bond is stepped once
	 *            before the parity is checked
	 * @return false if the configuration cannot be represented (with the
	 *         stereo flag combinations of MolBond)
	 */
	private static boolean setWedge(int atomIdx, MolBond bond, int flags,
			MoleculeGraph graph, boolean[] toggle, boolean assertBondChangePossibility) {
		MolAtom atom = graph.getAtom(atomIdx);
		// Parity 3 is compared as 0, on both the wanted side and the local parity below, so the
		// two sides are always compared in the same range.
		flags = flags == 3 ? 0 : flags;
		// The wedge is cleared before the swap, so swapBond has no UP or DOWN to exchange and the
		// stepping starts from a plain bond.
		bond.setFlags(0, STEREO1_MASK);
		if (toggle != null) {
			swapBond(atom, bond, graph.indexOf(bond), toggle);
		}
		
		boolean notFoundCorrectParity = true;
		// The bond gets at least one step even if the parity already matches, so a second wedge is
		// really drawn.
		if (assertBondChangePossibility) {
			notFoundCorrectParity = bond.stepWedge();
		}
		// bond may be changed
		int prevParity = graph.getLocalParity(atomIdx);
		prevParity = prevParity == 3 ? 0 : prevParity;
		
		boolean needToChange = flags != prevParity;

		// Stops either on a match or when stepWedge returns false; in the second case false is
		// returned.
		while (needToChange && notFoundCorrectParity) {
			// change the bond to have a new "look"
			notFoundCorrectParity = bond.stepWedge();
			// check if this solved the problem
			prevParity = graph.getLocalParity(atomIdx);
			prevParity = (prevParity == 3) ? 0 : prevParity;
			needToChange = (flags != prevParity);
		}
		
		return !needToChange;
	}

	/**
	 * Determines if this bond looks up or down with the given atom.
	 */
	private static boolean isUpDownBond(MolBond bond, MolAtom atom) {
		// Only a wedge whose narrow end (atom1) is at the atom counts.
		if (bond.getAtom1() != atom) {
			return false; // bond is not pointing to this atom
		}
		int stereo = bond.getFlags() & STEREO1_MASK;
		if (stereo == MolBond.UP) {
			return true;
		} else if (stereo == MolBond.DOWN) {
			return true;
		}
		return false;
	}

	/**
	 * Could set parity of atom given by atomIdx to flags.
	 * 
	 * @param flags
	 *            the wanted parity
	 */
	private static boolean flipWedges(int atomIdx, int flags,
			MoleculeGraph graph) {
		MolAtom atom = graph.getAtom(atomIdx);
		int bi[] = new int[atom.getBondCount()];
		int ii = 0;
		MolBond b;
		for (int i = 0; i < bi.length; i++) {
			b = atom.getBond(i);
			if (isUpDownBond(b, atom)) {
				bi[ii++] = i;
				// All wedges are cleared first so each is stepped against a parity computed
				// without the others.
				b.setFlags(0, STEREO1_MASK);
			}
		}
		int[] bii = new int[ii];
		System.arraycopy(bi, 0, bii, 0, ii);
		// Fails when no wedge starts at the atom; with &= every wedge is still re-set even after
		// one has failed.
		boolean result = ii > 0;
		for (int i = 0; i < ii; ++i) {
			result &= setWedge(atomIdx, atom.getBond(bii[i]), flags, graph, null, true);
		}
		return result;
	}

	private static boolean setWedge(int atomIdx, MolBond bond, int flags,
			MoleculeGraph graph, boolean[] toggle) {
		return setWedge(atomIdx, bond, flags, graph, toggle, false);
	}

	static MolBond locateFirstBondForParitySettings(MoleculeGraph graph,
            int atomIdx, int[][] bi, int[] simpleLig, boolean[] disconnected, 
            boolean[] queryAromatic, int[] smallestRing, boolean preferSmallestRingOpted) {

        MolAtom atom = graph.getAtom(atomIdx);
        int[] ctAr = bi[atomIdx];
        int nStereoBonds = 0;
        for (int i = 0; i < ctAr.length; i++) {
            MolBond b = atom.getBond(i);
            // With the option set, only wedges starting at the atom are counted.
            if ((b.getFlags() & STEREO1_MASK) != 0 && (!preferSmallestRingOpted || b.getAtom1()==atom)) {
                nStereoBonds++;
            }
        }
        // Several wedges are accepted only for an atom with four neighbours.
        if (ctAr.length != 4 && nStereoBonds>1) {
            // we cannot handle the case of more than one stereo bonds
            return null;
        }
        MolBond stereoBond = null;
        if (nStereoBonds >= 1) {
            for (int i = 0; i < ctAr.length; i++) {
                int j = ctAr[i];
                MolBond b = atom.getBond(i);
                // the ligand is not hydrogen && the bond is stereo bond
                if ((simpleLig[j] & 1) == 0
                        && (b.getFlags() & STEREO1_MASK) != 0) {
                    stereoBond = b;
                    b.setFlags(0, STEREO1_MASK);
                    break;
                }
            }
        } else {
        	// nStereoBonds == 0
        	stereoBond = locateBondAccordingToPriority(graph, null, 
        			atom, simpleLig, disconnected, queryAromatic, smallestRing);
        }
        return stereoBond;
    }

	/**
	 * Returns the single bond of highest priority at the atom that has none
	 * of the flags 0x3f0 set, or null if there is none.
	 */
	static MolBond locateBondAccordingToPriority(MoleculeGraph graph,
			MolBond ignore, MolAtom atom, int[] simpleLig, boolean[] disconnected,
			boolean[] queryAromatic, int[] smallestRing) {
		
		// candidate bonds
		IntVector iv = new IntVector(4);
		for (int i = 0; i < atom.getBondCount(); ++i) {
			MolBond b = atom.getBond(i);
			if (b==ignore) {
				continue;
			}
			// Only single bonds carrying none of the flags 0x3f0 are candidates.
			if (b.getType() != 1 // not single bond
			|| (b.getFlags() & 0x3f0) != 0 // stereo or other flags already set
			) {
				continue;
			}
			iv.add(i);
		}
		// The toggle array passed on is null, so the swap of the chosen bond is not recorded; only
		// that first bond is swapped to start at the atom.
		MolBond[] orderedBonds = getBondAccordingToPriority(queryAromatic, simpleLig, smallestRing, null, graph, disconnected, graph.indexOf(atom), iv, true);
		if (orderedBonds.length == 0) {
			return null;
		} else {
			return orderedBonds[0];
		}
	}
	
	/**
	 * Seems to be a terminal atom (single or connected to only one heavy atom).
	 */
	private static boolean seemsTerminal(MolAtom a) {
		int n = 0;
		for (int i = 0; i < a.getBondCount(); i++) {
			if (a.getLigand(i).getAtno() != 1) {
				n++;
			}
		}
		// The root atom itself is one heavy neighbour, so a terminal ligand has at most one; an
		// atom without bonds also counts.
		return n < 2;
	}

	/**
	 * Sets the wedges around the given atom so that its local parity matches
	 * the wanted parity. Indices of the changed bonds are set in result.
	 * 
	 * @return false if the wanted parity could not be represented
	 */
	static boolean setParityUsingActualWedges(int atomIdx, MoleculeGraph graph, int[] wantedParity,
			int[] simpleLig, boolean[] disconnected, boolean[] queryAromatic, int[] smallestRing,
			boolean[] toggle, int[] hybridization, BitSet result) {
		boolean preferSmallestRing = graph.isOnlyFirstAtomInStereoCalculation();
		MolAtom atom = graph.getAtom(atomIdx);
		int[][] bi = graph.getCtab();
		int wanted = wantedParity[atomIdx];
		int parity = wanted == 3 ? 0 : wanted;
		int localParity = graph.getLocalParity(atomIdx);
		if (parity != (localParity == 3 ? 0 : localParity)) {
			// With the option set, existing wedges are flipped first; only if that fails is a new
			// wedge chosen.
			if (preferSmallestRing && flipWedges(atomIdx, parity, graph)) {
				return true;
			}
			MolBond stereoBond = locateFirstBondForParitySettings(graph, atomIdx, bi, simpleLig, disconnected,
					queryAromatic, smallestRing, preferSmallestRing);
			// Without the option no wedge is set here and false is returned.
			if (stereoBond == null || !preferSmallestRing) {
				return false;
			}
			// The bond index is recorded before setWedge, so it stays recorded even when false is
			// returned.
			result.set(graph.indexOf(stereoBond));
			MolBond secondWedgeBond = null;
			// Parity 3 was mapped to 0, so it never gets a second wedge.
			if (atom.getBondCount() == 4 && parity != 0) {
				secondWedgeBond = locateNextBondForParitySettings(graph, stereoBond, atomIdx, bi, simpleLig,
						disconnected, queryAromatic, smallestRing);
			}
			if (!setWedge(atomIdx, stereoBond, parity, graph, toggle)) {
				return false;
			}
			if (secondWedgeBond != null) {
				result.set(graph.indexOf(secondWedgeBond));
				// The second wedge is stepped at least once, as the first one may already give the
				// wanted parity.
				if (!setWedge(atomIdx, secondWedgeBond, parity, graph, toggle, true)) {
					return false;
				}
			}
		} else if (parity > 0 && preferSmallestRing) {
			// the parity is right: only the direction of a further bond is set
			List<MolBond> stereoBonds = getWedgesWithNarrowEnd(atom);
			// A third bond is only wedged when exactly one wedge starts at a four-bonded atom; the
			// result of setWedgeLocal is not checked.
			if (stereoBonds.size() == 1) {
				MolBond stereoBond = stereoBonds.get(0);
				MolBond thirdBond = null;
				if (atom.getBondCount() == 4) {
					thirdBond = locateBondAccordingToPriority(graph, stereoBond, graph.getAtom(atomIdx), simpleLig,
							disconnected, queryAromatic, smallestRing);
				}
				if (thirdBond != null) {
					result.set(graph.indexOf(thirdBond));
					setWedgeLocal(thirdBond, parity, atom, hybridization, graph);
				}
			}
		}
		return true;
	}
    
    /**
     * Returns (possibly queryBond) wedges with narrow end at the given atom. 
     */
    static List<MolBond> getWedgesWithNarrowEnd(MolAtom rootAtom) {
        List<MolBond> bonds = new ArrayList<MolBond>();
        // Walks backwards, so the list is in reverse bond order.
        for (int i = rootAtom.getBondCount() - 1; i >= 0; --i) {
            MolBond b = rootAtom.getBond(i);
            if ((b.getFlags() & STEREO1_MASK) != 0 && b.getAtom1() == rootAtom) {
                bonds.add(b);
            }
        }
        return bonds;
    }
    
    
    static boolean setWedgeLocal(MolBond bond, int flags,
            MolAtom atom, int[] isChiral, MoleculeGraph graph) {        
        bond.setFlags(0, STEREO1_MASK);
        
        if (flags == 0) {
            // nothing has to be done
            return true;
        }
        // Parity 3 is drawn as a bond with both UP and DOWN set instead of by stepping.
        if (flags != 3) {
            if (bond.getAtom1() != atom) {
                bond.swap();
            }
            boolean notFoundCorrectParity;
            boolean needToChange;
            // Unlike setWedge, the bond is always stepped once and the parity comes from
            // Parity.localParityTH.
            do {
                notFoundCorrectParity = bond.stepWedge();
                int parity = Parity.localParityTH(graph, atom, isChiral, true);

                parity =  parity ==  3 ? 0 : parity;

                needToChange = flags != parity;

            } while (needToChange && notFoundCorrectParity); // changing the bond, so it gets a new "look"
            if (needToChange) {
                // not valid configuration
                return false;
            }
        } else {
            // the needed parity is both
            bond.setFlags(STEREO1_MASK, STEREO1_MASK);
        }
        return true;
    }
    
    /**
     * Locates the next stereo bond.
     * 
     * @param graph not null
     * @param aStereoBond the bond already chosen, not null
     * @param atomIdx index of the stereo atom
     * @param bi the connection table, not null
     */
    static MolBond locateNextBondForParitySettings(MoleculeGraph graph,
            MolBond aStereoBond, int atomIdx, int[][] bi,
            int[] simpleLig, boolean[] disconnected,
            boolean[] queryAromatic, int[] smallestRing) {
        MolAtom rootAtom = graph.getAtom(atomIdx);
        int[] ctAr = bi[atomIdx];
        for (int i = 0; i < ctAr.length; ++i) {
            int j = ctAr[i];
            MolBond b = rootAtom.getBond(i);
            // the ligand is not hydrogen && the bond is stereo bond
            if (b != aStereoBond && (simpleLig[j] & 1)==0 && (b.getFlags()&STEREO1_MASK)!=0) {
                b.setFlags(0, STEREO1_MASK);
                return b;
            }
        }
        return locateBondAccordingToPriority(graph, aStereoBond, rootAtom, simpleLig, disconnected, 
                queryAromatic, smallestRing);
    }
    
	/**
	 * Collects the single bonds of each given atom ordered by priority and
	 * decides for each atom whether its topology is used.
	 * 
	 * @return the ordered bonds for each atom of chiralNeighbors
	 */
	static MolBond[][] setupStereoBonds(int[] chiralNeighbors,
			boolean[] disconnectedFragment, int[] ligand, int[] simpleLig,
			int[] hybridization, int[] smallestRing, boolean[] stereoTopol, boolean[] useTopology,
			MoleculeGraph graph, int[][] bi, BondTable bt, 
			boolean[] aChanged) {
		
		boolean preferSmallRing = graph.isOnlyFirstAtomInStereoCalculation();
		
		// chosen bonds
		MolBond[][] stereoBondsForAtom = new MolBond[chiralNeighbors.length][];
		// Shared by all atoms, so a bond goes only to the first atom in chiralNeighbors that
		// reaches it.
		boolean[] usedBonds = new boolean[graph.getBondCount()];
		for (int i = 0; i < chiralNeighbors.length; ++i) {
			int atomIdx = chiralNeighbors[i];
			IntVector iv = new IntVector(4);
			MolAtom atom = graph.getAtom(atomIdx);
			int[] ct = bi[atomIdx];
			for (int j = 0; j < ct.length; j++) {
				int k = ct[j];
				int bond_i = bt.getBondIndex(atomIdx, k);
				MolBond b = atom.getBond(j);
				if (b.getType() != 1 // not single bond
				|| usedBonds[bond_i] // already used for another atom
				|| (!preferSmallRing && ((smallestRing[k]) == 3))
				) {
					continue;
				}
				iv.add(j);
				usedBonds[bond_i] = true;
			}
			//counting the number of heavy atoms
			int nNonHLig = 0;
			for (int j = 0; j < ct.length; j++) {
				// Here the whole simpleLig value must be 0, not just bit 1.
				if (simpleLig[ct[j]] == 0) {
					++nNonHLig;
				}
			}
			
			// findFirstBond is false, so every candidate is swapped to start at the atom and its
			// stereoTopol entry toggled.
			MolBond[] orderedBonds = getBondAccordingToPriority(disconnectedFragment, ligand, hybridization, stereoTopol, 
					        graph, aChanged, atomIdx, iv, false);
			
			stereoBondsForAtom[i] = orderedBonds;
			// requires four ligands and more than one heavy atom ligand
			useTopology[i] = (smallestRing[chiralNeighbors[i]] != 3) && ct.length==4 && nNonHLig>1;
		}
		return stereoBondsForAtom;
	
	}
    
	/**
	 * Orders the given bonds of the root atom by priority, highest first:
	 * <ul>
	 * <li>bonds to terminal non-hydrogen ligands</li>
	 * <li>bonds not flagged in aChanged</li>
	 * <li>bonds to non-hydrogen ligands</li>
	 * <li>bonds to non-hydrogen ligands flagged in isChiral</li>
	 * <li>ligands in smaller rings</li>
	 * <li>lower atomic number, carbon being lowest</li>
	 * </ul>
	 * 
	 * @param findFirstBond if true, only the first bond is swapped to start
	 *            at the root atom, otherwise all of them
	 * @return the bonds in order of priority
	 */
	private static MolBond[] getBondAccordingToPriority(boolean[] isChiral, int[] simpleLig, int[] ligand,
			boolean[] disconnected, MoleculeGraph graph, boolean[] aChanged, 
			int rootAtomIdx, IntVector ibv, boolean findFirstBond) {
		int[] ct = graph.getCtab()[rootAtomIdx];
		BondTable bt = graph.getBondTable();
		MolAtom rootAtom = graph.getAtom(rootAtomIdx);
		int[] ibvA = ibv.toArray();
		int[] priority = new int[ibvA.length];
		// the most terminal is highest priority
		orderBondToTerminal(ibvA, priority, rootAtom, ct, simpleLig);
		orderBridgeBond(ibvA, priority, ct, simpleLig, isChiral);
		orderSmallestRingAndChainBond(graph, ibvA, priority, rootAtom, ct, ligand, aChanged);
		// atno: carbon gets 1, other atomic numbers 255 - atno
		orderBondBasedOnAtno(ibvA, priority, rootAtom);
		// ibvA is reordered together with priority, highest first.
		ArrayTools.sortDescending(priority, ibvA);
		
		// increasing bond order if needed
		if (findFirstBond) {
			if (ibvA.length > 0) {
				int bi = ibvA[0];
				MolBond b = rootAtom.getBond(bi);
				// The toggle array is indexed by bond index, not by position at the atom.
				swapBond(rootAtom, b, bt.getBondIndex(rootAtomIdx, ct[bi]), disconnected);
			}
		} else {
			for (int i = 0; i < ibvA.length; ++i) {
				int bi = ibvA[i];
				MolBond b = rootAtom.getBond(bi);
				swapBond(rootAtom, b, bt.getBondIndex(rootAtomIdx, ct[bi]), disconnected);
			}
		}
		return getBondsForAtom(rootAtom, ibvA);
	}

	/**
	 * Returns the bonds of the given atom in the given order.
	 */
	private static MolBond[] getBondsForAtom(MolAtom atom, int[] index) {
		int n = index.length;
		MolBond[] result = new MolBond[n];
		for (int i = 0; i < n; ++i) {
			result[i] = atom.getBond(index[i]);
		}
		return result;
	}

	/**
	 * Higher priority for bonds to non-hydrogen ligands, highest for
	 * terminal ones.
	 */
	private static void orderBondToTerminal(int[] ibvA, int[] priority, MolAtom rootAtom, int[] ct, int[] simpleLig) {
		for (int i = 0; i < ibvA.length; i++) {
			int k = ibvA[i];
			MolAtom l = rootAtom.getLigand(k);
			if ((simpleLig[ct[k]] & 1) == 0) { // non h lig
				if (seemsTerminal(l)) {
					// The terminal bit is only given to non-hydrogen ligands.
					priority[i] |= (1 << 20);
				}
				priority[i] |= (1 << 16);
			}
		}
	}
	
	/**
	 * Lower atomic number wins over higher atomic number, except carbon.
	 */
	private static void orderBondBasedOnAtno(int[] ibvA, int[] priority, MolAtom rootAtom) {
		for (int i = 0; i < ibvA.length; i++) {
			int l = rootAtom.getLigand(ibvA[i]).getAtno();
			priority[i] |= getAtomNumberPriority(l);
		}
	}

	private static int getAtomNumberPriority(int atno) {
		// Keeps the score within 0 to 255, that is within bits 0 to 7.
		if (atno < 0 || atno > 255) {
			throw new IllegalArgumentException("Not supported atomic number");
		}
		// Carbon gets 1, below every atomic number up to 253; nitrogen gets 248, oxygen 247.
		if (atno == 6) {
			return 1;
		} else {
			return 255 - atno;
		}
	}

	/**
	 * Higher priority for bonds to flagged non-hydrogen ligands.
	 */
	private static void orderBridgeBond(int[] ibvA, int[] priority, int[] ct, int[] simpleLig, boolean[] disconnected) {
		for (int i = 0; i < ibvA.length; i++) {
			int k = ct[ibvA[i]];
			if ((simpleLig[k]&1)==0 && disconnected[k]) {
				priority[i] |= (1 << 15);
			}
		}
	}

	/**
	 * Higher priority for ligands in smaller rings and for bonds not flagged
	 * in the given bond array.
	 */
	private static void orderSmallestRingAndChainBond(MoleculeGraph graph, int[] ibvA, int[] priority,
			MolAtom rootAtom, int[] ct, int[] ligand, boolean[] disconnected) {
		for (int i = 0; i < ibvA.length; i++) {
			int k = ibvA[i];
			int l = ct[k];
			int bi = graph.indexOf(rootAtom.getBond(k));
			int minRingSize = ligand[l];
			// Clamped to 15 so the field fits in four bits and never goes negative; ring size 6
			// gives 9 << 8 = 2304.
			minRingSize = (minRingSize < 15) ? minRingSize : 15;
			priority[i] |= ((15-minRingSize) << 8);
			// This array is indexed by bond index, not by ligand.
			if (!disconnected[bi]) {
				priority[i] |= (1 << 19);
			}
		}
	}

	/**
	 * Try to setup second wedge.
	 * 
	 * For each flagged atom whose first bond is a wedge, the further bonds
	 * are stepped until the parity is right; bonds whose wedge equals the
	 * first one are cleared.
	 * 
	 * @return true the molecule is completely represented with a given
	 *         restriction<br>
	 *         false the molecule cannot be represented (given its
	 *         wedge/parity settings)
	 */
	static boolean setupSecondWedge(boolean[] backward, MolBond[][] twl, int[] chiralAtoms, int[] ligand, boolean[] tBus, MoleculeGraph graph) {
		boolean wasTotallyChanged = true;
		for (int i = chiralAtoms.length - 1; i >= 0; --i) {
			// Only atoms with backward set and more than one ordered bond; the others are left
			// untouched.
			if (backward[i] && twl[i].length > 1) {
				MolBond bond0 = twl[i][0];
				boolean needToChange = false;
				for (int j = 1; j < twl[i].length && !needToChange; ++j) {
					MolBond bond = twl[i][j];
					if ((bond0.getFlags() & STEREO1_MASK) != 0 
					&& (bond.getFlags() & STEREO1_MASK) == 0) {
						// Oriented from the chiral atom first, with the reversal recorded in tBus.
						swapBond(graph.getAtom(chiralAtoms[i]), bond, graph.indexOf(bond), tBus);
						// check if setting can be done
						boolean stepped;
						boolean parityOk;
						do {
							stepped = bond.stepWedge();
							parityOk = Parity.parityCheck(i, chiralAtoms, ligand, graph);
						} while (stepped && !parityOk);
						// Any stepping that ended without a valid parity makes the result false,
						// but later atoms are still processed.
						wasTotallyChanged &= parityOk;
					}
					// The loop stops at the first bond whose wedge differs from bond0; bonds with
					// the same wedge are cleared, keeping their other flags.
					needToChange = (bond0.getFlags() & STEREO1_MASK) 
							!= (bond.getFlags() & STEREO1_MASK);
					if (!needToChange) {
						// wedge configuration cannot be set here
						bond.setFlags((bond.getFlags() & ~STEREO1_MASK));
					}
				}
			}
		}
		return wasTotallyChanged;
	}
	
	/**
	 * Clears the up/down flags of the bonds that are not both up and down.
	 * 
	 * @param graph not null
	 */
	static void resetUpDownFlags(MoleculeGraph graph) {
		for (int i = graph.getBondCount() - 1; i >= 0; --i) {
			MolBond bond = graph.getBond(i);
			// A bond with both bits set marks parity 3 and is kept; a single UP or DOWN is
			// cleared.
			if ((bond.getFlags()&(MolBond.UP|MolBond.DOWN))!=(MolBond.UP|MolBond.DOWN)) {
				bond.setFlags(0, MolBond.UP | MolBond.DOWN);
			}
		}
	}

	/**
	 * Sets stereoatoms to contain "topology" symbols only.
	 * 
	 * <ul>
	 * <li>If we flip a wedge, check if the parity is valid.</li>
	 * <li>If an atom is processed, continue with the next atom.</li>
	 * <li>If the following atoms cannot be set, flip a wedge of this atom and
	 * try again.</li>
	 * </ul>
	 * 
	 * @return false if no valid configuration was found
	 */
	static boolean setStereoAtoms(MolBond[][] twl, int[] backward, int index,
			int[] ligand, MoleculeGraph graph, int[] stereoTopol) {
		MolBond[] wL = twl[index];
		boolean isOk = true;
		// Backtracking over the atoms in backward from index on. Each level steps its own wedges,
		// so the number of trials can grow as the product of the step counts of all later atoms,
		// and the recursion depth equals their number.
		while (true) {
			if (!Parity.parityCheck(index, backward, ligand, graph)) {
				// 0x20 marks an atom whose wedges have been stepped
				if (!MolBond.stepWedge(wL)) {
					// 0x20 is cleared when the looks of this atom are exhausted, so the flag is
					// only left set on atoms that were stepped on a successful path.
					stereoTopol[backward[index]] &= ~0x20;
					return false;
				}
				stereoTopol[backward[index]] |= 0x20;
				continue;
			}
			if (index + 1 < backward.length) {
				isOk = setStereoAtoms(twl, backward, index + 1, ligand, graph, stereoTopol);
				if (!isOk) {
					// A later atom failed: this atom takes its next look, and the loop checks its
					// parity again and re-runs every later atom.
					if (!MolBond.stepWedge(wL)) {
						stereoTopol[backward[index]] &= ~0x20;
						return false;
					}
					stereoTopol[backward[index]] |= 0x20;
				}
			}
			if (isOk) {
				return true;
			}
		}
	}	

	
	/**
	 * @return list of wedge bonds with narrow end at atoms having parity 3;
	 * empty if not only the first atom is used in stereo calculation
	 */
	public static List<MolBond> getBondsWithAmbigousWedgeConfiguration(Molecule mol) {
		List<MolBond> result = new LinkedList<MolBond>();
		// Without the option the list is always empty.
		if (!mol.isOnlyFirstAtomInStereoCalculation()) {
			return result;
		}
		for (int atomIdx = 0; atomIdx < mol.getAtomCount(); atomIdx++) {
			if (mol.getParity(atomIdx) == 3) {
				MolBond[] bonds = mol.getAtom(atomIdx).getBondArray();
				for (MolBond bond:bonds) {
					if (bond.getAtom1() == mol.getAtom(atomIdx) && (bond.getFlags() & STEREO1_MASK)!= 0) {
						result.add(bond);
					}
				}
			}
		}		
		return result;
	}	
	
}
