package beldetia.marvin.io.formats.abbrevgroup;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.fasta.DictionaryUtil;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Imports amino acids from the rows of the amino acid dictionary, one amino acid a line. A line
 * has tab-separated fields: the one- or three-letter name, the atoms, the bonds, and the atom of
 * each attachment point (at least two: the N terminus and the C terminus), in the form
 * {@link DictionaryUtil#readResidue} reads. The amino acid becomes an expanded
 * {@link AminoAcidSgroup} holding all atoms of the molecule.
 * <p>
 * Option "noLG": the attachment points are left without leaving groups. By default they get
 * their usual ones ({@link DictionaryUtil#addLeavingGroups}).
 */
public class AminoAcidImport extends MolImportModule {

    private MolInputStream inputStream;

    private boolean leavingGroups = true;

    @Override
    public void setOptions(String options) throws IllegalArgumentException {
        if (options == null || options.length() == 0) {
            return;
        }
        StringTokenizer st = new StringTokenizer(options, ",");
        while (st.hasMoreTokens()) {
            String option = st.nextToken().trim();
            if ("noLG".equals(option)) {
                leavingGroups = false;
            } else {
                throw new IllegalArgumentException("Unknown option \"" + option + "\"");
            }
        }
    }

    @Override
    public void initMolImport(MolInputStream minput) throws MolFormatException, IOException {
        inputStream = minput;
    }

    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        String line = inputStream.readLine();
        if (line == null) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(line, "\t");
        if (st.countTokens() < 5) {
            throw new MolFormatException("Amino acid needs a name, atoms, bonds and two attachment atoms: " + line);
        }
        String name = st.nextToken();
        String atoms = st.nextToken();
        String bonds = st.nextToken();
        String[] attachmentAtoms = new String[st.countTokens()];
        for (int i = 0; i < attachmentAtoms.length; i++) {
            attachmentAtoms[i] = st.nextToken();
        }
        AminoAcidSgroup sgroup = new AminoAcidSgroup(mol);
        if (name.length() == 1) {
            sgroup.setOneLetterName(name);
        } else {
            sgroup.setThreeLetterName(name);
        }
        DictionaryUtil.readResidue(mol, sgroup, atoms, bonds, attachmentAtoms);
        if (leavingGroups) {
            DictionaryUtil.addLeavingGroups(sgroup);
        }
        return true;
    }

    @Override
    public Molecule createMol() {
        return new Molecule();
    }
}
