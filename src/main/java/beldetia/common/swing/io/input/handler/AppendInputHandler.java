/*
 * Appends the read molecules to the current content: a single molecule through appendMolecule,
 * several as one list through appendMolecules. structureOnly and the property container are
 * ignored.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppendInputHandler implements InputHandler {

    @Override
    public void handleInput(
            final FileContentAdaptor fileContentAdaptor,
            final Map<Integer, Molecule> molecules,
            final boolean structureOnly,
            final File file,
            final MPropertyContainer propertyContainer) {
        if (null != molecules && molecules.size() > 0) {
            // List order follows the map's value iteration, which for a HashMap is not guaranteed
            // to be key order.
            final List molList = new LinkedList(molecules.values());

            // only one molecule
            if (molList.size() == 1) {
                Molecule mol= (Molecule) molList.iterator().next();
                fileContentAdaptor.appendMolecule(mol);
            } else {
                // more molecules
                fileContentAdaptor.appendMolecules(molList);
            }
        }
        // Runs even when the map is null or empty, so the load directory is recorded for any
        // chosen file.
        fileContentAdaptor.setLoadCwdToUserSettings(file);
    }

}
