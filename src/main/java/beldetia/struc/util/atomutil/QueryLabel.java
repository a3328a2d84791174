/*
 * Builds a text label for an atom's query settings. When the atom counts as a query (and its atno
 * is not 134) or has a valence property of 0 or more, it writes an optional bracketed atom list,
 * then a parenthesised group of query properties through LabelHelper, trims the trailing
 * separators and joins the result with the atom's query string. Otherwise the label is the query
 * string alone.
 */
package beldetia.struc.util.atomutil;

import beldetia.struc.MolAtom;

/**
 * Query label generator
 */
public class QueryLabel {

    /**
     * Generates a label for the specified atom from its atom list, its query properties
     * and its query string.
     * <ul>
     * <li>In the case of an atom list, the atom label 
     * contains all list atoms e.g.: [F;Cl;Br] </li>  
     * </ul>
     * @param atom atom the label of which is generated. 
     * @return the atom label
     */
    public static String generate(MolAtom atom){
    	String r;
        String qstring = atom.getQueryString();

        // A null query string is treated as empty so the length check when joining cannot fail.
        if(qstring == null) qstring = "";
                                                        
        int atno = atom.getAtno();
        if((atom.isQuery() && atno != 134) || atom.getValenceProp()>=0){
            
            StringBuffer sb = new StringBuffer();
            // atom list or negated atom list
            boolean islist = atno == 128 || atno == 129;
            // When atno is 0, no query properties are written, so the buffer is left ending in "("
            // and the trimming below removes it.
            boolean xwc = atno == 0;
            if(islist) {
                    boolean notlist = atno == 129;
                    int[] atli = atom.getList();
                    if(notlist) {
                            // Atno 129 marks the negated list, so the whole bracket is prefixed
                            // with '!'.
                            sb.append('!');
                    }
                    sb.append('[');
                    if(atli != null) {
                            for(int ati = 0; ati < atli.length; ++ati) {
                                    sb.append(MolAtom.symbolOf(atli[ati]));
                                    // Elements are separated by ';' with no separator after the
                                    // last one, giving for example [F;Cl;Br].
                                    if(ati != atli.length-1) {
                                            sb.append(';');
                                    }
                            }
                    }
                    sb.append(']');
                    
            }
            // Only a written list needs a ';' to separate it from the property group that follows.
            if(sb.length() > 0){
                    sb.append(";");
            }
            sb.append("(");
            if (!xwc) {
                int Hliteral = atom.getQPropAsInt("H");
                int Hvalue = atom.getValenceProp();
                boolean appendSemiColon = false;
                // A value of -1 for "H" means the property is absent, so nothing is appended.
                if (Hliteral != -1) {
                    appendSemiColon = LabelHelper.appendQProp(sb, 'H', Hliteral);
                }
                // Each property gets a following ';' only when appendQProp returns true.
                if (appendSemiColon) {
                    sb.append(';');
                }
                
                if(LabelHelper.appendQProp(sb, 'h', atom.getQPropAsInt("h"))) {
                	sb.append(';');
                }
                if(LabelHelper.appendQProp(sb, 'v', Hvalue)) {
                	sb.append(';');
                }
                
                if(LabelHelper.appendQProp(sb, 'X', atom.getQPropAsInt("X"))) {
                	sb.append(';');
                }
                if(LabelHelper.appendQProp(sb, 'D', atom.getQPropAsInt("D"))) {
                	sb.append(';');
                }
                if(LabelHelper.appendQProp(sb, 'R', atom.getQPropAsInt("R"))) {
                	sb.append(';');
                }
                if(LabelHelper.appendQProp(sb, 'r', atom.getQPropAsInt("r"))) {
                	sb.append(';');
                }
                
                if(LabelHelper.appendQProp(atom, sb, "rb")) {
                	sb.append(';');
                }
                
                if(LabelHelper.appendQProp(atom, sb, "s")) {
                	sb.append(';');
                }
                
                if(LabelHelper.appendQProp(atom, sb, "u")) {
                	sb.append(';');
                }
                int aromaticityCond = atom.getQueryAromaticity();
                if (aromaticityCond != 0) {
                    LabelHelper.appendQueryAromaticity(sb, aromaticityCond);
                    // A nonzero aromaticity condition is always followed by ';' so the final
                    // trimming can close the group.
                    sb.append(";");
                }
            }
            int len = sb.length();
            String qspar = sb.toString();
            
            // A length of 1 means only "(" was written, so the label part is empty.
            if (len == 1) {
                    qspar = "";
            } else if (qspar.substring(len - 2, len).equals(";(")) {
                    qspar = qspar.substring(0,len - 2);
            } else if (qspar.charAt(len - 1) == ';') {
                    qspar =  qspar.substring(0, len - 1) + ")";
            }
            
            // The ';' joiner is added only when both parts are longer than one character.
            r = qspar + (qspar.length() > 1 && qstring.length() > 1 ? ";" : "") + qstring;
        } else{
            r = qstring;
        }
        return r;
    }
}
