package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;

import java.awt.geom.Area;

/**
 * What is needed to place the charge sign of an atom: the atom, the transformation into the
 * coordinates of the drawing, the charge sign outline centred on the origin, and the area already
 * taken by the atom's label in the same coordinates.
 */
public class ChargeContext {

    private final MolAtom atom;
    private final CTransform3D transform;
    private final Area chargeSign;
    private final Area labelArea;

    public ChargeContext(MolAtom atom, CTransform3D transform, Area chargeSign, Area labelArea) {
        this.atom = atom;
        this.transform = transform;
        this.chargeSign = chargeSign;
        this.labelArea = labelArea;
    }

    MolAtom getAtom() {
        return atom;
    }

    CTransform3D getTransform() {
        return transform;
    }

    Area getChargeSign() {
        return chargeSign;
    }

    Area getLabelArea() {
        return labelArea;
    }
}
