/*
 * Merges and copies the atom and bond set styling of two documents' main molecule graphs.
 * mergeSets runs the atom pass and then the bond pass. Each pass walks doc's atoms or bonds and
 * either reuses a doc2 set with equal properties or claims a set number that doc2's graph does not
 * use. It then writes the properties into doc2 and renumbers the item in doc. copySets and
 * copyDefaultSetColor instead copy set properties from doc2 into a target under the same numbers.
 */
package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class ColorSetUtil {
  public static void mergeSets(MDocument doc, MDocument doc2) {
    mergeAtomSets(doc , doc2);
    mergeBondSets(doc , doc2);
  }
  private static void mergeBondSets(MDocument doc, MDocument doc2) {
    MoleculeGraph mg = doc.getMainMoleculeGraph();
    MoleculeGraph mg2 = doc2.getMainMoleculeGraph();

    // Maps an old set number of doc to its number in doc2, with -1 meaning not yet resolved; set
    // numbers index these 64-entry tables, so they must lie in 0..63.
    int seqIdMap[] = new int[64];
    int i;
    int j;
    int d;
    int newSetSeq;
    for (i = 0; i < seqIdMap.length; ++i) {
    	seqIdMap[i] = -1;
    }
    int lastFree = 0;
    // Marks the numbers already taken in doc2's graph; a new set only gets an unmarked number, so
    // a set used by doc2's bonds is not reassigned.
    boolean freeBondSetSeq[] = new boolean[64];
    //Collecting all bond set seqids in doc2
    for (i = 0; i < mg2.getBondCount(); i++) {
    	d = mg2.getBond(i).getSetSeq();
    	if (d >= 0) {
    		freeBondSetSeq[d] = true;
    	}
    }
    // Number 0 is reserved, so a new set is never given 0.
    freeBondSetSeq[0] = true;
    for (i = 0; i < mg.getBondCount(); ++i) {
    	d = mg.getBond(i).getSetSeq();
      // Bonds in set 0 or with a negative number keep their number.
      if (d <= 0) {
    	  continue;
      }
      // Each old number is resolved once, and later bonds with it reuse the result.
      if (seqIdMap[d] != -1) {
        mg.getBond(i).setSetSeq(seqIdMap[d]);
        continue;
      }
      //Searching for the same set in doc2
      for (j = 0; j < doc2.getBondSetSize() &&
    		  	seqIdMap[d] == -1; ++j) {
    	  // A doc2 set matches on equal RGB and thickness; the first match wins because the loop
    	  // condition stops once seqIdMap[d] is set.
    	  if (doc2.getBondSetRGB(j) == doc.getBondSetRGB(d) &&
    			  	doc2.getBondSetThickness(j) == doc.getBondSetThickness(d)) {
    		  seqIdMap[d] = j;
    		  mg.getBond(i).setSetSeq(j);
    	  }
      }
    	if (seqIdMap[d] != -1) {
    		continue;
    	}
    	//setting seqid for a new set
    	newSetSeq = -1;
    	// Scans from lastFree for the first unmarked number, since the update tests
    	// freeBondSetSeq[j] before incrementing j. Example: with 0..2 marked and lastFree 0, j
    	// reaches 3 and newSetSeq becomes 3.
    	for (j = lastFree;
    			j <= 63 &&
    			newSetSeq < 0;
    			//Find free bond set seqid
    			newSetSeq = freeBondSetSeq[j] ?
                    			-1 : j,
                    			j++) {
    		;
    	}
    	// If every number up to 63 is taken, the bond keeps its old number and no set is added.
    	if (newSetSeq <= 0 ||
    			newSetSeq > 63) {
    		continue;
    	}
    	//Add new set
    	freeBondSetSeq[newSetSeq] = true;
    	// When doc has no bond sets the new set gets mode 2, and the RGB is copied only for mode
    	// 1.
    	if (doc.getBondSetSize() == 0) {
    		doc2.setBondSetColorMode(newSetSeq , 2);
    	} else {
    		doc2.setBondSetColorMode(newSetSeq , doc.getBondSetColorMode(d));
    	}
    	if (doc.getBondSetColorMode(d) == 1) {
    		doc2.setBondSetRGB(newSetSeq , doc.getBondSetRGB(d));
    	}
    	doc2.setBondSetThickness(newSetSeq , doc.getBondSetThickness(d));
    	mg.getBond(i).setSetSeq(newSetSeq);
    	// Later scans can start here because every lower number was found marked or was just
    	// claimed.
    	lastFree = newSetSeq;
    	seqIdMap[d] = newSetSeq;
    }
  }    
  /**
   * Sets match when their RGB values are equal and their fonts are both null or equal by equals.
   */
  private static boolean isSameAtomSet(MDocument doc, MDocument doc2, int sx, int sx2) {
    boolean f = false;
    if (doc.getAtomSetFont(sx) == null) {
    	if (doc2.getAtomSetFont(sx2) == null) {
    		f = true;
    	}
    } else {
    	f = doc.getAtomSetFont(sx).equals(doc2.getAtomSetFont(sx2));
    }
    return doc.getAtomSetRGB(sx) == doc2.getAtomSetRGB(sx2) && f;
  }
  private static void mergeAtomSets(MDocument doc, MDocument doc2) {    
    MoleculeGraph mg = doc.getMainMoleculeGraph();
    MoleculeGraph mg2 = doc2.getMainMoleculeGraph();
    // Unlike the bond pass, atom sets are merged only when doc2's atom set color mode has been
    // set.
    if (!doc2.isAtomSetColorModeSet()) {
    	return;
    }
    int seqIdMap[] = new int[64];
    int i;
    int j;
    int d;
    for (i = 0; i < seqIdMap.length; i++) {
    	seqIdMap[i] = -1;
    }
    int lastFree = 0;
    int newSetSeq;
    final boolean[] freeAtomSet = new boolean[64];
    //Collecting all atom set seqid in doc2
    for (i = 0; i < mg2.getAtomCount(); ++i) {
    	d = mg2.getAtom(i).getSetSeq();
      if (d >= 0) {
        freeAtomSet[d] = true;
      }
    }
    freeAtomSet[0] = true;  
    for (i = 0; i < mg.getAtomCount(); ++i) {
      d = mg.getAtom(i).getSetSeq();
      if (d <= 0) {
        continue;
      }
      if (seqIdMap[d] != -1) {
        mg.getAtom(i).setSetSeq(seqIdMap[d]);
        continue;
      }
      //Searching for the same set in doc2
      for (j = 0; j < doc2.getAtomSetSize() && seqIdMap[d] == -1; ++j) {
        //atom set properties compared
        if (isSameAtomSet(doc2, doc, j, d)) {
          // Matching follows the bond pass but uses isSameAtomSet, comparing doc2's set j with
          // doc's set d.
          seqIdMap[d] = j;
          mg.getAtom(i).setSetSeq(seqIdMap[d]);
        }
      }
      if (seqIdMap[d] != -1) {
        continue;
      }
      newSetSeq = -1;
      //Find free atom set seqid
      for (j = lastFree; j <= 63 && newSetSeq < 0; newSetSeq = freeAtomSet[j] ? -1 : j, j++) {
      }
      if (newSetSeq <= 0 || newSetSeq > 63) {
        continue;
      }
      //Add new set
      freeAtomSet[newSetSeq] = true;
      if (doc.getAtomSetSize() == 0) {
    	  doc2.setAtomSetColorMode(newSetSeq , 2);
      } else {
    	  doc2.setAtomSetColorMode(newSetSeq , doc.getAtomSetColorMode(d));
      }
      if (doc.getAtomSetColorMode(d) == 1) {
    	  doc2.setAtomSetRGB(newSetSeq , doc.getAtomSetRGB(d));
      }
      doc2.setAtomSetFont(newSetSeq , doc.getAtomSetFont(d));
      mg.getAtom(i).setSetSeq(newSetSeq);
      lastFree = newSetSeq;
      seqIdMap[d] = newSetSeq;
    }
  }

  //Copies the atom and bond set properties used in doc2's molecule into doc
  public static void copySets(MDocument doc , MDocument doc2) {
	  // Set numbers are kept rather than remapped, so doc's existing sets with those numbers
	  // receive doc2's properties.
	  if (doc2 == null) {
		  return;
	  }
	  MoleculeGraph mg = doc2.getMainMoleculeGraph();
	  int d;
	  for (int i = 0; i < mg.getAtomCount(); ++i) {
		  d = mg.getAtom(i).getSetSeq();
		  // Negative numbers are skipped, while 0 is copied like any other number.
		  if (d < 0) {
			  continue;
		  }
		  doc.setAtomSetColorMode(d , doc2.getAtomSetColorMode(d));
		  if (doc2.getAtomSetColorMode(d) == 1) {
			  doc.setAtomSetRGB(d , doc2.getAtomSetRGB(d));
		  }
		  doc.setAtomSetFont(d , doc2.getAtomSetFont(d));
	  }
	  for (int i = 0; i < mg.getBondCount(); ++i) {
		  d = mg.getBond(i).getSetSeq();
		  if (d < 0) {
			  continue;
		  }
		  doc.setBondSetColorMode(d , doc2.getBondSetColorMode(d));
		  if (doc2.getBondSetColorMode(d) == 1) {
			  doc.setBondSetRGB(d , doc2.getBondSetRGB(d));
		  }
		  doc.setBondSetThickness(d , doc2.getBondSetThickness(d));
	  }
  }
  public static void copyDefaultSetColor(MDocument doc2, Molecule mol) {
	  if (mol == null) {
		  return;
	  }
	  MDocument doc = mol.getDocument();
	  if (doc == null) {
		  // When mol has no document, one is built from mol so the defaults have a target.
		  doc = new MDocument(mol);
	  }
	  if (doc2 == null || !doc2.isAtomSetColorModeSet()) {
		  return;
	  }
	  // Only set 0 is copied, for both atoms and bonds, and the RGB only when the mode is 1.
	  doc.setAtomSetColorMode(0 , doc2.getAtomSetColorMode(0));
	  if (doc2.getAtomSetColorMode(0) == 1) {
		  doc.setAtomSetRGB(0, doc2.getAtomSetRGB(0));
	  }
	  doc.setAtomSetFont(0, doc2.getAtomSetFont(0));
	  doc.setBondSetColorMode(0, doc2.getBondSetColorMode(0));
	  if (doc2.getBondSetColorMode(0) == 1) {
		  doc.setBondSetRGB(0, doc2.getBondSetRGB(0));
	  }
	  doc.setBondSetThickness(0, doc2.getBondSetThickness(0));
  }
}
