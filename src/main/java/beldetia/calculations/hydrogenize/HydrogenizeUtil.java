/*
 * Implements HydrogenizeIface as a stateless adapter: each method passes its arguments unchanged
 * to the static Hydrogenize method with the same name and parameters and returns that method's
 * result. Behaviour on a null molecule, a null or empty exclusion array, or an unrecognised
 * stereomode is therefore whatever Hydrogenize does. The class has no fields, so one instance can
 * serve any number of calls.
 */
package beldetia.calculations.hydrogenize;

import beldetia.core.spi.HydrogenizeIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

public class HydrogenizeUtil implements HydrogenizeIface{
    
    @Override
    public boolean addHAtoms(MoleculeGraph m , MolAtom[] excluded) {
        return Hydrogenize.addHAtoms(m, excluded);
    }
    
    @Override
    public boolean addHAtoms(MoleculeGraph m) {
        return Hydrogenize.addHAtoms(m);
    }
    
    @Override
    public boolean addHAtoms(MoleculeGraph m, MolAtom[] excluded, int stereomode) {
        return Hydrogenize.addHAtoms(m, excluded, stereomode);
    }    
    
    @Override
    public boolean removeHAtoms(MoleculeGraph m , MolAtom[] excluded, int stereomode) {
        return Hydrogenize.removeHAtoms(m, excluded, stereomode);
    }
       
    @Override
    public boolean removeHAtoms(MoleculeGraph m , MolAtom[] excluded, int stereomode, boolean heavyCheck) {
        return Hydrogenize.removeHAtoms(m, excluded, stereomode, heavyCheck);
    }    

    @Override
    public boolean addLonePairs(MoleculeGraph m , MolAtom[] excluded) {
        return Hydrogenize.addLonePairs(m, excluded);
    }
    
    @Override
    public boolean removeLonePairs(MoleculeGraph m) {
        return Hydrogenize.removeLonePairs(m);
    }

    @Override
    public ArrayList hydr3d(int y, MoleculeGraph m, MolAtom molatom, int i, double d) { 
        return Hydrogenize.hydr3d(y, m, molatom, i, d);
        
    }

}
