package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The attachment points of a superatom S-group, kept in increasing order.
 * Orders are positive and unique.
 */
public class AttachmentPointContainer implements Iterable<AttachmentPoint>, Serializable {

    private static final long serialVersionUID = 3094852275133683504L;

    /** The points, sorted by order. */
    private final List<AttachmentPoint> points = new ArrayList<AttachmentPoint>();

    /**
     * Gets the i-th point in order.
     */
    public AttachmentPoint get(int i) {
        return points.get(i);
    }

    public int getAttachmentPointCount() {
        return points.size();
    }

    /**
     * Gets the point with the given order.
     *
     * @return the point, or null if there is none
     */
    public AttachmentPoint getAttachmentPoint(int order) {
        for (AttachmentPoint ap : points) {
            if (ap.getOrder() == order) {
                return ap;
            }
        }
        return null;
    }

    /**
     * Gets the points, sorted by order. The list is the container's own: removing from it
     * removes the point.
     */
    public List<AttachmentPoint> getAttachmentPoints() {
        return points;
    }

    @Override
    public Iterator<AttachmentPoint> iterator() {
        return points.iterator();
    }

    public boolean isExistingOrder(int order) {
        return getAttachmentPoint(order) != null;
    }

    /**
     * Adds a free point.
     *
     * @return the order
     */
    public int addAttachmentPoint(MolAtom atom, int order) {
        return addAttachmentPoint(atom, order, null);
    }

    /**
     * Adds a point.
     *
     * @param atom the atom
     * @param order the order, positive and not yet used
     * @param bond the crossing bond, or null
     * @return the order
     * @throws IllegalArgumentException if the order is not positive or already used
     */
    public int addAttachmentPoint(MolAtom atom, int order, MolBond bond) {
        addAttachmentPoint(new AttachmentPoint(atom, order, bond));
        return order;
    }

    /**
     * Adds a point at its place in the order.
     *
     * @throws IllegalArgumentException if the order is not positive or already used
     */
    public void addAttachmentPoint(AttachmentPoint ap) {
        if (ap.getOrder() < 1) {
            throw new IllegalArgumentException("Attachment point order must be positive: " + ap.getOrder());
        }
        if (isExistingOrder(ap.getOrder())) {
            throw new IllegalArgumentException("Attachment point order " + ap.getOrder() + " already exists.");
        }
        int i = 0;
        while (i < points.size() && points.get(i).getOrder() < ap.getOrder()) {
            i++;
        }
        points.add(i, ap);
    }

    public void removeAttachmentPoint(int order) {
        AttachmentPoint ap = getAttachmentPoint(order);
        if (ap != null) {
            points.remove(ap);
        }
    }

    public void removeAllAttachmentPoints() {
        points.clear();
    }

    /**
     * Gets the smallest positive order not used.
     */
    public int getFirstUnusedAttachmentPointOrder() {
        int order = 1;
        while (isExistingOrder(order)) {
            order++;
        }
        return order;
    }

    /**
     * Gets all orders, increasing.
     */
    public List<Integer> getAttachmentPointOrders() {
        List<Integer> list = new ArrayList<Integer>();
        for (AttachmentPoint ap : points) {
            list.add(ap.getOrder());
        }
        return list;
    }

    /**
     * Gets the orders of the points on an atom, increasing.
     */
    public List<Integer> getAttachmentPointOrders(MolAtom atom) {
        List<Integer> list = new ArrayList<Integer>();
        for (AttachmentPoint ap : points) {
            if (ap.getAtom() == atom) {
                list.add(ap.getOrder());
            }
        }
        return list;
    }

    /**
     * Gets the orders of the free points, increasing.
     */
    public List<Integer> getFreeAttachmentPointOrders() {
        List<Integer> list = new ArrayList<Integer>();
        for (AttachmentPoint ap : points) {
            if (ap.isFree()) {
                list.add(ap.getOrder());
            }
        }
        return list;
    }

    /**
     * Gets the orders of the free points on an atom, increasing.
     */
    public List<Integer> getFreeAttachmentPointOrders(MolAtom atom) {
        List<Integer> list = new ArrayList<Integer>();
        for (AttachmentPoint ap : points) {
            if (ap.isFree() && ap.getAtom() == atom) {
                list.add(ap.getOrder());
            }
        }
        return list;
    }

    public int getFreeAttachmentPointCount() {
        return getFreeAttachmentPointOrders().size();
    }

    /**
     * Gets the smallest order of a free point on an atom.
     *
     * @return the order, -1 if the atom has no free point
     */
    public int getSmallestFreeAttachmentOrder(MolAtom atom) {
        List<Integer> orders = getFreeAttachmentPointOrders(atom);
        return orders.isEmpty() ? -1 : orders.get(0);
    }

    /**
     * Gets the order of the point a bond is bound to.
     *
     * @return the order, -1 if the bond is bound to no point
     */
    public int getAttachmentPointOrder(MolBond bond) {
        for (AttachmentPoint ap : points) {
            if (bond != null && ap.getBond() == bond) {
                return ap.getOrder();
            }
        }
        return -1;
    }

    /**
     * Gets the order of the point on an atom that a bond is bound to.
     *
     * @return the order, -1 if there is no such point
     */
    public int getAttachmentPointOrder(MolAtom atom, MolBond bond) {
        for (AttachmentPoint ap : points) {
            if (bond != null && ap.getAtom() == atom && ap.getBond() == bond) {
                return ap.getOrder();
            }
        }
        return -1;
    }

    /**
     * Gets the order of the point whose leaving group is the given atom.
     *
     * @return the order, -1 if there is no such point
     */
    public int getAttachmentPointOrder(LeavingGroupAtom atom) {
        for (AttachmentPoint ap : points) {
            if (ap.getLeavingGroupAtom() == atom) {
                return ap.getOrder();
            }
        }
        return -1;
    }

    /**
     * Changes the order of a point on an atom. A point already having the new order gets the
     * old one.
     */
    public void setAttachmentPointOrder(MolAtom atom, int oldNumber, int newNumber) {
        AttachmentPoint ap = getAttachmentPoint(oldNumber);
        if (ap == null || ap.getAtom() != atom) {
            throw new IllegalArgumentException("The atom has no attachment point with order " + oldNumber);
        }
        AttachmentPoint other = getAttachmentPoint(newNumber);
        points.remove(ap);
        if (other != null && other != ap) {
            points.remove(other);
            other.setOrder(oldNumber);
            addAttachmentPoint(other);
        }
        ap.setOrder(newNumber);
        addAttachmentPoint(ap);
    }

    public boolean hasLeavingGroup(int order) {
        AttachmentPoint ap = getAttachmentPoint(order);
        return ap != null && ap.hasLeavingGroup();
    }

    /**
     * Binds a crossing bond to the point with the given order.
     */
    public void setAttachmentBond(int order, MolBond bond) {
        AttachmentPoint ap = getAttachmentPoint(order);
        if (ap == null) {
            throw new IllegalArgumentException("No attachment point with order " + order);
        }
        ap.setBond(bond);
    }

    /**
     * Binds a crossing bond to the point with the given order on the given atom.
     */
    public void addCrossingBond(MolBond bond, MolAtom atom, int order) {
        AttachmentPoint ap = getAttachmentPoint(order);
        if (ap == null || ap.getAtom() != atom) {
            throw new IllegalArgumentException("The atom has no attachment point with order " + order);
        }
        ap.setBond(bond);
    }

    /**
     * Frees the point on the atom bound to the bond.
     */
    public void removeCrossingBond(MolAtom atom, MolBond bond) {
        for (AttachmentPoint ap : points) {
            if (ap.getAtom() == atom && ap.getBond() == bond) {
                ap.setBond(null);
            }
        }
    }

    /**
     * Frees all points.
     */
    public void removeCrossingBonds() {
        for (AttachmentPoint ap : points) {
            ap.setBond(null);
        }
    }

    /**
     * Binds crossing bonds to the free points of their atoms, in order. The pairs bound are
     * removed from the lists; the others are left for new points.
     *
     * @param atoms the crossing atoms
     * @param bonds the crossing bonds, bonds.get(i) at atoms.get(i)
     */
    public void setCrossingBonds(List<MolAtom> atoms, List<MolBond> bonds) {
        for (int i = 0; i < atoms.size(); ) {
            int order = getSmallestFreeAttachmentOrder(atoms.get(i));
            if (order != -1) {
                getAttachmentPoint(order).setBond(bonds.get(i));
                atoms.remove(i);
                bonds.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Gets the bonds bound to the points, in order.
     */
    public MolBond[] getOrderedCrossingBonds() {
        List<MolBond> list = new ArrayList<MolBond>();
        for (AttachmentPoint ap : points) {
            if (ap.getBond() != null) {
                list.add(ap.getBond());
            }
        }
        return list.toArray(new MolBond[list.size()]);
    }

    /**
     * Gets the points with a bound bond, in order.
     */
    public List<AttachmentPoint> getBoundAttachmentPoints() {
        List<AttachmentPoint> list = new ArrayList<AttachmentPoint>();
        for (AttachmentPoint ap : points) {
            if (!ap.isFree()) {
                list.add(ap);
            }
        }
        return list;
    }

    /**
     * Gets the atom of the point a bond is bound to.
     *
     * @return the atom, or null
     */
    public MolAtom getAttachmentAtom(MolBond bond) {
        for (AttachmentPoint ap : points) {
            if (bond != null && ap.getBond() == bond) {
                return ap.getAtom();
            }
        }
        return null;
    }

    /**
     * Gets the atoms of the free points, one entry per point.
     */
    public List<MolAtom> getFreeAttachAtoms() {
        List<MolAtom> list = new ArrayList<MolAtom>();
        for (AttachmentPoint ap : points) {
            if (ap.isFree()) {
                list.add(ap.getAtom());
            }
        }
        return list;
    }

    public boolean isFreeAttachAtom(MolAtom atom) {
        for (AttachmentPoint ap : points) {
            if (ap.isFree() && ap.getAtom() == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the atoms having a point, each once.
     */
    public MolAtom[] getAllAttachAtoms() {
        Set<MolAtom> set = new LinkedHashSet<MolAtom>();
        for (AttachmentPoint ap : points) {
            set.add(ap.getAtom());
        }
        return set.toArray(new MolAtom[set.size()]);
    }

    public boolean isAttachmentAtom(MolAtom atom) {
        for (AttachmentPoint ap : points) {
            if (ap.getAtom() == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the points of an atom to another atom.
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        for (AttachmentPoint ap : points) {
            if (ap.getAtom() == oldAtom) {
                ap.setAtom(newAtom);
            }
        }
    }
}
