package beldetia.struc;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.LinkedHashMap;

/**
 * Dictionary of named superatom S-groups, as abbreviations or residues,
 * kept in the order they were added.
 */
public class DefaultDictionary extends LinkedHashMap<String, SuperatomSgroup> {

    private static final long serialVersionUID = -3519627617433093652L;
}
