/*
 * Wraps one superatom S-group and reports whether it still lists any free attachment point orders,
 * which is taken as a valid connection point.
 */
package beldetia.marvin.paint.internal.util.sgroup;

import beldetia.struc.sgroup.SuperatomSgroup;

public class SuperAtomSgroupAnalyzer
{
    private final SuperatomSgroup superatomSgroup;

    public SuperAtomSgroupAnalyzer(final SuperatomSgroup superatomSgroup)
    {
        this.superatomSgroup = superatomSgroup;
    }

    public boolean hasValidConnectionPoint()
    {
        return !superatomSgroup.getFreeAttachmentPointOrders().isEmpty();
    }
}
