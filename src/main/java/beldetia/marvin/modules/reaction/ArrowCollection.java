/*
 * Gathers a structure's candidate reaction arrows once, when the object is built, and returns the
 * leftmost one on request. MRArrow objects are kept separate from other polylines that qualify as
 * arrows. getFirstArrow searches the MRArrow list whenever it is non-empty and uses the plain
 * polylines otherwise. If the graph has no document, both lists stay empty and getFirstArrow
 * returns null.
 */
package beldetia.marvin.modules.reaction;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;

import java.util.ArrayList;
import java.util.List;

public class ArrowCollection {
    private final MoleculeGraph graph;
    private final List<MPolyline> polylines;
    private final List<MRArrow> arrows;

    public ArrowCollection(MoleculeGraph molgraph) {
        this.graph = molgraph;
        this.polylines = new ArrayList<MPolyline>();
        this.arrows = new ArrayList<MRArrow>();

        collectArrows();
    }

    private void collectArrows() {
        MDocument doc = graph.getDocument();
        if (doc == null) return;
        for (MObject mObj : doc.getAllObjects()) {
            if (mObj instanceof MRArrow) {
                arrows.add((MRArrow) mObj);
            } else {
                // An MRArrow takes the first branch, so it never lands in both lists.
                if ((mObj instanceof MPolyline)
                    && couldBeReactionArrow((MPolyline) mObj)) 
                {
                    polylines.add((MPolyline) mObj);
                }
            }
        }
    }

    public MPolyline getFirstArrow() {
        // The MRArrow list is copied because a List<MRArrow> cannot be passed where a
        // List<MPolyline> is expected.
        return arrows.size()!=0 ? findLeftmostArrow(new ArrayList<MPolyline>(arrows)) : findLeftmostArrow(polylines);
    }

    private MPolyline findLeftmostArrow(List<MPolyline> arrows) {
        if (arrows.size() == 0)
            return null;
        MPolyline firstArrow = arrows.get(0);
        for(int i = 1; i < arrows.size(); i++) {
            MPolyline actual = arrows.get(i);
            // Only the x of each arrow's first point is compared, and a strict less-than keeps the
            // earlier arrow on ties. For example, start x values 2, 1, 1 select the second arrow.
            if(actual.getPoint(0).getLocation().x < firstArrow.getPoint(0).getLocation().x) {
                firstArrow = actual;
            }
        }
        return firstArrow;
    }


    public static boolean couldBeReactionArrow(MPolyline obj) {
    	if (obj instanceof MRArrow){
    		return true;
    	}
        // Polylines flagged as arrows qualify unless they are MEFlow objects.
        return obj.isArrow() && !(obj instanceof MEFlow);
    }

}
