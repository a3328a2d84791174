/*
 * Holds the boolean switches that steer a bounding-box calculation, such as whether document
 * objects, the absolute-stereo label, R-logic text and atom caching count; instances are mutable
 * flag holders handed to the bound calculator and copied with clone.
 */
package beldetia.marvin.paint.internal;

import java.io.Serializable;

public class BoundCalculationSettings implements Serializable, Cloneable{

    private boolean isTemplate = false;
    private boolean isInToolbar = false;
    private boolean isEnlargeFor3dRot = false;

    private boolean isCalcDoc = false;
    private boolean isCalcHighlight = false;
    private boolean isCalcAbs = false;
    /**
     * R-logic bounds are the only part switched on by default; every other flag starts false.
     */
    private boolean isCalcRlogic = true;
    /**
     * When set, the calculator measures the atoms remembered from its previous call instead of
     * every atom of the graph.
     */
    private boolean isCacheAtoms = false;

    public boolean isTemplate() {
        return isTemplate;
    }

    public void setTemplate(boolean template) {
        isTemplate = template;
    }

    public boolean isInToolbar() {
        return isInToolbar;
    }

    public void setInToolbar(boolean inToolbar) {
        isInToolbar = inToolbar;
    }

    public boolean isEnlargeFor3dRot() {
        return isEnlargeFor3dRot;
    }

    public void setEnlargeFor3dRot(boolean enlargeFor3dRot) {
        isEnlargeFor3dRot = enlargeFor3dRot;
    }

    public boolean isCalcDoc() {
        return isCalcDoc;
    }

    public void setCalcDoc(boolean calcDoc) {
        isCalcDoc = calcDoc;
    }

    public boolean isCalcHighlight() {
        return isCalcHighlight;
    }

    public void setCalcHighlight(boolean calcHighlight) {
        isCalcHighlight = calcHighlight;
    }

    public boolean isCalcAbs() {
        return isCalcAbs;
    }

    public void setCalcAbs(boolean calcAbs) {
        isCalcAbs = calcAbs;
    }

    public boolean isCalcRlogic() {
        return isCalcRlogic;
    }

    public void setCalcRlogic(boolean calcRlogic) {
        isCalcRlogic = calcRlogic;
    }

    public boolean isCacheAtoms() {
        return isCacheAtoms;
    }

    public void setCacheAtoms(boolean cacheAtoms) {
        isCacheAtoms = cacheAtoms;
    }

    /**
     * Every field is a primitive boolean, so the shallow copy from Object.clone is fully
     * independent; because the class implements Cloneable, Object.clone itself does not throw
     * here.
     */
    @Override
    public BoundCalculationSettings clone() {
        try {
            return (BoundCalculationSettings) super.clone();
        } catch (CloneNotSupportedException e){
            throw new IllegalStateException("Object can not be cloned",e);
        }
    }
}
