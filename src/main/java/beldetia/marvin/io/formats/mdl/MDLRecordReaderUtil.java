/*
 * Turns a property string read from a record into a typed property and stores it under a key in a
 * property container. setMProp strips an "MProp:" prefix and passes scalar or array descriptions
 * to MPropHandler, after unescaping the data part with EncodingUtil. Whenever no typed property
 * results, the remaining text is stored as a plain string property instead.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MStringProp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods to handle properties during record reading
 *
 */
public class MDLRecordReaderUtil {

    public MDLRecordReaderUtil() {
    }

    /**
     * value is used when it is non-null, otherwise jchemData; at least one of them must be
     * non-null, because the chosen text is tested with startsWith.
     */
    public static void setMProp(MPropertyContainer mpc, String key, String value, String jchemData) throws MolFormatException {
        MProp prop = null;
        String s = value;
        if (s == null) {
            s = jchemData;
        }
        if (s.startsWith("MProp:")) {
            s = s.substring(6);
            // scalar or array
            if (s.startsWith("scalar:")) {
                // cp. MPropHandler.createScalar
                s = s.substring("scalar:".length());
                // Example: "MProp:scalar:T:abc" leaves "T:abc" here, so the colon at index 1
                // splits it into type "T" and data "abc".
                int colonIndex = s.indexOf(':');
                if (colonIndex >= 0) {
                    String sTypeAndUserType = s.substring(0, colonIndex);
                    String sData = s.substring(colonIndex + 1);
                    prop = MPropHandler.createScalar(sTypeAndUserType,
                            EncodingUtil.unescape(sData));
                } else {
                    // no data after the type: use the unescaped data value
                    try {
                        // Without a colon the whole rest is the type and jchemData supplies the
                        // data; if creation fails, the warning is logged and the jchemData text is
                        // stored as a string instead.
                        prop = MPropHandler.createScalar(s,
                                EncodingUtil.unescape(jchemData));
                    } catch (Exception e) {
                        Logger.getLogger(MDLRecordReaderUtil.class.getName()).log(Level.WARNING, e.getMessage(), e);
                        prop = null;
                        s = jchemData;
                    }
                }
            } else if (s.startsWith("array:")) {
                // cp. MPropHandler.createArray
                s = s.substring("array:".length());
                int colonIndex = s.indexOf(':');
                if (colonIndex >= 0) {
                    // Example: "MProp:array:3:T:,a,b,c" gives 3 elements here, then type "T", the
                    // delimiter ',' right after the second colon, and data "a,b,c"; a non-numeric
                    // count throws NumberFormatException out of this method.
                    int nElement = Integer.parseInt(s.substring(0, colonIndex));
                    s = s.substring(colonIndex + 1);
                    int nextColonIndex = s.indexOf(':');
                    if (nextColonIndex >= 0) {
                        char delim = s.charAt(nextColonIndex + 1);
                        String sTypeAndUserType = s.substring(0, nextColonIndex);
                        String sData = s.substring(nextColonIndex + 2);
                        prop = MPropHandler.createArray(sTypeAndUserType,
                                EncodingUtil.unescape(sData), nElement, delim);
                    } else {
                        prop = MPropHandler.createArray(s,
                                EncodingUtil.unescape(jchemData), nElement,' ');
                    }
                }
            }
        } else {
            // Text without the "MProp:" prefix becomes a string property of jchemData.
            prop = new MStringProp(jchemData);
        }
        // Covers MProp text that is neither scalar nor array, array text with no colon after the
        // count, and a failed scalar creation; s then holds what is left after the stripped
        // prefixes, or jchemData after the failure.
        if (prop == null) {
            prop = new MStringProp(s);
        }
        mpc.set(key, prop);
    }


}
