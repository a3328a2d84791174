package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.math.BigDecimal;
import java.util.List;

/**
 * Exporter for CXSMILES and CXSMARTS: the SMILES or SMARTS string, a blank and an extension block
 * between '|' characters, as {@link CxsmilesImport} reads it. The block holds comma separated
 * fields: "(x,y,z;...)" coordinates, "$label;...$" atom labels ("_R1" for R-atoms, the alias of
 * a pseudo atom), "$_AV:value;...$" atom values, "^1:0,2" radicals and "a:", "o1:" and "&amp;1:"
 * enhanced stereo groups. Atoms are counted from 0 in the order of the string. A molecule with
 * nothing to write gets no block.
 */
public class CxsmilesExport extends SmilesExport {

    /**
     * The CXSMILES radical code by the radical of MolAtom.
     */
    private static final int[] RADICALS = {0, 1, 2, 5, 0, 0, 3, 6, 0, 0, 4, 7};

    @Override
    protected void writeExtension(Molecule mol, List<MolAtom> atoms) {
        StringBuffer block = new StringBuffer();
        int n = atoms.size();
        if (mol.getDim() != 0 && n != 0) {
            block.append('(');
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms.get(i);
                if (i != 0) {
                    block.append(';');
                }
                block.append(number(a.getX())).append(',').append(number(a.getY())).append(',');
                block.append(mol.getDim() == 3 ? number(a.getZ()) : "");
            }
            block.append(')');
        }
        String[] labels = new String[n];
        String[] values = new String[n];
        boolean hasLabels = false;
        boolean hasValues = false;
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms.get(i);
            if (a.getAtno() == 134) {
                labels[i] = "_R" + a.getRgroup();
            } else if ((a.getAtno() == 136 || a.getAtno() == 131) && a.getAliasstr() != null) {
                labels[i] = a.getAliasstr();
            }
            values[i] = a.getExtraLabel();
            hasLabels |= labels[i] != null;
            hasValues |= values[i] != null;
        }
        if (hasLabels) {
            appendLabels(block, "$", labels);
        }
        if (hasValues) {
            appendLabels(block, "$_AV:", values);
        }
        for (int code = 1; code <= 7; code++) {
            StringBuffer list = new StringBuffer();
            for (int i = 0; i < n; i++) {
                int radical = atoms.get(i).getRadical();
                if (radical > 0 && radical < RADICALS.length && RADICALS[radical] == code) {
                    list.append(list.length() != 0 ? "," : "").append(i);
                }
            }
            appendField(block, "^" + code + ":", list);
        }
        appendStereoGroup(block, atoms, 1, 0, "a:");
        for (int type = 2; type <= 3; type++) {
            for (int number = 1; number <= maxGroupNumber(atoms, type); number++) {
                appendStereoGroup(block, atoms, type, number, (type == 2 ? "o" : "&") + number + ":");
            }
        }
        if (block.length() != 0) {
            stringBuffer.append(" |").append(block).append('|');
        }
    }

    private static void appendLabels(StringBuffer block, String start, String[] labels) {
        if (block.length() != 0) {
            block.append(',');
        }
        block.append(start);
        for (int i = 0; i < labels.length; i++) {
            if (i != 0) {
                block.append(';');
            }
            if (labels[i] != null) {
                block.append(labels[i]);
            }
        }
        block.append('$');
    }

    /**
     * The atoms of an enhanced stereo group: type 1 absolute, 2 "or", 3 "and".
     */
    private static void appendStereoGroup(StringBuffer block, List<MolAtom> atoms, int type, int number,
            String start) {
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            if (a.getStereoGroupType() == type && (type == 1 || a.getStereoGroupNumber() == number)) {
                list.append(list.length() != 0 ? "," : "").append(i);
            }
        }
        appendField(block, start, list);
    }

    private static int maxGroupNumber(List<MolAtom> atoms, int type) {
        int max = 0;
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i).getStereoGroupType() == type) {
                max = Math.max(max, atoms.get(i).getStereoGroupNumber());
            }
        }
        return max;
    }

    private static void appendField(StringBuffer block, String start, StringBuffer list) {
        if (list.length() != 0) {
            if (block.length() != 0) {
                block.append(',');
            }
            block.append(start).append(list);
        }
    }

    /**
     * Four decimals without trailing zeros.
     */
    private static String number(double v) {
        double r = Math.round(v * 10000) / 10000.0;
        return r == 0 ? "0" : BigDecimal.valueOf(r).stripTrailingZeros().toPlainString();
    }
}
