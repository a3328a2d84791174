/*
 * Collects features of superatom groups: left and right names, the label center setting and
 * attachment points. The static entry point creates a private instance that holds the molecule and
 * a result set. It then runs four checks on each SuperatomSgroup found, all adding to that
 * instance's set, which is returned.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.EnumSet;

/**
 * {@link SuperatomSgroupFeatureCollector} is responsible for collecting {@link SuperatomSgroupFeature}s.
 * 
 */
class SuperatomSgroupFeatureCollector {

    public static EnumSet<SuperatomSgroupFeature> collectFeatures(Molecule toCollectFrom) {
        // A new instance per call keeps results from separate molecules apart.
        return new SuperatomSgroupFeatureCollector(toCollectFrom).collectFeatures();
    }

    private Molecule molecule;
    private EnumSet<SuperatomSgroupFeature> superatomSgroupFeatures = EnumSet.noneOf(SuperatomSgroupFeature.class);

    private SuperatomSgroupFeatureCollector(Molecule toCollectFrom) {
        this.molecule = toCollectFrom;
    }

    private EnumSet<SuperatomSgroupFeature> collectFeatures() {
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof SuperatomSgroup) {
                checkLeftName((SuperatomSgroup) sgroup);
                checkRightName((SuperatomSgroup) sgroup);
                checkLabelCenter((SuperatomSgroup) sgroup);
                checkAttachmentPoint((SuperatomSgroup) sgroup);
            }
        }
        return superatomSgroupFeatures;
    }

    private void checkAttachmentPoint(SuperatomSgroup sgroup) {
        // Any nonzero attachment-point count adds both attachment features together, so neither is
        // ever added alone.
        if (sgroup.getAttachmentPointCount() != 0) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.ATTACHMENT_POINT);
            superatomSgroupFeatures.add(SuperatomSgroupFeature.ATTACHMENT_POINT_ORDER);
        }
    }

    private void checkLabelCenter(SuperatomSgroup sgroup) {
        // A positive label center adds LABEL_CENTER and -1 adds LABEL_CENTER_AUTO, while 0 or any
        // other negative value adds nothing.
        if (sgroup.getSuperAtom().getLabelCenter() > 0) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LABEL_CENTER);
        } else if (sgroup.getSuperAtom().getLabelCenter() == -1) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LABEL_CENTER_AUTO);
        }
    }

    private void checkRightName(SuperatomSgroup sgroup) {
        // The name features depend only on the name being non-null, so an empty name still counts.
        if (sgroup.getSuperAtom().getRightName() != null) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.RIGHTNAME);
        }
    }

    private void checkLeftName(SuperatomSgroup sgroup) {
        if (sgroup.getSuperAtom().getLeftName() != null) {
            superatomSgroupFeatures.add(SuperatomSgroupFeature.LEFTNAME);
        }
    }
}
