package beldetia.common.swing.io;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The content that a file is loaded into, implemented by the panels. The input handlers decide
 * which of these methods a load calls.
 */
public interface FileContentAdaptor {

    /**
     * Adds a molecule to the current content.
     */
    void appendMolecule(Molecule mol);

    /**
     * Adds molecules to the current content.
     */
    void appendMolecules(List<Molecule> mols);

    /**
     * Remembers the directory of a loaded file as the next directory to load from.
     */
    void setLoadCwdToUserSettings(File file);

    /**
     * Replaces the content with one molecule read from a file.
     */
    void setMoleculeFromFile(File file, Molecule mol);

    /**
     * Replaces the content with the molecules read from a file, keyed by their record index.
     *
     * @param structureOnly true when the whole file was read, false when records were chosen
     */
    void setMoleculesFromFile(File file, Map<Integer, Molecule> molecules, boolean structureOnly);

    /**
     * Applies the GUI properties stored in a loaded file; null if it had none.
     */
    void setLoadedGUIProperties(MPropertyContainer props);
}
