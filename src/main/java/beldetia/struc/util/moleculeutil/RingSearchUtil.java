package beldetia.struc.util.moleculeutil;

import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts the rings of the smallest set of smallest rings into aromatic and
 * aliphatic ones.
 */
public final class RingSearchUtil {

    private RingSearchUtil() {
    }

    /**
     * Aromatizes the molecule and gives the SSSR rings whose bonds are all aromatic.
     *
     * @param mol the molecule, aromatized in place
     * @param aromatizationMode the aromatization method, as {@link MoleculeGraph#AROM_BASIC}
     * @return atom indices of the rings
     */
    public static int[][] getAromaticSSSR(MoleculeGraph mol, int aromatizationMode) {
        return getRings(mol, aromatizationMode, true);
    }

    /**
     * Aromatizes the molecule and gives the SSSR rings having a bond that is not aromatic.
     *
     * @param mol the molecule, aromatized in place
     * @param aromatizationMode the aromatization method, as {@link MoleculeGraph#AROM_BASIC}
     * @return atom indices of the rings
     */
    public static int[][] getAliphaticSSSR(MoleculeGraph mol, int aromatizationMode) {
        return getRings(mol, aromatizationMode, false);
    }

    private static int[][] getRings(MoleculeGraph mol, int aromatizationMode, boolean aromatic) {
        mol.aromatize(aromatizationMode);
        BondTable btab = mol.getBondTable();
        List<int[]> rings = new ArrayList<int[]>();
        for (int[] ring : mol.getSSSR()) {
            boolean allAromatic = true;
            for (int i = 0; i < ring.length && allAromatic; i++) {
                int b = btab.getBondIndex(ring[i], ring[(i + 1) % ring.length]);
                allAromatic = b >= 0 && mol.getBond(b).getType() == MolBond.AROMATIC;
            }
            if (allAromatic == aromatic) {
                rings.add(ring);
            }
        }
        return rings.toArray(new int[rings.size()][]);
    }
}
