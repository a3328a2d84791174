/*
 * Mutable holder for one template atom's details read from an MDL file: class type, index, names,
 * neighbor orders and indices, a sequence number, a main Sgroup and an expanded flag. It has no
 * behavior beyond getters, setters and a readable toString.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

class MDLTemplateAtomInfo {
    private String classType = null;
    /**
     * index starts at -1 and seqID at 0 until they are set.
     */
    private int index = -1;
    private String name = null;
    private String alternateName = null;
    // neighbor info
    private final List<Integer> orders = new ArrayList<Integer>();
    /**
     * Indices and orders grow by one value per addIndex or addOrder call, in call order; the
     * getters return these same lists, so callers that modify them change this object.
     */
    private final List<Integer> indices = new ArrayList<Integer>();
    private int seqID = 0;

    // dominant Sgroup;
    private Sgroup mainSgroup = null;
    private boolean expanded;

    public MDLTemplateAtomInfo() {
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getOrders() {
        return orders;
    }

    public List<Integer> getIndices() {
        return indices;
    }

    public int getSeqID() {
        return seqID;
    }

    public void setSeqID(int seqID) {
        this.seqID = seqID;
    }

    public void addIndex(int r) {
        this.indices.add(r);
    }

    public void addOrder(int r) {
        this.orders.add(r);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Sgroup getMainSgroup() {
        return mainSgroup;
    }

    public void setMainSgroup(Sgroup mainSgroup) {
        this.mainSgroup = mainSgroup;
    }

    public String getAlternateName() {
        return alternateName;
    }

    public void setAlternateName(String alternateName) {
        this.alternateName = alternateName;
    }

    @Override
    public String toString() {
        // Object's toString gives the fully qualified name and hash; cutting after the last dot
        // keeps "MDLTemplateAtomInfo@hash", which is followed by "[classType/name/alternateName,
        // mainSgroup]", with null fields shown as "null".
        String s = super.toString();
        int j = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer((j >= 0) ? s.substring(j + 1) : s);
        sb.append('[');
        sb.append(classType+'/');
        sb.append(name+'/');
        sb.append(alternateName+", ");
        sb.append(mainSgroup);
        sb.append(']');
        return sb.toString();
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * This is the only setter of expanded, which starts false.
     */
    public void setState(boolean expanded) {
        this.expanded = expanded;
    }

}
