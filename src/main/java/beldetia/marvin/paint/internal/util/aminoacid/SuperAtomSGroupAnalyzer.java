/*
 * Wraps a superatom group to test whether it still has a free attachment point, which holds when
 * its list of free attachment point orders is not empty.
 */
package beldetia.marvin.paint.internal.util.aminoacid;

import beldetia.struc.sgroup.SuperatomSgroup;

/**
 *
 * Utility functions analyzing superatom like SgroupType SUP .
 *
 */
public class SuperAtomSGroupAnalyzer {

  private final SuperatomSgroup sGroup;

  public SuperAtomSGroupAnalyzer(SuperatomSgroup sGroup) {
    this.sGroup = sGroup;
  }

  public boolean hasValidConnectionPoint() {
    return !this.sGroup.getFreeAttachmentPointOrders().isEmpty();
  }

}
