package beldetia.marvin.paint.internal.util.sgroup;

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

/**
 * Class with {@link SgroupBondEntity} and {@link MolBond} mapping.
 * <p>Only contained bond's can be marked.
 * <p>Also this class implements mapping entities to {@link MolBond} objects.
 * <p>If a bond will be replaced the corresponding entity will be replaced too.
 */
public class SgroupBondContainer implements MDocumentCloneable, Iterable<SgroupBondEntity> {

    /**
     * entities and bonds are parallel lists: the same index pairs an entity with its bond.
     * markedIndices holds positions into both.
     */
    private List<SgroupBondEntity> entities = new ArrayList<SgroupBondEntity>();
    private List<MolBond> bonds = new ArrayList<MolBond>();
    private Set<Integer> markedIndices = new HashSet<Integer>();

    /**
     * Add an {@link SgroupBondEntity} to the container and mark its {@link MolBond},
     * so you should call removeUnmarkedBonds() after adding all entities to remove
     * not-added bonds.
     * @param entity must not be null
     * @param bond must not be null
     */
    public void add(SgroupBondEntity entity, MolBond bond) {
        this.entities.add(entity);
        this.bonds.add(bond);
        // Bonds are matched by identity and the first match wins. Adding a bond that is already
        // present therefore marks the earlier position.
        mark(bond);
    }

    /**
     * @param entity
     * @return true if contained the entity
     */
    public boolean contains(SgroupBondEntity entity) {
        return entities.contains(entity);
    }

    @Override public Iterator<SgroupBondEntity> iterator() {
        return new SgroupBondContainerIterator();
    }

    private class SgroupBondContainerIterator implements Iterator<SgroupBondEntity> {

        private final Iterator<SgroupBondEntity> entitiesIt = entities.iterator();
        private final Iterator<MolBond> bondsIt = bonds.iterator();

        public SgroupBondContainerIterator() {

        }

        @Override public boolean hasNext() {
            return entitiesIt.hasNext();
        }

        /**
         * Both iterators advance together, so remove drops the matching entity and bond as a pair.
         */
        @Override public SgroupBondEntity next() {
            bondsIt.next();
            return entitiesIt.next();
        }

        @Override public void remove() {
            entitiesIt.remove();
            bondsIt.remove();
        }
    }

    /**
     * Resets the container.
     */
    public void clear() {
        entities.clear();
        bonds.clear();
        markedIndices.clear();
    }

    /**
     * Mark a contained {@link MolBond}.
     * Only marked bonds will be remained after removeUnmarkedBonds call.
     * @param bond
     */
    public void mark(MolBond bond) {
        int index = indexOfBond(bond);
        if (index < 0)
            throw new IllegalArgumentException("Only contained bonds can be marked.");
        this.markedIndices.add(index);
    }

    /*
     * Returns the index of a contained bond, -1 if not contains.
     */
    private int indexOfBond(MolBond bond) {

        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == bond) return i;
        }

        return -1;
    }

    /**
     * Removes all unmarked bonds.
     * @see #mark(MolBond)
     */
    public void removeUnmarkedBonds() {
        List<SgroupBondEntity> retainedEntities = new ArrayList<SgroupBondEntity>();
        List<MolBond> retainedBonds = new ArrayList<MolBond>();
        // Retained pairs are appended in the set's iteration order. Every marked index must be
        // below the current size.
        for(int index : markedIndices) {
            retainedEntities.add(entities.get(index));
            retainedBonds.add(bonds.get(index));
        }
        entities.clear();
        bonds.clear();
        entities.addAll(retainedEntities);
        bonds.addAll(retainedBonds);
        markedIndices.clear();
    }

    /**
     * Returns the number of stored {@link SgroupBondEntity} objects.
     */
    public int size() {
        return entities.size();
    }

    /**
     * Returns an entity object from the container.
     * @param index
     */
    public SgroupBondEntity get(int index) {
        return entities.get(index);
    }

    /**
     * Highlight bond based on its internal index.
     * If already highlighted then the others will be de-highlighted.
     */
    public void setHighLighted(int selectedIndex) {
        for (int i = 0; i < entities.size(); i++) {
            // An index outside the range clears every highlight.
            entities.get(i).setHighlighted(i == selectedIndex);
        }
    }

    /**
     * Gets the {@link MolBond} which corresponds to the {@link SgroupBondEntity} at the
     * same index position.
     * @param index
     * @throws IllegalArgumentException if the index is beyond the limits.
     */
    public MolBond getMolBond(int index) {

        if (index >= 0 && index < bonds.size()) {
            return bonds.get(index);
        }

        // On an empty container the message shows the range [0, -1].
        throw new IllegalArgumentException("You can only request indexes between [0, "
            + (bonds.size() - 1) + "] and you have requested: " + index);
    }

    /**
     * Replaces the entity at its index position based on the {@link MolBond} object.
     * The {@link MolBond} object here identifies the entity.
     * @param updated the stored entity will be replaced by this instance
     * @param originalBond the bond identifying the entity
     */
    public void updated(SgroupBondEntity updated, MolBond originalBond) {
        int index = indexOfBond(originalBond);
        if (index > -1) {
            // The replacement keeps the highlight state of the entity it replaces. The bond list
            // is left unchanged.
            updated.setHighlighted(this.entities.get(index).isHighlighted());
            this.entities.remove(index);
            this.entities.add(index, updated);
            markedIndices.add(index);
        }
    }

    /**
     * Returns true if the {@link MolBond} stored in the container.
     */
    public boolean contains(MolBond bond) {
        // Compared by identity, not equals.
        for (MolBond molbond : bonds) {
            if (molbond == bond) return true;
        }
        return false;
    }

    /**
     * Removes all {@link SgroupBondEntity} which is related to the
     * atom specified.
     * @param atom
     */
    public void removeAtom(MolAtom atom) {
        // Earlier marks are discarded. Only bonds touching neither end at the atom survive.
        markedIndices.clear();
        for(int i = 0; i < bonds.size(); i++) {
            MolBond part = bonds.get(i);
            if (part.getAtom1() != atom
                    && part.getAtom2() != atom) {
                markedIndices.add(i);
            }
        }
        removeUnmarkedBonds();
    }

    /**
     * Clones the container by copying the entities.
     */
    @Override
    public SgroupBondContainer clone() {
        try {
            SgroupBondContainer cloned = (SgroupBondContainer) super.clone();
            cloned.markedIndices = new HashSet<Integer>(markedIndices);
            cloned.entities = new ArrayList<SgroupBondEntity>(entities.size());
            for (SgroupBondEntity entity : entities) {
                cloned.entities.add(entity.clone());
            }

            // A new list holding the same bond objects: bonds are shared with the original while
            // entities are cloned.
            cloned.bonds = new ArrayList<MolBond>();
            for (MolBond bond : bonds) {
                cloned.bonds.add(bond);
            }
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private MoleculeGraph findMoleculeGraph(MDocument document) {
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject object = document.getObject(i);
            if (object instanceof MChemicalStruct) {
                // Only the first chemical struct is used, and its graph union is what bond
                // positions refer to. A document without one yields null, so both documents must
                // contain one here.
                return ((MChemicalStruct) object).getMoleculeGraph().getGraphUnion();
            }
        }
        return null;
    }

    @Override
    public void updateReferences(MDocument oldDocument,
						 MDocument newDocument) {
        MoleculeGraph oldMG = findMoleculeGraph(oldDocument);
        MoleculeGraph newMG = findMoleculeGraph(newDocument);
        markedIndices.clear();
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond oldMb = bonds.get(i);
            int ppos = oldMG.indexOf(oldMb);
            // Bonds missing from the old graph, or past the new graph's bond count, stay unmarked
            // and are dropped together with their entities.
            if(ppos > -1 && ppos < newMG.getBondCount()) {
                bonds.remove(i);
                // Replacing in place keeps each bond aligned with its entity.
                bonds.add(i, newMG.getBond(ppos));
                markedIndices.add(i);
            }
        }
        removeUnmarkedBonds();

        // Runs after pruning, so only entities whose bonds survived are updated.
        for(int i = 0; i < entities.size(); ++i) {
            SgroupBondEntity entity = entities.get(i);
            entity.updateReferences(oldDocument, newDocument);
        }

    }

    /**
     * Removes a single {@link MolBond} from the container. The corresponding
     * entity will be removed too.
     * @param bond
     */
    public void removeBond(MolBond bond) {
        int index = indexOfBond(bond);
        if (index > -1) {
            this.bonds.remove(index);
            this.entities.remove(index);
            Set<Integer> shifted = new HashSet<Integer>();
            for (int marked : markedIndices) {
                if (marked != index) shifted.add(marked > index ? marked - 1 : marked);
            }
            markedIndices = shifted;
        }
    }

    /**
     * Gets the index of the {@link SgroupBondEntity}
     * @param entity the stored entity
     * @return the index of the entity
     */
    public int indexOf(SgroupBondEntity entity) {
        // Matched with equals, unlike bonds, which are matched by identity.
        return entities.indexOf(entity);
    }
}
