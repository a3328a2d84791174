package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * Is used when analyzing atoms positions.
 *
 */
public class ComponentHelp {

    /**
     * List of identified atoms.
     */
    private ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();

    /**
     * Lower bound point, its x coordinate is compared.
     */
    private DPoint3 min;

    /**
     * Upper bound point, its x coordinate is compared.
     */
    private DPoint3 max;

    /**
     * Sum of the x coordinates of the atoms.
     */
    private float sumX;

    /**
     * Sum of the y coordinates of the atoms.
     */
    private float sumY;

    /**
     * Sum of the z coordinates of the atoms.
     */
    private float sumZ;

    public ComponentHelp() {
    }

    /**
     * Returns MolAtoms.
     * @return atoms
     */
    public ArrayList<MolAtom> getAtomList() {
        return this.atoms;
    }

    /*
     * check how the average x coordinate of the atoms is related
     * to the min and max x values
     */
    public int getType() {
        // Needs the three-argument constructor; the no-argument one leaves min and max unset and
        // the list empty.
        int type = 0;

        // Example: min.x 0, max.x 4 and atoms at x 1 and 3 give avgX 2, so the type is 2. An
        // average exactly equal to min.x or max.x matches none of the tests and gives 0.
        float avgX = sumX / atoms.size();

        // avgX is less than the existing min x coordinate -> type = 0 
        if (avgX < min.x) {
            type = 0;
        }
        // avgX is bigger than the existing max x coordinate -> type = 1                 
        if (avgX > max.x) {
            type = 1;
        }
        // avgX is between the min and max x coordinates -> type = 2     
        if (min.x < avgX && avgX < max.x) {
            type = 2;
        }
        return type;
    }

    public ComponentHelp(DPoint3 min, DPoint3 max, MolAtom a) {
        this.min = min;
        this.max = max;
        this.addAtom(a);
    }

    public void addAtom(MolAtom atom) {
        // The sums feed the average in getType, and only sumX is read there.
        this.sumX += atom.getX();
        this.sumY += atom.getY();
        this.sumZ += atom.getZ();
        this.atoms.add(atom);
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    /**
     * Prints the atoms in the list.
     * @return List of atom names
     */
    @Override
    public String toString() {
        return this.atoms.toString();
    }
}
