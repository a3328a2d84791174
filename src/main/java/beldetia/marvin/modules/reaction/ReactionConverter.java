/*
 * Turns a structure into a reaction by making a chosen arrow the reaction arrow and splitting the
 * structure at that arrow's start and end points. The five-argument convertToReaction prepares a
 * document and an MRArrow, then hands them to a private instance. That instance's convertInternal
 * picks a path by the kind of the main graph: R-group, existing reaction, or plain molecule. The
 * one-argument form clones the molecule and finds the leftmost arrow itself. If the input was not
 * already a reaction, it also regroups components around "+" text boxes and then removes those
 * boxes.
 */
package beldetia.marvin.modules.reaction;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts any MoleculeGraph to RxnMolecule by setting the specified arrow as
 * reaction arrow.
 */
public class ReactionConverter 
{
	/**
	 * These fields hold the inputs of one conversion. Each instance is created inside
	 * convertToReaction and used for a single convertInternal call.
	 */
	private MRArrow arrow;	
	private MDocument document;
	private DPoint3 start;
	private DPoint3 end;
		
	private ReactionConverter(MDocument document, MRArrow arrow, DPoint3 start, DPoint3 end) {
		this.document 	= document;
		this.arrow		= arrow;
		this.start		= start;
		this.end		= end;
	}

	public static MoleculeGraph convertToReaction(MoleculeGraph molgraph, MPolyline arrow, DPoint3 start, DPoint3 end, int arrowtype) {
		MDocument doc = prepareDocument(molgraph);
		// If the polyline does not qualify as a reaction arrow, prepareMRArrow returns null.
		MRArrow mrarrow = prepareMRArrow(arrow, arrowtype);
		
		ReactionConverter conv = new ReactionConverter(doc, mrarrow, start, end);

		return conv.convertInternal();
	}

    public static Molecule convertToReaction(Molecule mol) {
        Molecule structure = mol.cloneMoleculeWithDocument();
        MPolyline arrow = findFirstArrow(structure);
        // When no candidate arrow exists, the clone is returned without conversion.
        if(arrow == null) return structure;
        structure = (Molecule) convertToReaction(structure,
                arrow, arrow.getPoint(0).getLocation(),
                arrow.getPoint(1).getLocation(), getType(arrow));
        // Merging and cleanup run only when RxnMolecule.getReaction finds no reaction for the
        // input, so the components of an existing reaction are not regrouped.
        if (RxnMolecule.getReaction(mol) == null) {
            RxnMolecule rxn = RxnMolecule.getReaction(structure);
            if (rxn != null) {
                // Plus-sign positions are read before cleanMDocument deletes the "+" boxes.
                // Calling them in the other order would give the merger an empty list.
                ReactionComponentMerger.mergeRelatedComponents(rxn, findPlusSignPositions(structure.getDocument()));
                cleanMDocument(structure.getDocument());
                if(!(arrow instanceof MRArrow)) {
                    // A plain polyline was replaced by a new MRArrow in prepareMRArrow, so the
                    // original polyline is taken out of the document.
                    structure.getDocument().removeObject(arrow);
                }
            }
        }
        return structure;
    }

    private static int getType(MPolyline arrow) {
        if (arrow instanceof MRArrow) {
            return ((MRArrow) arrow).getType();
        } else {
            return convertMPolyLineFlagToArrowType(arrow);
        }
    }

    private static int convertMPolyLineFlagToArrowType(MPolyline arrow) {
        // The flag at index 1 chooses the type. Only when it is 0x00 does the flag at index 0
        // matter. For example, flags (1, 0x00) give 1, (0, 0x08) give 2, and an unlisted index-1
        // flag gives 0.
        switch (arrow.getArrowFlags(1)) {
            case 0x00: return (arrow.getArrowFlags(0) == 1) ? 1 : 0;
            case 0x08: return 2;
            case 0x10: return 3;
            default: return 0;
        }
    }

    private static void cleanMDocument(MDocument document) {
        List<MObject> objectToRemove = collectObjectsToRemove(document);

        // Objects are collected first and removed afterwards, so indices do not shift while
        // getObject(i) is being iterated.
        for (MObject mo : objectToRemove) {
            document.removeObject(mo);
        }
    }

    private static List<MObject> collectObjectsToRemove(MDocument document) {
        List<MObject> objectToRemove = new ArrayList<MObject>();
        if(document == null) return objectToRemove;
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject mo = document.getObject(i);
            if (isForbidenMObject(mo)) {
                objectToRemove.add(mo);
            }
        }
        return objectToRemove;
    }

    private static boolean isForbidenMObject(MObject mo) {
        return isPlusSign(mo);
    }

    private static boolean isPlusSign(MObject mo) {
        // The text must equal "+" exactly; a box with surrounding spaces is not treated as a plus
        // sign.
        return mo instanceof MTextBox && ((MTextBox) mo).getText().equals("+");
    }

    private static MPolyline findFirstArrow(MoleculeGraph mg) {
        ArrowCollection arrowCollection = new ArrowCollection(mg);
        return arrowCollection.getFirstArrow();
    }

    private static MRArrow prepareMRArrow(MPolyline arrow, int arrowtype) {
		MRArrow mrarrow = null;
		// An MRArrow is reused as the same instance, and its type is overwritten. Any other
		// qualifying polyline gets a new MRArrow built on its first two points. Anything else
		// yields null.
		if (ArrowCollection.couldBeReactionArrow(arrow))
		{
			if (arrow instanceof MRArrow) {
				mrarrow = (MRArrow) arrow;
			} else {
				mrarrow = new MRArrow(arrow.getPoint(0), arrow.getPoint(1));				
			}

			mrarrow.setType(arrowtype);
		}

		return mrarrow;
	}

	private static MDocument prepareDocument(MoleculeGraph molgraph) {
		MDocument doc = null;
		// A graph without a document is wrapped in a new MDocument, which convertInternal then
		// reads its main graph from.
		if (molgraph.getDocument() == null)
		{
			doc = new MDocument(molgraph);
		} 
		else doc = molgraph.getDocument();

		return doc;
	}

    private MoleculeGraph convertInternal() {
        // This converts the document's main graph, which may not be the graph passed in if that
        // graph already belonged to a document.
        MoleculeGraph molgraph = document.getMainMoleculeGraph();

        DPoint3[] pts = new DPoint3[]{start,  end};

        if (molgraph instanceof RgMolecule)
        {
            molgraph  = convertRgMolecule(molgraph, pts);
        }
        else if (molgraph instanceof RxnMolecule)
        {
            molgraph = rebuildReaction(molgraph, pts);
        }
        else
        {
            molgraph = convertPlainMolecule(molgraph, pts);
        }
        return molgraph;
    }

    private static List<DPoint3> findPlusSignPositions(MDocument document) {
        List<DPoint3> plusSignPositions = new ArrayList<DPoint3>();
        if(document == null) return plusSignPositions;
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject mo = document.getObject(i);
            if (isPlusSign(mo)) {
                plusSignPositions.add(findPlusSignMidPointLocation((MTextBox) mo));
            }
        }
        return plusSignPositions;
    }

    private static DPoint3 findPlusSignMidPointLocation(MTextBox tb) {
        // alignment value 1: centered horizontally and vertically
        if (tb.getHorizontalAlignment() != 1
                || tb.getVerticalAlignment() != 1) {
            // Only center-aligned boxes are accepted, because the box center is then taken as the
            // sign's position. Any other alignment aborts the whole one-argument convertToReaction
            // call.
            throw new IllegalArgumentException("The '+' sign text boxes should be aligned to the center.");
        }
        DPoint3 result = new DPoint3();
        // calcCenter writes the center into result.
        tb.calcCenter(result, null);
        return result;
    }

    private MoleculeGraph convertPlainMolecule(MoleculeGraph molgraph, DPoint3[] pts) {
		RxnMolecule rxn = RxnMolecule.createReaction(molgraph, pts);
		// This path also copies the arrow's type onto the reaction and makes the new reaction the
		// document's main graph.
		rxn.setReactionArrow(arrow);
		rxn.setReactionArrowType(arrow.getType());
		
		document.setMainMoleculeGraph(rxn);		
		return rxn;
	}

	private MoleculeGraph rebuildReaction(MoleculeGraph molgraph, DPoint3[] pts) {
        RxnMolecule reaction = (RxnMolecule) molgraph;
        // An existing reaction is rebuilt in place with the new arrow points and the arrow's type.
        reaction.rebuildStructures(pts, arrow.getType());
        return reaction;
	}

	private MoleculeGraph convertRgMolecule(MoleculeGraph molgraph, DPoint3[] pts) {
		RgMolecule rgm = (RgMolecule) molgraph;
		Molecule root = rgm.getRoot();

		if (root instanceof RxnMolecule)
		{
			RxnMolecule rxnmol = (RxnMolecule) root;
			// A root that is already a reaction keeps its current arrow type; arrowtype is not
			// applied on this path.
			rxnmol.rebuildStructures(pts, rxnmol.getReactionArrowType());
		}
		else
		{
			RxnMolecule rxn = RxnMolecule.createReaction(root, pts);
			rxn.setReactionArrow(arrow);
			
			MDocument doc = rgm.getDocument();
			if (doc != null)
			{
				// Replaces the NoStructure objects in the R-group document with those found in the
				// new reaction's document.
				NoStructure.removeAllFromDocument(doc);
				List noses = NoStructure.getAllFromDocument(rxn.getDocument());
				for (int i = 0; i < noses.size(); i++) 
				{
					NoStructure nos = (NoStructure) noses.get(i);
					NoStructure.storeInDocument(nos, doc);
				}
			}
			
			// The new reaction becomes the R-group root, and the R-group itself is returned.
			rgm.setRoot(rxn);		
		}

		return rgm;
	}

}
