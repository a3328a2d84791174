/*
 * Prints each read molecule to standard output as a 1-based counter, a tab and the molecule's
 * string form, then passes the whole map to the adaptor as separate structures, ignoring the
 * property container.
 */
package beldetia.common.swing.io.input.handler;

import beldetia.common.swing.io.FileContentAdaptor;
import beldetia.common.swing.io.input.InputHandler;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class ViewOpenInputHandler implements InputHandler {

    @Override
    public void handleInput(
            final FileContentAdaptor fileContentAdaptor,
            final Map<Integer, Molecule> molecules,
            final boolean structureOnly,
            final File file,
            final MPropertyContainer propertyContainer) {
        // molecules is dereferenced without a null check, so callers must pass a map, possibly
        // empty.
        int i = 0;
        for (final Iterator iter = molecules.values().iterator(); iter.hasNext();) {
            System.out.println((++i) + ":\t" + (Molecule) iter.next());
        }

        fileContentAdaptor.setMoleculesFromFile(file, molecules, structureOnly);
    }

}
