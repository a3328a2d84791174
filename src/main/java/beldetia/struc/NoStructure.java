package beldetia.struc;

import beldetia.struc.util.MDocumentCloneable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a location on a document where no real structure is.
 * In reaction documents an empty component is created for it.
 * The structures are stored in the MDocument as a temporary object.
 *
 */
public class NoStructure {
    
    /**
     * Key of the MDocumentCloneable list from MDocument.
     */
    public static final String MDOCUMENT_STORAGE_KEY = "NoStructureList";
    private static final String LABEL = "\\bold{No Structure}";
    
    private DPoint3 atomicLocation;
    private boolean isSelected = false;
    private Molecule component = null;
        
    
    private Molecule getComponent() {
        return component;
    }
    
    private void setComponent(Molecule component) {
        this.component = component;
    }
    
    /**
     * Creates NoStructure without location.
     */
    public NoStructure() {  
    }
    
    /**
     * The point is kept by reference, not copied.
     */
    public NoStructure(DPoint3 atomicLocation) {
        this.atomicLocation = atomicLocation;
    }
    
    /**
     * Returns the location.
     */
    public DPoint3 getLocation() {
        // With a component, its location is returned and the stored point is ignored. Otherwise a
        // copy is returned, so callers cannot move this structure through it.
        if(getComponent()!=null){
            return getComponent().getLocation();
        }
        return this.atomicLocation == null ? null : new DPoint3(this.atomicLocation);
    }

    /**
     * Transforms the component, if any, and the location.
     */
    public void transform(CTransform3D transform) {
        // Both the component and the stored point are transformed, so getLocation stays consistent
        // whichever of them it reads.
        if(getComponent()!=null){
            getComponent().transform(transform);
        }
        if(this.atomicLocation != null){
            transform.transform(this.atomicLocation);
        }
    }
    
    /**
     * Returns the label for this structure.
     */
    public String getLabel() {
        return LABEL;
    }

    /**
     * Marks whether this structure is selected.
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * Returns whether this structure is selected.
     */
    public boolean isSelected() {
        return isSelected;
    }
    
    /**
     * List class implementing MDocumentCloneable to associate with MDocument list of NoStructure.
     */
    private static class NoStructureList extends ArrayList<NoStructure> implements MDocumentCloneable {
        
        private static final long serialVersionUID = 1L;
        
        /**
         * Returns a new list with copies of NoStructures with same location and selected set. 
         */
        @Override
        public MDocumentCloneable clone() {
            NoStructureList newList = new NoStructureList();
            for(NoStructure s : this) {
                // The copy takes getLocation, which is the component's location when there is one.
                // The component reference is shared with the original until updateReferences
                // rebinds it.
                NoStructure newStructure = new NoStructure(s.getLocation());
                newStructure.setSelected(s.isSelected);
                newStructure.setComponent(s.getComponent());
                newList.add(newStructure);
            }
            return newList;
        }
        
        @Override
        /**
         * Updates the structure references with references in the new document.
         * Does not change Location in 3D.
         */
        public void updateReferences(MDocument oldDocument, MDocument newDocument) {
            // Each structure is bound to the component at the same type and index in the new
            // reaction. Nothing changes when the old document holds no reaction.
            RxnMolecule oldRxn = getReactionFromDocument(oldDocument);
            if(oldRxn != null){
                for (int i = 0; i < this.size(); i++) {
                    NoStructure oldStructure = this.get(i);
                    
                    long componentID = oldRxn.getComponentID(oldStructure.getComponent());
                    
                    RxnMolecule newRxn = getReactionFromDocument(newDocument);
                    int compType = oldRxn.getComponentType(componentID);
                    int compIndex = oldRxn.getComponentIndex(componentID);
                    Molecule group = newRxn.getComponent(compType, compIndex);
                    oldStructure.setComponent(group);
                }
            }
        }
        
    }
    
    /**
     * Creates a no structure and stores it in the specified document at the specified location.
     * Stores the specified location also in the List.
     */
    public static NoStructure createInDocumentAt (DPoint3 location, MDocument document) { 
        NoStructureList list = getListFromDocument(document);
        NoStructure noStructure = new NoStructure(location);
        list.add(noStructure);
        // In reaction documents an empty component is added at the location, with its type decided
        // from the coordinates, and the reaction's structures are rebuilt.
        if(isReactionDocument(document)){    
            RxnMolecule rxn = getReactionFromDocument(document);
            int componentType = rxn.determineType(location.x, location.y, location.z);
            Molecule component = new Molecule();
            component.setLocation(location);
            rxn.addComponent(component, componentType);
            noStructure.setComponent(component);
            rxn.rebuildStructures();

            
        }
        // The list is stored back, which is needed when getListFromDocument created a new one.
        document.storeTemporayObject(MDOCUMENT_STORAGE_KEY,list);
        return noStructure;
    }

    /**
     * Stores the specified structure in the specified document.
     */
    public static void storeInDocument(NoStructure noStructure, MDocument document) {
        if(document == null || noStructure == null) return;
        NoStructureList list = getListFromDocument(document);
        list.add(noStructure);
        document.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);        
    }

    /**
     * Returns a list of structures associated with specified document.
     */
    public static List<NoStructure> getAllFromDocument(MDocument document) {
        return getListFromDocument(document);
    }

    /**
     * Returns the live stored list, so changes to it show in the document at once. With a null
     * document, or when nothing is stored yet, a new list is returned that is not attached to the
     * document until it is stored.
     */
    private static NoStructureList getListFromDocument(MDocument document){
        if(document == null){
            return new NoStructureList();
        }
        Object listO = document.getTemporaryObject(NoStructure.MDOCUMENT_STORAGE_KEY); 
        NoStructureList list = null;
        if(listO != null) {
            list = (NoStructureList) listO;
        }
        else {
            list = new NoStructureList();
        }
        return list;
    }
    
    static boolean hasNoStructureInDocument(MDocument doc){
        // Reads the stored list without creating one, so checking leaves the document unchanged.
        NoStructureList list = (doc != null) ? (NoStructureList) doc.getTemporaryObject(NoStructure.MDOCUMENT_STORAGE_KEY) : null; 
        return list != null && !list.isEmpty();
    }


    /**
     * Removes the specified no-structure from the specified MDocument.
     * If the document is RxnMolecule, removes the belonging component.
     */
    public static void removeFromDocument(NoStructure noStructure, MDocument document) {
        NoStructureList list = getListFromDocument(document);
        // The reaction component is removed only if the structure was in the list.
        if(list.remove(noStructure)) {
            if(isReactionDocument(document)){
                RxnMolecule rxn = getReactionFromDocument(document);
                long componentID = rxn.getComponentID(noStructure.getComponent());
                int compType = rxn.getComponentType(componentID);
                int compIndex = rxn.getComponentIndex(componentID);
                rxn.removeComponent(compType, compIndex);
            }
        }
        document.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }
    
    private static RxnMolecule getReactionFromDocument(MDocument document){
        Molecule primaryMol = document.getPrimaryMolecule();
        // A reaction held as the root of an RgMolecule is also found. Returns null when the
        // primary molecule holds no reaction.
        if(primaryMol instanceof RgMolecule){
            if(((RgMolecule)primaryMol).getRoot() instanceof RxnMolecule){
                return (RxnMolecule)((RgMolecule)primaryMol).getRoot();
            }
        }
        if(primaryMol instanceof RxnMolecule){
            return (RxnMolecule)primaryMol;
        }
        return null;
    }

    /**
     * Clears list of nostructure from specified document.
     * @see #MDOCUMENT_STORAGE_KEY
     */
    public static void removeAllFromDocument(MDocument document) {
        if(document == null) return;
        // In reactions every empty component is removed, not only those created for no-structures.
        if(isReactionDocument(document) ) {
            getReactionFromDocument(document).removeEmptyComponents();
        }
        document.removeTemporaryObject(NoStructure.MDOCUMENT_STORAGE_KEY);
    }

    /**
     * Adds all the selected nostructure in the fromDocument to the selectionDocument.
     *
     * @param fromDocument document to select from
     * @param selectionDocument document to store the selected nostructures in
     */
    public static void addToSelection(MDocument fromDocument, MSelectionDocument selectionDocument) {
    	if(fromDocument == null) return;
        if(selectionDocument == null) return;
    	NoStructureList list = getListFromDocument(fromDocument);
    	NoStructureList selectedList = new NoStructureList();
    	// The selected objects are shared with the source document, not copied, and they replace
    	// any list stored in selectionDocument.
    	for (NoStructure noStructure : list) {
			if(noStructure.isSelected){
				selectedList.add(noStructure);
			}
		}
    	selectionDocument.storeTemporayObject(NoStructure.MDOCUMENT_STORAGE_KEY, selectedList);
    }

    /**
     * Removes all selected nostructures from the specified document.
     */
    public static void removeSelectedFrom (MDocument document) {
    	removeSelectedFrom(document, true);
    }

    /**
     * Removes all unselected nostructures from the specified document.
     */
    public static void removeUnSelectedFrom (MDocument document) {
    	removeSelectedFrom(document, false);
    }

    /**
     * Removes all selected or unselected nostructures from the specified document.
     * 
     * @param selected if true then selected, otherwise unselected will be removed.
     */
    private static void removeSelectedFrom(MDocument document, boolean selected) {
    	if(document == null) return;
        NoStructureList list = getListFromDocument(document);
    	// The loop walks backwards because removeFromDocument removes from this same stored list,
    	// so the lower indexes stay valid after each removal.
    	for(int ii=list.size()-1; ii>=0; --ii) {
    		if(list.get(ii).isSelected == selected){
    			removeFromDocument(list.get(ii), document);
    		}
    	}
    	document.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }

    /**
     * Unselects all nostructures from the specified document.
     */
    public static void unSelectInDocument (MDocument document) {
        if(document == null) return;
        NoStructureList list = getListFromDocument(document);
        for(int ii=list.size()-1; ii>=0; --ii) {
            list.get(ii).setSelected(false);
        }
        document.storeTemporayObject(MDOCUMENT_STORAGE_KEY, list);
    }
    
    /**
     * Returns whether the primary molecule of the document is a reaction.
     */
    private static boolean isReactionDocument(MDocument document) {
        // The document must have a primary molecule.
        return document.getPrimaryMolecule().isReaction();
    }

}
