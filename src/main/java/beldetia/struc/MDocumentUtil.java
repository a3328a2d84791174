package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.util.MDocumentCloneable;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

/**
 * Gives access to a document's temporary objects through a wrapper object.
 */
public class MDocumentUtil implements Serializable {
    private static final long serialVersionUID = 12600100100892L;
    
	private final MDocument doc;
	
    public MDocumentUtil(MDocument doc) {
        super();
        this.doc = doc;
    }
    
    /**
     * Get a previously stored object.
     * @param id the ID of the object
     * @return the object
     * @see #storeTemporaryObject(String,MDocumentCloneable)
     */
    public MDocumentCloneable getTemporaryObject(String id){
        return doc.getTemporaryObject(id);
    }
    
    /**
     * Used for storing a BeldeTia String-Object pair.
     * @param id a String id.
     * @param o a BeldeTia object that has to be cloned every time a deep copy
     * of the mdocument containing the pair is needed
     * @see #getTemporaryObject(String)
     */    
    public void storeTemporaryObject(String id,MDocumentCloneable o) {
        doc.storeTemporayObject(id,o);
    }

    /**
     * Find the document whose internal ChemStruct contains this MolAtom. 
     */
    public static MDocument getDocumentOfAtom (final MolAtom ma) {
        MDocument mdoc = null;
        // An atom with no parent graph has no document.
        if (ma.getParent() == null)
            return null;
        
        MoleculeGraph molgraph = ma.getParent();
        mdoc = molgraph.getDocument();
        if (mdoc == null) {
            // Without a parent graph a new transient MDocument is created, just so
            // MChemicalStruct objects can be accessed by a MoleculeGraph instance
            mdoc = molgraph.getParent() != null ? molgraph.getParent().getDocument()
                    : new MDocument(ma.getParent());
            
            // Reached when the parent graph exists but has no document.
            if (mdoc == null)
                mdoc = new MDocument(ma.getParent().getParent());
        }
        return mdoc;
    }

    /**
     * Get the MChemicalStruct associated with a MoleculeGraph. 
     * If there are more MChemicalStructs, then the first occurrance is returned.
     *
     * @param mdoc  the document holding the MChemicalStructs
     * @param mg  the MoleculeGraph
     * @return  the MChemicalStruct associated with the molecule graph, or null
     */
    public static MChemicalStruct getMChemicalStruct(MDocument mdoc, MoleculeGraph mg) {
        // Matches the graph by identity, not by equals.
        for(MObject mobj : mdoc.objects) {
            if (mobj instanceof MChemicalStruct && ((MChemicalStruct)mobj).getMoleculeGraph() == mg) {
                return (MChemicalStruct)mobj;
            }
        }
        return null;
    }    
    
    /**
     * Fuses the atom and bond set coloring of the source document into the
     * target document, remapping set indices where the coloring differs.
     */
    public static void fuseColoring(MDocument tgt, MDocument src) {
        // Changes the set sequence numbers of atoms and bonds in src's main graph. A src set whose
        // coloring already matches the target at the same index keeps its number. Any other set
        // gets a fresh target index with copied settings.
        MoleculeGraph mgraph = src.getMainMoleculeGraph();
        HashMap<Integer, Integer> atomSets = new HashMap<Integer, Integer>();
        for (MolAtom atom : mgraph.getAtomArray()) {
            int srct = atom.getSetSeq();        // 0 means no coloring
            // The mapping is built in a full pass before any atom is rewritten. The containsKey
            // check makes each source set allocate only one target index, even when many atoms
            // share it.
            if (srct != 0 && !atomSets.containsKey(srct)) {
                if (!isSameAtomColoring(tgt, src, srct)) {
                    int tgtt = tgt.getFreeAtomSetIndex();
                    tgt.setAtomSetColorMode(tgtt, src.getAtomSetColorMode(srct));
                    tgt.setAtomSetFont(tgtt, src.getAtomSetFont(srct));
                    if (src.getAtomSetColorMode(srct) == MDocument.SETCOLOR_SPECIFIED) {
                        tgt.setAtomSetRGB(tgtt, src.getAtomSetRGB(srct));
                    }
                    atomSets.put(srct, tgtt);
                }
            }
        }

        for (MolAtom atom : mgraph.getAtomArray()) {
            int srct = atom.getSetSeq();        // 0 means no coloring
            if (srct != 0 && atomSets.containsKey(srct)) {
                atom.setSetSeq(atomSets.get(srct));
            }
        }
        atomSets.clear();

        HashMap<Integer, Integer> bondSets = new HashMap<Integer, Integer>();
        for (MolBond bond : mgraph.getBondArray()) {
            int srct = bond.getSetSeq();        // 0 means no coloring
            if (srct != 0 && !bondSets.containsKey(srct)) {
                if (!isSameBondColoring(tgt, src, srct)) {
                    int tgtt = tgt.getFreeBondSetIndex();
                    tgt.setBondSetColorMode(tgtt, src.getBondSetColorMode(srct));
                    tgt.setBondSetThickness(tgtt, src.getBondSetThickness(srct));
                    if (src.getBondSetColorMode(srct) == MDocument.SETCOLOR_SPECIFIED) {
                        tgt.setBondSetRGB(tgtt, src.getBondSetRGB(srct));
                    }
                    bondSets.put(srct, tgtt);
                }
            }
        }

        for (MolBond bond : mgraph.getBondArray()) {
            int srct = bond.getSetSeq();        // 0 means no coloring
            if (srct != 0 && bondSets.containsKey(srct)) {
                bond.setSetSeq(bondSets.get(srct));
            }
        }
    }    

    /**
     * Sets the color and font of the atoms and bonds of the first document
     * based on the second one
     * 
     * @param first .MDocument that is going to receive colors based on the other
     * @param second .MDocument that provides the color information
     */
    public static void fuseSets(final MDocument first, final MDocument second) {
        if (first == null || second == null) 
            return;
                
        // Copies index by index without remapping. Default values (mode 0, null color, RGB -1,
        // null font, thickness 0) leave first unchanged.
        for (int i = 0; i < second.getAtomSetSize(); ++i) {
            int mode = second.getAtomSetColorMode(i);
            if (mode != 0)
                first.setAtomSetColorMode(i, mode);
            
            Color c = second.getAtomSetColor(i);
            if (c != null) {
                first.setAtomSetRGB(i, c.getRGB());
            }
            
            // Applied after the Color, so an explicit RGB other than -1 wins.
            mode = second.getAtomSetRGB(i);
            if (mode != -1) {
                first.setAtomSetRGB(i, mode);
            }
            
            MFont f = second.getAtomSetFont(i);
            if (f != null) {
                first.setAtomSetFont(i, f);
            }

        }
        
        for (int i = 0; i < second.getBondSetSize(); ++i) {
            int mode = second.getBondSetColorMode(i);
            if (mode != 0)
                first.setBondSetColorMode(i, mode);
            
            Color c = second.getBondSetColor(i);
            if (c != null) {
                first.setBondSetRGB(i, c.getRGB());
            }
            
            mode = second.getBondSetRGB(i);
            if (mode != -1) {
                first.setBondSetRGB(i, mode);
            }
            
            double f = second.getBondSetThickness(i);
            if (f != 0) {
                first.setBondSetThickness(i, f);
            }
            
        }
    }

    /**
     * Compares both documents at the same index srct.
     */
    private static boolean isSameAtomColoring(MDocument tgt, MDocument src, int srct) {
        boolean same = true;
        same = same & (tgt.getAtomSetColorMode(srct) == src.getAtomSetColorMode(srct));
        same = same & Objects.equals(tgt.getAtomSetFont(srct), src.getAtomSetFont(srct));
        same = same & (tgt.getAtomSetRGB(srct) == src.getAtomSetRGB(srct));
        return same;
    }

    private static boolean isSameBondColoring(MDocument tgt, MDocument src, int srct) {
        boolean same = true;
        same = same & (tgt.getBondSetColorMode(srct) == src.getBondSetColorMode(srct));
        same = same & (tgt.getBondSetThickness(srct) == src.getBondSetThickness(srct));
        same = same & (tgt.getBondSetRGB(srct) == src.getBondSetRGB(srct));
        return same;
    }

}
