package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports CXSMILES and CXSMARTS: a SMILES or SMARTS string, a blank and an extension block between
 * '|' characters. The block holds comma separated fields, each known by its start:
 * "(x,y,z;...)" coordinates, "$label;...$" atom labels ("_R1" makes an R-atom),
 * "$_AV:value;...$" atom values, "^1:0,2" radicals (^1 to ^7), "a:", "o1:" and "&amp;1:"
 * enhanced stereo groups, and "wU:" and "wD:" wedges given as "atom.bond". Atoms and bonds are
 * counted from 0 in the order of the string; in a reaction the reactants come first, then the
 * agents and the products. Other fields are skipped.
 */
public class CxsmilesImport extends SmilesImport {

    /**
     * CXSMILES radical codes 1 to 7 in the codes of MolAtom.setRadical.
     */
    private static final int[] RADICALS = {0, 1, 2, 6, 10, 3, 7, 11};

    /**
     * start is the index after the opening '|'. Returns the index of the closing '|', or start
     * when the string has no block.
     */
    @Override
    int readExtension(int start, String s, Molecule molecule) throws IOException {
        if (start < 1 || s.charAt(start - 1) != '|' || stringLength > start - 1
                || s.substring(stringLength, start - 1).trim().length() != 0) {
            return start;
        }
        int end = s.indexOf('|', start);
        if (end < 0) {
            throw new MolFormatException("Unterminated CXSMILES extension in " + s);
        }
        List<Molecule> parts = new ArrayList<Molecule>();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        List<MolBond> bonds = new ArrayList<MolBond>();
        collect(molecule, parts, atoms, bonds);
        int[] parities = new int[molecule.getAtomCount()];
        for (int k = 0; k < parities.length; k++) {
            parities[k] = molecule.getAtom(k).getFlags() & 7;
        }
        int dim = 0;
        boolean wedges = false;
        int pos = start;
        try {
            while (pos < end) {
                char c = s.charAt(pos);
                if (c == ',') {
                    pos++;
                } else if (c == '(') {
                    int close = s.indexOf(')', pos);
                    dim = readCoordinates(s.substring(pos + 1, close), atoms);
                    pos = close + 1;
                } else if (c == '$') {
                    int close = s.indexOf('$', pos + 1);
                    readLabels(s.substring(pos + 1, close), atoms);
                    pos = close + 1;
                } else if (c == '^' && pos + 2 < end && s.charAt(pos + 2) == ':') {
                    int radical = RADICALS[Math.min(Math.max(s.charAt(pos + 1) - '0', 0), 7)];
                    List<int[]> items = new ArrayList<int[]>();
                    pos = readList(s, pos + 3, end, items);
                    for (int[] item : items) {
                        atoms.get(item[0]).setRadical(radical);
                    }
                } else if (s.startsWith("wU:", pos) || s.startsWith("wD:", pos)) {
                    int stereo = s.charAt(pos + 1) == 'U' ? MolBond.UP : MolBond.DOWN;
                    List<int[]> items = new ArrayList<int[]>();
                    pos = readList(s, pos + 3, end, items);
                    for (int[] item : items) {
                        MolBond bond = bonds.get(item[1]);
                        if (bond.getAtom1() != atoms.get(item[0])) {
                            bond.swap();
                        }
                        bond.setFlags(stereo, MolBond.WEDGE_MASK);
                        wedges = true;
                    }
                } else if (c == 'a' && s.startsWith(":", pos + 1) || c == 'o' || c == '&') {
                    int colon = s.indexOf(':', pos);
                    int type = c == 'a' ? 1 : c == 'o' ? 2 : 3;
                    int number = c == 'a' ? 0 : Integer.parseInt(s.substring(pos + 1, colon));
                    List<int[]> items = new ArrayList<int[]>();
                    pos = readList(s, colon + 1, end, items);
                    for (int[] item : items) {
                        atoms.get(item[0]).setStereoGroupType(type);
                        atoms.get(item[0]).setStereoGroupNumber(number);
                    }
                } else {
                    // a field this import does not read
                    int comma = s.indexOf(',', pos + 1);
                    pos = comma >= 0 && comma < end ? comma + 1 : end;
                }
            }
        } catch (RuntimeException e) {
            throw new MolFormatException("Error in CXSMILES extension at character " + (pos + 1) + " of " + s, e);
        }
        if (dim != 0) {
            for (Molecule part : parts) {
                part.setDim(dim);
            }
            molecule.setDim(dim);
            // In 2D the parities of the string are kept by wedges, unless the block gave them.
            if (dim == 2 && !wedges && parts.size() == 1 && hasParity(parities)) {
                molecule.setParity(parities);
            }
        }
        return end;
    }

    private static boolean hasParity(int[] parities) {
        for (int k = 0; k < parities.length; k++) {
            if (parities[k] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Molecule molecule, List<Molecule> parts, List<MolAtom> atoms, List<MolBond> bonds) {
        RxnMolecule rxn = RxnMolecule.getReaction(molecule);
        if (rxn != null) {
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int t = 0; t < types.length; t++) {
                for (int k = 0; k < rxn.getComponentCount(types[t]); k++) {
                    collect(rxn.getComponent(types[t], k), parts, atoms, bonds);
                }
            }
            return;
        }
        parts.add(molecule);
        for (int k = 0; k < molecule.getAtomCount(); k++) {
            atoms.add(molecule.getAtom(k));
        }
        for (int k = 0; k < molecule.getBondCount(); k++) {
            bonds.add(molecule.getBond(k));
        }
    }

    /**
     * "x,y,z;x,y,z" with empty numbers for 0. Returns 3 when a z is not 0, else 2.
     */
    private static int readCoordinates(String text, List<MolAtom> atoms) {
        String[] points = text.split(";", -1);
        int dim = 2;
        for (int k = 0; k < points.length && k < atoms.size(); k++) {
            String[] xyz = points[k].split(",", -1);
            double[] values = new double[3];
            for (int n = 0; n < 3 && n < xyz.length; n++) {
                values[n] = xyz[n].trim().length() == 0 ? 0 : Double.parseDouble(xyz[n]);
            }
            atoms.get(k).setXYZ(values[0], values[1], values[2]);
            if (values[2] != 0) {
                dim = 3;
            }
        }
        return dim;
    }

    /**
     * "label;label" for the atoms in order; "_AV:" starts atom values. An empty label leaves the
     * atom alone, "_R1" makes R-atom 1, and a label on an any atom makes a pseudo atom.
     */
    private static void readLabels(String text, List<MolAtom> atoms) {
        boolean values = text.startsWith("_AV:");
        String[] labels = (values ? text.substring(4) : text).split(";", -1);
        for (int k = 0; k < labels.length && k < atoms.size(); k++) {
            String label = labels[k];
            MolAtom atom = atoms.get(k);
            if (label.length() == 0) {
                continue;
            } else if (values) {
                atom.setExtraLabel(label);
            } else if (label.startsWith("_R") && label.length() > 2 && Character.isDigit(label.charAt(2))) {
                atom.setAtno(134);
                atom.setRgroup(Integer.parseInt(label.substring(2)));
            } else {
                if (atom.getAtno() == 131) {
                    atom.setAtno(136);
                }
                atom.setAliasstr(label);
            }
        }
    }

    /**
     * Reads "1,2.3,4" from pos: items of one or two numbers, the second after '.'. A comma not
     * followed by a digit ends the list. Returns the index after the list.
     */
    private static int readList(String s, int pos, int end, List<int[]> items) {
        while (pos < end && Character.isDigit(s.charAt(pos))) {
            int dot = pos;
            while (dot < end && Character.isDigit(s.charAt(dot))) {
                dot++;
            }
            int first = Integer.parseInt(s.substring(pos, dot));
            int second = -1;
            pos = dot;
            if (pos < end && s.charAt(pos) == '.') {
                for (pos++; pos < end && Character.isDigit(s.charAt(pos)); pos++) {}
                second = Integer.parseInt(s.substring(dot + 1, pos));
            }
            items.add(new int[] {first, second});
            if (pos + 1 < end && s.charAt(pos) == ',' && Character.isDigit(s.charAt(pos + 1))) {
                pos++;
            }
        }
        return pos;
    }
}
