package beldetia.struc.builders;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.graphical.GraphicalObjectBuilder;
import beldetia.core.builders.graphical.GraphicalReactionBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.builders.graphical.DefaultGraphicalObjectBuilder;

/**
 * Builds an {@link RxnMolecule}: each component builder adds its molecule when constructed, and
 * the arrow builder sets the reaction arrow.
 */
public class DefaultReactionBuilder implements GraphicalReactionBuilder<MolAtom, MolBond> {

    protected final RxnMolecule reaction;
    private final MDocument document;

    /**
     * @param reaction the reaction to fill
     * @param document the document holding the atom and bond sets
     */
    public DefaultReactionBuilder(RxnMolecule reaction, MDocument document) {
        this.reaction = reaction;
        this.document = document;
    }

    @Override
    public MoleculeBuilder<MolAtom, MolBond> createComponentBuilder(final ComponentType type) {
        return new DefaultMoleculeBuilder(new Molecule(), document) {
            @Override
            public <T> T construct() {
                T component = super.construct();
                // the component type codes of RxnMolecule follow ComponentType
                reaction.addComponent(molecule, type.ordinal());
                return component;
            }
        };
    }

    @Override
    public void setReactionType(ReactionType type) {
        reaction.setReactionArrowType(type.name());
    }

    @Override
    public GraphicalObjectBuilder createGraphicalBuilder() {
        return new DefaultGraphicalObjectBuilder(reaction);
    }

    @Override
    public StructureForBuilder construct() {
        reaction.setDim(2);
        return reaction;
    }
}
