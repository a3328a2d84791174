/*
 * Pairs amino-acid bond entities by position with the MolBond each one draws, using two parallel
 * lists that the mutators change together so that index i of one belongs with index i of the
 * other. A set of marked positions drives removal: callers mark what should survive, and
 * removeUnmarkedBonds drops the rest. removeAtom and updateReferences reuse that pattern
 * internally. Bonds are found by identity and entities by their equals method, and clone and
 * updateReferences let the container follow a copied document.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.util.MDocumentCloneable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AminoAcidBondContainer implements MDocumentCloneable, Iterable<AminoAcidBondEntity> {

    private List<AminoAcidBondEntity> entities;
    private List<MolBond> bonds;
    /**
     * Positions in the lists that the next removeUnmarkedBonds call will keep.
     */
    private Set<Integer> markedIndices;

    public AminoAcidBondContainer() {
        this.entities = new ArrayList<AminoAcidBondEntity>();
        bonds = new ArrayList<MolBond>();
        markedIndices = new HashSet<Integer>();
    }
    
    /**
     * Marks the new pair at once, so a later removeUnmarkedBonds keeps it; if the same bond object
     * is already present, the identity lookup marks the earlier position instead.
     */
    public void add(AminoAcidBondEntity entity, MolBond bond) {
        entities.add(entity);
        bonds.add(bond);
        mark(bond);
    }
    
    public boolean contains(AminoAcidBondEntity entity) {
        return entities.contains(entity);
    }
    
    @Override
    public Iterator<AminoAcidBondEntity> iterator() {
        return new AminoAcidBondContainerIterator();
    }
    
    public void clear() {
        entities.clear();
        bonds.clear();
        markedIndices.clear();
    }
    
    /**
     * Throws IllegalArgumentException when the bond is not in the container, so only existing
     * positions can enter the mark set.
     */
    public void mark(MolBond bond) {
        int targetIdx = indexOfBond(bond);
        if (targetIdx < 0) {
            throw new IllegalArgumentException("Only contained bonds can be marked.");
        }
        markedIndices.add(targetIdx);
    }
    
    private int indexOfBond(MolBond bond) {
        for (int i = 0; i < bonds.size(); ++i) {
            if (bonds.get(i) == bond) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example with four pairs and marks {0, 2}: positions 3 and 1 are removed, and the old pairs 0
     * and 2 end up at 0 and 1. The marks are then cleared, so survivors must be marked again
     * before the next call.
     */
    public void removeUnmarkedBonds() {
        // Iterate backwards so the marked indices keep referring to the original positions.
        for (int target = entities.size() - 1; target >= 0; --target) {
            if (!markedIndices.contains(target)) {
                entities.remove(target);
                bonds.remove(target);
            }
        }
        markedIndices.clear();
    }

    public int size() {
        return entities.size();
    }

    public AminoAcidBondEntity get(int target) {
        return entities.get(target);
    }

    /**
     * Highlights only the entity at the given index and clears every other one; an index outside
     * the list clears all of them.
     */
    public void setHighLighted(int index) {
        for (int i = 0; i < entities.size(); ++i) {
            entities.get(i).setHighlighted(i == index);
        }
    }

    public MolBond getMolBond(int index) {
        // On an empty container the message shows the range as [0, -1].
        if (index < 0 || index >= bonds.size()) {
            throw new IllegalArgumentException("You can only request indexes between [0, "
                    + (bonds.size() - 1) + "] and you have requested: " + index);
        }
        return bonds.get(index);
    }

    /**
     * Replaces the entity paired with the given bond, keeping that position's highlight flag and
     * marking it to survive; the bond list is unchanged, and nothing happens if the bond is not
     * contained.
     */
    public void updated(AminoAcidBondEntity newEntry, MolBond toInsertAt) {
        int current = indexOfBond(toInsertAt);
        if (current > -1) {
            newEntry.setHighlighted(entities.get(current).isHighlighted());
            entities.remove(current);
            entities.add(current, newEntry);
            markedIndices.add(current);
        }
    }

    public boolean contains(MolBond bond) {
        for (MolBond o : bonds) {
            if (o == bond) {
                return true;
            }
        }
        return false;
    }

    /**
     * Discards any earlier marks, marks every bond that does not touch the atom, and lets
     * removeUnmarkedBonds drop the pairs that do.
     */
    public void removeAtom(MolAtom atom) {
        markedIndices.clear();
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond bond = bonds.get(i);
            if (bond.getAtom1() != atom && bond.getAtom2() != atom) {
                markedIndices.add(i);
            }
        }
        removeUnmarkedBonds();
    }
    
    /**
     * Entities and marks are copied, entities by cloning each one, but the new bond list holds the
     * same MolBond objects as this one.
     */
    @Override
    public AminoAcidBondContainer clone() {
        try {
            AminoAcidBondContainer ret = (AminoAcidBondContainer) super.clone();
            ret.markedIndices = new HashSet<Integer>(markedIndices);
            ret.entities = new ArrayList<AminoAcidBondEntity>(entities.size());
            for (AminoAcidBondEntity it : entities) {
                ret.entities.add(it.clone());
            }
            ret.bonds = new ArrayList<MolBond>();
            for (MolBond it : bonds) {
                ret.bonds.add(it);
            }
            return ret;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Advances both list iterators in step, so remove drops an entity and its bond together and
     * the lists stay aligned.
     */
    private class AminoAcidBondContainerIterator implements Iterator<AminoAcidBondEntity> {

        private final Iterator<AminoAcidBondEntity> entityIterator;
        private final Iterator<MolBond> bondIterator;
        
        public AminoAcidBondContainerIterator() {
            this.entityIterator = entities.iterator();
            this.bondIterator = bonds.iterator();
        }
        
        @Override
        public boolean hasNext() {
            return entityIterator.hasNext();
        }

        @Override
        public AminoAcidBondEntity next() {
            bondIterator.next();
            return entityIterator.next();
        }

        @Override
        public void remove() {
            entityIterator.remove();
            bondIterator.remove();
        }
    }

    /**
     * Uses the graph union of the first MChemicalStruct in the document, or null if there is none.
     */
    private MoleculeGraph findGraphUnion(MDocument document) {
        for (int i = 0; i < document.getObjectCount(); ++i) {
            MObject o = document.getObject(i);
            if (o instanceof MChemicalStruct) {
                return ((MChemicalStruct) o).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    /**
     * Both documents must contain an MChemicalStruct, otherwise the null graph union makes indexOf
     * throw a NullPointerException. Each bond is swapped for the bond at the same index in the new
     * graph union. Pairs whose bond is not in the old graph, or whose index is beyond the new bond
     * count, stay unmarked and are removed before each entity updates its own atoms.
     */
    @Override
    public void updateReferences(MDocument oldDoc, MDocument newDoc) {
        MoleculeGraph oldGraphUnion = findGraphUnion(oldDoc);
        MoleculeGraph newGraphUnion = findGraphUnion(newDoc);
        
        markedIndices.clear();
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond oldBondRef = bonds.get(i);
            int idx = oldGraphUnion.indexOf(oldBondRef);
            if (idx > -1 && idx < newGraphUnion.getBondCount()) {
                bonds.remove(i);
                bonds.add(i, newGraphUnion.getBond(idx));
                markedIndices.add(i);
            }
        }
        removeUnmarkedBonds();
        
        for (int i = 0; i < entities.size(); ++i) {
            entities.get(i).updateReferences(oldDoc, newDoc);
        }
    }

    /**
     * Removes only the first pair holding this exact bond, drops its mark and moves higher marks
     * down by one; for example, marks {1, 3, 4} with i = 3 become {1, 3}.
     */
    public void removeBond(MolBond bond) {
        for (int i = 0; i < bonds.size(); ++i) {
            if (bond == bonds.get(i)) {
                bonds.remove(i);
                entities.remove(i);
                Set<Integer> shifted = new HashSet<Integer>();
                for (int marked : markedIndices) {
                    if (marked != i) shifted.add(marked > i ? marked - 1 : marked);
                }
                markedIndices = shifted;
                break;
            }
        }
    }

    /**
     * Uses the entity's equals method, so any entity with the same type and end atoms matches.
     */
    public int indexOf(AminoAcidBondEntity entity) {
        return this.entities.indexOf(entity);
    }
}
