/*
 * For each data S-group of a molecule, runs a series of checks that each add one DataSgroupFeature
 * when a field differs from its default value. Six display-related checks are gated by a constant
 * that is false, so only the other eight checks contribute. The returned set is the union over all
 * data S-groups and is empty when there are none.
 */
package beldetia.struc.features;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.EnumSet;

/**
 * Collects the Datasgroup features of a molecule. Package private.
 */
final class DataSgroupFeatureCollector {

    /**
     * Compile-time switch: while false, the six graphical checks inside collectFeatures are never
     * reached. Setting it to true enables them for every data S-group.
     */
    private static final boolean COLLECT_GRAPHICAL_FEATURES = false;

    /**
     * Collects the Datasgroup features of a molecule.
     *
     * @param molecule The molecule
     * @return EnumSet with DataSgroupFeature instances
     */

    public static EnumSet<DataSgroupFeature> collectFeatures(final Molecule molecule) {
        // A single set is shared by all checks and all groups, so each feature appears at most
        // once.
        EnumSet<DataSgroupFeature> features = EnumSet.noneOf(DataSgroupFeature.class);
        for (Sgroup sgroup : molecule.getSgroupArray()) {
            if (sgroup instanceof DataSgroup) {
                DataSgroup dataSgroup = (DataSgroup) sgroup;
                checkFieldName(features, dataSgroup);
                checkFieldType(features, dataSgroup);
                checkUnits(features, dataSgroup);
                checkQueryCode(features, dataSgroup);
                checkQueryOptions(features, dataSgroup);
                checkContext(features, dataSgroup);
                checkDataContainment(features, dataSgroup);
                checkTag(features, dataSgroup);

                if (COLLECT_GRAPHICAL_FEATURES) {
                    checkDataDetached(features, dataSgroup);
                    checkPlacement(features, dataSgroup);
                    checkUnitDisplayed(features, dataSgroup);
                    checkDisplayedChars(features, dataSgroup);
                    checkDisplayedLines(features, dataSgroup);
                    checkPosition(features, dataSgroup);
                }
            }
        }
        return features;
    }

    private static void checkPosition(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // Any nonzero position value counts.
        if (sgroup.getPos() != 0) {
            features.add(DataSgroupFeature.DATA_DISPLAY_POSITION);
        }
    }

    private static void checkDisplayedLines(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // Any nonzero value counts here, while displayed chars below count only when positive.
        if (sgroup.getDisplayedLines() != 0) {
            features.add(DataSgroupFeature.DISPLAYED_LINES);
        }
    }

    private static void checkDisplayedChars(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        if (sgroup.getDisplayedChars() > 0) {
            features.add(DataSgroupFeature.DISPLAYED_CHARS);
        }
    }

    private static void checkUnitDisplayed(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        if (sgroup.isUnitDisplayed()) {
            features.add(DataSgroupFeature.UNIT_DISPLAYED);
        }
    }

    private static void checkPlacement(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // PLACEMENT is added when placement is not absolute.
        if (!sgroup.isAbsolutePlacement()) {
            features.add(DataSgroupFeature.PLACEMENT);
        }
    }

    private static void checkDataDetached(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // DATA_DETACHED is added when isDataDetached returns false.
        if (!sgroup.isDataDetached()) {
            features.add(DataSgroupFeature.DATA_DETACHED);
        }
    }

    private static void checkTag(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // A space character is the no-tag value; any other character counts.
        if (sgroup.getTag() != ' ') {
            features.add(DataSgroupFeature.TAG);
        }
    }

    private static void checkDataContainment(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // FIELD_DATA depends only on a nonzero data line count, not on the line contents.
        if (sgroup.getDataLineCount() != 0) {
            features.add(DataSgroupFeature.FIELD_DATA);
        }
    }

    private static void checkContext(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // Context, query option and query code are tested only for null, so an empty string still
        // counts as present.
        if (sgroup.getContext() != null) {
            features.add(DataSgroupFeature.CONTEXT);
        }
    }

    private static void checkQueryOptions(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        if (sgroup.getQueryOp() != null) {
            features.add(DataSgroupFeature.QUERY_OPTIONS);
        }
    }

    private static void checkQueryCode(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        if (sgroup.getQueryCode() != null) {
            features.add(DataSgroupFeature.QUERY_CODE);
        }
    }

    private static void checkUnits(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        String units = sgroup.getUnits();
        // Both null and the empty string count as no units.
        if (units != null && units.length() > 0) {
            features.add(DataSgroupFeature.UNITS);
        }
    }

    private static void checkFieldType(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // Field type 0 is the default; any other code counts.
        if (sgroup.getFieldType() != 0) {
            features.add(DataSgroupFeature.FIELD_TYPE);
        }
    }

    private static void checkFieldName(EnumSet<DataSgroupFeature> features, DataSgroup sgroup) {
        // A null field name adds FIELD_NAME because "".equals(null) is false.
        if (!"".equals(sgroup.getFieldName())) {
            features.add(DataSgroupFeature.FIELD_NAME);
        }
    }
}
