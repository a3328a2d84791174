/*
 * Replaces the current content with the read molecules. With structureOnly set, all molecules are
 * arranged and fused into a single molecule; otherwise the map is passed on as separate
 * structures. Nothing is set, GUI properties included, when the map is null or empty.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.core.util.GeomUtil;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;
import beldetia.util.iterator.MoleculeIteratorFactory;

import java.io.File;
import java.util.Map;

public class OpenInputHandler implements InputHandler {

    @Override
    public void handleInput(
            final FileContentAdaptor fileContentAdaptor,
            final Map<Integer, Molecule> molecules,
            final boolean structureOnly,
            final File file,
            final MPropertyContainer propertyContainer) {

        if (null != molecules && molecules.size() != 0) {

            // whole file - set as a single structure
            if (structureOnly) {
                fileContentAdaptor.setMoleculeFromFile(file, fuseMolecules(molecules));
            } else {
                // structureOnly is always false on this branch.
                fileContentAdaptor.setMoleculesFromFile(file, molecules, structureOnly);
            }

            fileContentAdaptor.setLoadedGUIProperties(propertyContainer);
        }

    }

    private Molecule fuseMolecules(final Map<Integer, Molecule> molecules) {
        final MoleculeIterator iterator = MoleculeIteratorFactory.createMoleculeIterator(arrangedMolecules(molecules));

        // The first molecule becomes the result and is modified in place; each later one is fused
        // into it together with its document's sets.
        final Molecule molecule = iterator.next();

        while (iterator.hasNext()) {
            final Molecule toFuse = iterator.next();
            molecule.fuse(toFuse, false);
            MDocumentUtil.fuseSets(molecule.getDocument(), toFuse.getDocument());

        }

        return molecule;
    }

    private Molecule[] arrangedMolecules(final Map<Integer, Molecule> molecules) {
        // Order follows the map's value iteration, not necessarily key order; a single molecule is
        // returned without being moved.
        final Molecule[] molArray = molecules.values().toArray(new Molecule[0]);

        if (molArray.length > 1) {
            // arange the molecules side by side
            GeomUtil.arrangeMolecules(molArray, 2, -1);
        }

        return molArray;
    }

}
