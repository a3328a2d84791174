package beldetia.marvin.paint.internal;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

class AtomMapLabeller extends AtomLabelProp {

    @Override
    public boolean isVisible(MolAtom atom) {
        // A map number is not shown when the query label appears to contain it already.
        return atom.getAtomMap() != 0 && !hasMapNumberInQuery(atom) || atom.getReactionStereo() != 0;
    }

    /**
     * Appends a label that represents an atom map number or a stereochemistry marker for a reaction
     * center atom.
     * 
     * @param sb
     *            the string builder this label is appended to
     * @param atom
     *            the atom that we are looking for the label to be placed on
     * @param index unused
     */
    @Override
    public void appendLabel(StringBuilder sb, MolAtom atom, int index) {
        int mapNum = atom.getAtomMap();
        if (mapNum != 0 && !hasMapNumberInQuery(atom)) {
            sb.append(mapNum).append(";");
        }
        int stereochirality = atom.getReactionStereo();
        if (stereochirality != 0) {
            // Value 1 gives "Inv"; any other nonzero value gives "Ret".
            String mark = stereochirality == 1 ? "Inv" : "Ret";
            sb.append(mark).append(";");
        }
    }

    private boolean hasMapNumberInQuery(MolAtom atom) {
        String query = atom.getQueryLabel();
        // Holds when the second-to-last character is a digit and the label contains ':'.
        return query != null && query.length() >= 2 && Character.isDigit(query.charAt(query.length() - 2)) && query.lastIndexOf(':') != -1;
    }

    @Override
    public void setMol(MoleculeGraph mol) {
    }

}
