package beldetia.struc.features;

/**
 * Features of the superatom S-groups.
 */
public enum SuperatomSgroupFeature {
    LEFTNAME, RIGHTNAME, LABEL_CENTER, LABEL_CENTER_AUTO, ATTACHMENT_POINT, ATTACHMENT_POINT_ORDER
}
