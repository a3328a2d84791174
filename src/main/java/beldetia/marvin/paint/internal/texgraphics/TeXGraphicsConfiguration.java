/*
 * Holds the inputs for one TeX graphics object and defines equality so it can serve as a cache
 * key. Two configurations are equal when their sources match and their font settings report
 * similar; the atom takes no part in equality or hashing.
 */
package beldetia.marvin.paint.internal.texgraphics;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MolAtom;

/**
 * Configuration of TeXGraphics which consists of the source code of the TeX expression, the 
 * font settings and in some special cases the associated atom
 */
public class TeXGraphicsConfiguration {
	private final FontSettings	fontSettings;
	private final String	source;
	private final MolAtom atom;
	public TeXGraphicsConfiguration(MolAtom atom, String texSource, FontSettings fonts) {
		this.fontSettings = fonts;
		this.source = texSource;
		this.atom = atom;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.source).append("\t").append(this.fontSettings);
		return sb.toString();
	}
    
    @Override
    public int hashCode() {
    	// Only the source is hashed, so equal configurations, which must share a source, get the
    	// same hash; a null source gives 0.
    	int hashCode = 0;
    	if(this.source != null) {
    		hashCode += this.source.hashCode();
    	}
        return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
    	// An exact class match is required, so a subclass instance never equals a base instance.
    	if(null == obj || obj.getClass() != this.getClass()) {
    		return false;
    	}
    	boolean equals = true;
    	TeXGraphicsConfiguration anotherConfig = (TeXGraphicsConfiguration)obj;
    	equals &= isSimilarFontSettings(anotherConfig.fontSettings);
    	equals &= isSameSource(anotherConfig.source);
    	return equals;
    }
    
    
    private boolean isSimilarFontSettings(FontSettings anotherFontSettings) {
    	if(null == this.fontSettings && null != anotherFontSettings) {
    		return false;
    	}
    	return this.fontSettings.isSimilar(anotherFontSettings);
    }
    
    private boolean isSameSource(String anotherSource) {
    	// Two null sources count as the same; a null against a non-null does not.
    	if(null == this.source && null == anotherSource) {
    		return true;
    	} else if(null == this.source || null == anotherSource) {
    		return false;
    	} else return this.source.toString().equals(anotherSource.toString());
    }
	public String getSource() {
		return source;
	}
	public FontSettings getFontSettings() {
		return fontSettings;
	}
	public MolAtom getAtom() {
		return atom;
	}    
}
