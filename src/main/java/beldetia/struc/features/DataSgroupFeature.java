/*
 * Names the properties a data S-group can carry: its field, data and display settings.
 */
package beldetia.struc.features;

/**
 * Features of the data S-groups.
 */
public enum DataSgroupFeature {
    FIELD_NAME, FIELD_TYPE, UNITS, QUERY_CODE, QUERY_OPTIONS, CONTEXT, FIELD_DATA, TAG, DATA_DETACHED, PLACEMENT,
    UNIT_DISPLAYED, DISPLAYED_CHARS, DISPLAYED_LINES, DATA_DISPLAY_POSITION
}
