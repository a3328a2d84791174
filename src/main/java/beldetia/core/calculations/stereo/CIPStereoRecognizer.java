package beldetia.core.calculations.stereo;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.calculations.cip.recognizer.CIPStereoUtil;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPType;
import beldetia.struc.Molecule;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Recognizes the stereo elements of a molecule and gives their CIP descriptors.
 */
public class CIPStereoRecognizer {

    private CIPStereoRecognizer() {
    }

    /**
     * Calculates the CIP descriptors: R/S (r/s), E/Z (seqCis/seqTrans) and M/P (m/p). A molecule
     * with contracted S-groups is calculated expanded; descriptors inside contracted groups are
     * dropped and ligands there are given by the superatom.
     *
     * @param m the molecule
     * @param types the descriptor types wanted
     * @return the descriptors, with atom indexes of the molecule
     */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule m, EnumSet<CIPType> types) {
        Molecule gcip = m;
        if (m.hasContractedSgroup()) {
            gcip = m.clone();
            gcip.expandSgroups();
        }
        Collection<CIPStereoDescriptorIface> descriptors = CIPStereoCalculator.calculateDescriptors(gcip, types);
        CIPStereoUtil.handleDescriptorsInContractedSgroups(m, gcip, descriptors);
        return descriptors;
    }
}
