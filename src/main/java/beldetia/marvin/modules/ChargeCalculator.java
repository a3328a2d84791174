/*
 * Works out where an atom's charge label goes and stores that point on the atom. The constructor
 * maps the atom's location through the given transform to a center; calucalteChargeCords then
 * picks an angle from the directions of the ligands around that center and a radius from the bond
 * length. It rounds the resulting point, adds caller offsets, maps it back through the inverse
 * transform and records it as the atom's "chargeCoords" temporary object. Uncharged atoms get null
 * stored under that key instead.
 */
package beldetia.marvin.modules;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.graphics.MEFlow;

import java.util.ArrayList;
import java.util.List;

public class ChargeCalculator
{
    private static final double maxPosition = 6.283185307179586;
    private static final double minPosition = 4.71238898038469;
    private static final double signallabelDiff = 0.4;
    /**
     * Scale for the label distance: the radius is 0.6 or 1.1 times this value.
     */
    private double bondLength;
    private CTransform3D transform;
    /**
     * The atom's location after the transform; every angle and the label position are measured
     * from it.
     */
    private DPoint3 center;
    private MolAtom atom;

    public ChargeCalculator(final MolAtom atom, final CTransform3D transform3D, final double bond)
    {
        this.transform = transform3D;
        this.atom = atom;
        // Must come after the transform is assigned, since centerOn applies it.
        centerOn(atom);
        this.bondLength = bond;
    }

    private void centerOn(final MolAtom atom)
    {
        center = atom.getLocation();
        transform.transform(center);
    }

    /**
     * The returned point lies in the transformed frame with no offsets and z 0, while the stored
     * one has offsets added and is mapped back; a zero charge returns null and clears the stored
     * value.
     */
    public DPoint3 calucalteChargeCords(final double[] offsets)
    {
        DPoint3 chargePosition = null;
        if (this.atom.getCharge() != 0)
        {
            chargePosition = chargePosition(this.atom);
            storeChargeCords(chargePosition, offsets);
        }
        else
        {
            atom.storeTemporaryObject("chargeCoords", null);
        }
        return chargePosition;
    }

    public void storeChargeCords(final DPoint3 chargePosition, final double[] offsets)
    {
        // offsets needs at least two entries, x then y; the point takes the center's transformed z
        // before being mapped back.
        final DPoint3 chargeCords = new DPoint3(chargePosition.x + offsets[0], chargePosition.y + offsets[1], center.z);
        invertTransform(chargeCords);
        atom.storeTemporaryObject("chargeCoords", chargeCords);
    }

    private void invertTransform(final DPoint3 p)
    {
        final CTransform3D inverseTransform = new CTransform3D(transform);
        inverseTransform.invert();
        inverseTransform.transform(p);
    }

    private DPoint3 chargePosition(final MolAtom molAtom)
    {
        // Example: center (10.3, 4.0), radius 0.924, angle 5.4978 gives x = round(10.3 + 0.653) =
        // 11 and y = round(4.0 - 0.653) = 3.
        final double angle = this.chargeAngle(molAtom);
        final double radius = this.chargeRadius(molAtom, angle);
        final int x = (int)Math.round(this.center.x + radius * Math.cos(angle));
        final int y = (int)Math.round(this.center.y + radius * Math.sin(angle));
        return new DPoint3((double)x, (double)y, 0.0);
    }

    private double chargeAngle(final MolAtom molAtom)
    {
        // the flow-adjusted angle is computed but not used
        this.arcAdjustedAngle(molAtom, 0.7853981633974483);
        return this.freeAngle(molAtom);
    }

    private double chargeRadius(final MolAtom molAtom, final double angle)
    {
        // With bondLength 1.54 the radius is 0.924, or 1.694 when any ligand lies within 33
        // degrees of the chosen angle.
        final double radius = this.bondLength * 0.6;
        return this.isAngleOccupied(molAtom, angle) ? this.bondLength * 1.1 : radius;
    }

    private boolean isAngleOccupied(final MolAtom molAtom, final double angle)
    {
        final double limitedAngle = Math.toRadians(33.0);
        boolean occupied = false;

        for (final double ligandAngle : ligandAngles(molAtom))
        {
            if (Math.abs(ligandAngle - angle) < limitedAngle)
            {
                occupied = true;
            }
        }
        return occupied;
    }

    private double freeAngle(final MolAtom molAtom)
    {
        return this.averageAngle(ligandAngles(molAtom));
    }

    private List<Double> ligandAngles(final MolAtom molAtom)
    {
        return this.computeLigandAngles(this.center, molAtom.getLigands());
    }

    private List<Double> computeLigandAngles(final DPoint3 center, final MolAtom[] ligands)
    {
        final List<Double> ligandAngles = new ArrayList<Double>();
        for (int i = 0; i < ligands.length; ++i)
        {
            MolAtom ligand = ligands[i];
            final DPoint3 position = ligand.getLocation();
            // Each ligand is run through the same transform as the center so that the angles
            // compare in one frame.
            this.transform.transform(position);
            ligandAngles.add(center.angle2D(position.x, position.y));
        }
        return ligandAngles;
    }

    private double arcAdjustedAngle(final MolAtom molAtom, final double angle)
    {
        final MEFlow flow = this.flowOf(molAtom);
        return (flow != null) ? this.flowAdjustedAngle(flow, angle) : angle;
    }

    private double flowAdjustedAngle(final MEFlow flow, final double angle)
    {
        final DPoint3 p1 = flow.getPointRef(0, null).getLocation();
        final DPoint3 p2 = flow.getPointRef(1, null).getLocation();
        this.transform.transform(p1);
        this.transform.transform(p2);
        return (flow.getArcAngle() < 0.0) ?
                this.selectAngle(p1.y, p2.y, angle) :
                this.selectAngle(p1.x, p2.y, angle);
    }

    private double selectAngle(final double y, final double y2, final double angle)
    {
        return y > y2 ? 2.356194490192345 : angle;
    }

    private MEFlow flowOf(final MolAtom molAtom)
    {
        // Yields null when the atom has no parent or no enclosing document, so the search below
        // only runs with a document.
        return null != molAtom.getParent() && null != MDocumentUtil.getDocumentOfAtom(molAtom) ?
                this.findFlowInDocument(molAtom) :
                null;
    }

    /**
     * Returns the first MEFlow in document order whose first point reference contains the atom, or
     * null when none does.
     */
    private MEFlow findFlowInDocument(final MolAtom molAtom)
    {
        final MDocument doc = MDocumentUtil.getDocumentOfAtom(molAtom);
        for (int i = 0; i < doc.getObjectCount(); ++i)
        {
            final MObject object = doc.getObject(i);
            if (this.isFlowOf(object, molAtom))
            {
                return (MEFlow)object;
            }
        }
        return null;
    }

    private boolean isFlowOf(final MObject object, final MolAtom molAtom)
    {
        return (object instanceof MEFlow) ? this.flowContainsAtom((MEFlow)object, molAtom) : false;
    }

    private boolean flowContainsAtom(final MEFlow f, final MolAtom molAtom)
    {
        return f.getPointRef(0, null).containsAtom(molAtom);
    }

    /**
     * Only angles strictly between 4.7124 and 6.2832 radians count; each is mirrored and the
     * mirrored values averaged. Example: ligand angles 5.0 and 1.0 leave only 5.0, mirrored to
     * 6.0416, which becomes the label angle.
     */
    private double averageAngle(final List<Double> angles)
    {
        final List<Double> lowerHalf = new ArrayList<Double>();
        for (double a : angles)
        {
            a = this.normalizeAngle(a);
            this.addIfFree(lowerHalf, a);
        }
        return this.mean(lowerHalf);
    }

    private void addIfFree(final List<Double> lowerHalf, final double angle)
    {
        if (this.isInLowerHalf(angle))
        {
            lowerHalf.add(this.mirrorAngle(angle));
        }
    }

    private double mean(final List<Double> angles)
    {
        if (angles.size() == 0)
        {
            // With no qualifying ligand the label defaults to 5.4978, midway through that range.
            return 5.497787143782138;
        }
        double sum = 0.0;
        for (Double d : angles)
        {
            sum += d.doubleValue();
        }
        return sum / angles.size();
    }

    private boolean isInLowerHalf(final double angle)
    {
        return angle > 4.71238898038469 && angle < 6.283185307179586;
    }

    /**
     * Example: 5.0 is below the midpoint 5.4978, giving (6.2832 + 5.0) / 2 + 0.4 = 6.0416; 6.0
     * gives (6.0 + 4.7124) / 2 - 0.4 = 4.9562.
     */
    private double mirrorAngle(final double angle)
    {
        if (angle < 5.497787143782138)
        {
            return (6.283185307179586 + angle) / 2.0 + 0.4;
        }
        return (angle + 4.71238898038469) / 2.0 - 0.4;
    }

    private double normalizeAngle(final double angle)
    {
        // Maps angles from -6.2832 up to 6.2832 into [0, 6.2832); for example -1.0 becomes 5.2832.
        return (angle + 6.283185307179586) % 6.283185307179586;
    }
}
