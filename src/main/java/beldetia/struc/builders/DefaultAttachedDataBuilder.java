package beldetia.struc.builders;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link DataSgroup}, placed at absolute coordinates, under a parent S-group if one is
 * given.
 */
public class DefaultAttachedDataBuilder implements AttachedDataBuilder<MolAtom> {

    /** The query operators, by OperatorType. */
    private static final String[] OPERATORS = {"between", "contains", "like", ">=", "<=", "<>", ">", "<"};

    /** The DataSgroup context indices, by ContextType. */
    private static final int[] CONTEXTS = {0, 1, 2, 3, 5};

    private final Molecule molecule;
    private final Sgroup parent;
    private final DataSgroup data;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();

    /**
     * @param molecule the molecule
     * @param parent the S-group the data belongs to, or null
     */
    public DefaultAttachedDataBuilder(Molecule molecule, Sgroup parent) {
        this.molecule = molecule;
        this.parent = parent;
        this.data = new DataSgroup(molecule);
    }

    @Override
    public void setName(String name) {
        data.setFieldName(name);
    }

    @Override
    public void setValue(String value) {
        data.setData(value);
    }

    @Override
    public void setTag(char tag) {
        data.setTag(tag);
    }

    @Override
    public void setContext(ContextType context) {
        data.setContext(CONTEXTS[context.ordinal()]);
    }

    @Override
    public void setQueryOperator(OperatorType operator) {
        data.setQueryOp(OPERATORS[operator.ordinal()]);
    }

    @Override
    public void setCoordinates(double x, double y) {
        data.setX(x);
        data.setY(y);
    }

    @Override
    public void addAtom(MolAtom atom) {
        atoms.add(atom);
    }

    @Override
    public void add() {
        if (parent != null) {
            parent.addChildSgroup(data);
        }
        if (atoms.isEmpty()) {
            molecule.addSgroup(data, true);
        }
        for (MolAtom atom : atoms) {
            molecule.setSgroupParent(atom, data, true);
        }
    }
}
