/*
 * Collects the property-name strings used by this package's GUI as shared constants, giving each
 * setting key one spelling.
 */
package beldetia.marvin.common.swing;

/**
 * Package-private, so only classes in beldetia.marvin.common.swing can reference or implement it.
 * Interface fields are implicitly public, static and final, so the modifiers below are implied
 * anyway.
 */
interface GuiPropertiesIface {
    /**
     * Several values differ from their constant names in case or wording (saveproperties, molbg,
     * atomsize, anybond). When tracing where a key is read, search for the string value, not the
     * constant name.
     */
    final static String saveProperties="saveproperties";
    final static String setColoringEnabled="setColoringEnabled";
    final static String atomNumbersVisible="atomNumbersVisible";
    final static String atomMappingVisible="atomMappingVisible";
    final static String grinvVisible="grinvVisible";
    final static String viewExplicitH="viewExplicitH";
    final static String explicitH="explicitH";
    final static String ezVisible="ezVisible";
    final static String bondLengthVisible="bondLengthVisible";
    final static String bondDraggedAlong="bondDraggedAlong";
    final static String valenceErrorVisible="valenceErrorVisible";
    final static String valenceErrorVisibleInView="valenceErrorVisibleInView";
    final static String reactionErrorVisible="reactionErrorVisible";
    final static String molBackground="molbg";
    final static String dispQuality="dispQuality";
    final static String chiralitySupport="chiralitySupport";
    final static String invisibleSets="invisibleSets";
    final static String atomSize="atomsize";
    final static String bondSpacing="bondSpacing";
    final static String wireThickness="wireThickness";
    final static String stickThickness="stickThickness";
    final static String ballRadius="ballRadius";
    final static String rendering="rendering";
    final static String atomFont="atomFont";
    final static String downWedge="downWedge";
    final static String anyBond="anybond";
    final static String atomSymbolVisible3D="atomSymbolVisible3D";
    final static String implicitH="implicitH";
    final static String lonePairsVisible="lonePairsVisible";
    final static String rgroupsVisible="rgroupsVisible";
    final static String viewNavMode2d="viewNavMode2d";
    final static String viewNavMode3d="viewNavMode3d";
    final static String autoScale="autoScale";
    final static String absLabelVisible="absLabelVisible";
    final static String colorScheme="colorScheme";
}
