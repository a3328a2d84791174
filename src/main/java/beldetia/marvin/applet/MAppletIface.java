package beldetia.marvin.applet;

import javax.swing.JApplet;

/**
 * The methods both applets offer to the JavaScript of the page.
 */
public interface MAppletIface {

    /**
     * Hosts the applet in another one, whose code base, parameters and page it uses.
     */
    void setParentApplet(JApplet parent);

    /**
     * @return 0 if the molecule string can be imported, 1 if not
     */
    int validateMoleculeStr(String moleculeStr);

    /**
     * @param format the format of the string, or null to recognize it
     * @return 0 if the molecule string can be imported, 1 if not
     */
    int validateMoleculeStr(String moleculeStr, String format);

    /**
     * @param colorstr the colour as "#RRGGBB" or "RRGGBB"
     */
    void setBackgroundColor(String colorstr);

    /**
     * @return the background colour as "#RRGGBB"
     */
    String getBackgroundColor();

    /**
     * @return true if the last chemical terms evaluation failed
     */
    boolean isChemicalTermsExpressionSyntaxError();
}
