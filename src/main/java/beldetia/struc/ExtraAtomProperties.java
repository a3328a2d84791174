/*
 * Holds the per-atom extras that don't fit in the plain atom fields: query properties in a lazily
 * created map, an atom list, strings, and several small values packed as bit fields into the ints
 * flags, countFlags, repetitionBits and linkNodeOuterBonds. Each packed value has an OFF/MASK
 * constant pair, and its getter and setter shift and mask with that pair. Some values are stored
 * with an offset (charge biased by CHARGE0; repetition counts and stereo group number minus one;
 * outer bond indices plus one), so a zeroed field reads back as a sensible default. equals, clone
 * and merge all walk the same field set, and mergeProperties uses merge to keep a target atom's
 * old extras after the target's set call replaces its properties object.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Instances are plain value holders with no internal locking; the package-private fields are read
 * and written directly by other classes in this package.
 */
public class ExtraAtomProperties implements Serializable {
    private static final long serialVersionUID = -1980229820290558380L;

    /**
     * Query atomic number value.
     */
    public static final int Q_NONE = -1;
    public static final int Q_MAX = 254;
    public static final int Q_DEC = 255;
    public static final int Q_TRUE = 256;
    public static final int Q_INC = 257;

    /**
     * Minimal special atomic number.
     */
    public static final int ATNO_MIN = 200;

    /**
     * SMARTS properties.
     */
    public static final int SMARTS_H = 200;
    public static final int SMARTS_VAL = 201;
    public static final int SMARTS_CONN = 202;
    public static final int SMARTS_RINGS = 203;		// no. of rings
    public static final int SMARTS_SRS = 204;		// smallest ring size
    public static final int SMARTS_ALIPHATIC = 205;
    public static final int SMARTS_AROMATIC = 206;
    public static final int SMARTS_STRING = 207;

    /**
     * Atomic number values.
     */
    public static final int ATNO_ALIAS = 208;
    public static final int ATNO_VALUE = 209;
    public static final int ATNO_AAMAP = ATNO_VALUE;    // for atom-atom mapping
    public static final int ATNO_AIMAP = 210;	// atom index mapping
    public static final int MDL_SUBST = 211;
    public static final int MDL_RBCNT = 212;
    public static final int MDL_UNSAT = 213;

    public static final int SMARTS_IMP_HYDR = 214;
    public static final int SMARTS_EXP_CONN = 215;

    /**
     * Maximal special atomic number. (greater or equal to ATNO_MIN)
     */
    public static final int ATNO_MAX = 215;

    // For RGROUP
    static final int RGROUP_MASK     = 0x00007fff;
    /**
     * Bits 0-1 of flags hold the attach value, bits 2-3 the reaction stereo value, bits 10-11 the
     * stereo group type and bit 12 the isotope symbol preference.
     */
    static final int ATTACH_OFF = 0; // Attachment points (n: 2, D) attachment order, 
    // not R-group!!! (0: unspec, 1:1st, 2:2nd, 3:both)
    static final int ATTACH_MASK = 0x03 << ATTACH_OFF;
    static final int RXNSTEREO_OFF = 2; // Reaction stereochemistry (0: keep-unspec, 
    //1:retain, 2:invert)
    static final int RXNSTEREO_MASK = 0x03 << RXNSTEREO_OFF;
    static final int STGRP_TYPE_OFF = 10;
    static final int STGRP_TYPE_MASK = 0x03 << STGRP_TYPE_OFF;
    static final int ISOTOPE_SPEC_SYM_FLAG = 0x01 << 12;
    
    /**
     * countFlags packs the charge in bits 0-7, the implicit H count in bits 8-15 and the stereo
     * group number minus one in bits 16-31.
     */
    static final int CHARGE_OFF = 0;
    static final int CHARGE_MASK = 0xff << CHARGE_OFF;
    /**
     * Bias added to the charge before masking, so the 8 bits hold -128..127; a charge of -2 is
     * stored as 0x7e and read back as 0x7e - 0x80 = -2.
     */
    private static final int CHARGE0 = 0x80;
    static final int HCOUNT_OFF = 8;
    static final int HCOUNT_MASK = 0xff << HCOUNT_OFF;

    static final int STGRP_NUMBER_OFF = 16;
    static final int STGRP_NUMBER_MASK = 0xffff << STGRP_NUMBER_OFF;
    
    /**
     * repetitionBits stores minimum repetitions minus one in bits 0-15 and maximum minus one in
     * bits 16-31; linkNodeOuterBonds stores two bond indices plus one in the same halves.
     */
    static final int LINKNODE_MINREP_MASK = 0xffff;
    static final int LINKNODE_MAXREP_OFF = 16;
    static final int LINKNODE_MAXREP_MASK = 0xffff << LINKNODE_MAXREP_OFF;
    static final int LINKNODE_OUTERBOND_1_MASK = 0xffff;
    static final int LINKNODE_OUTERBOND_2_OFF = 16;
    static final int LINKNODE_OUTERBOND_2_MASK = 0xffff << LINKNODE_OUTERBOND_2_OFF;

    static final int EXTRARGB_MASK = 0xffffffff;
    static final int EXTRARGB_OFF = 32;
    
    /**
     * Sentinel values; of these only UNDEFINED's value (-3) is tested in the shown code, by merge
     * on electronProp.
     */
    public static final int LP_NOT_SET = -1;
    public static final int RD_NOT_SET = -2;
    public static final int UNDEFINED = -3;
    public static final int RD_INCREASE = -4;
    
    public static final int MAX_LP_COUNT = 4;
    
    Sgroup attachParentSgroup = null;
    /**
     * This is not an extra property but it is useful to keep here.
     */
    short valence1 = 0;
    /**
     * Bond/atom order. 0 means undefined.
     */
    int order = 0;
    Map<String, Object> qprops = null;
    String querystr = null;
    String aliasstr = null;
    String extrastr = null;
    long extrargbs = 0;
    private int[] list = null;
    
    private int flags = 0;
    /**
     * Stored as a short, but getRgroup masks with 0x7fff, so setRgroup(40000) stores -25536 and
     * reads back 7232.
     */
    private short rgroupId = 0; // Rgroup id (max 32766!)
    
    /**
     * Starting at CHARGE0 makes a new object report charge 0, implicit H count 0 and stereo group
     * number 1.
     */
    private int countFlags = CHARGE0;
    private int repetitionBits = 0;
    private int linkNodeOuterBonds = 0;
    private int electronProp = 0;
    
    private Map<String,Object> temporaryObjects = null;
    private transient BicycloStereoDescriptor[] bicycloStereoDescriptors;
    
    Object getQProp(String key) {
        Map<String, Object> h = this.qprops;
        Object v = h != null ? h.get(key) : null;
        return v;
    }

    /**
     * Returns -1 when the map or key is absent; a value that is not an Integer throws
     * ClassCastException from the cast.
     */
    int getQPropAsInt(String key) {
        Map<String, Object> h = this.qprops;
        Integer v = (Integer)(h != null ? h.get(key) : null);
        return v != null ? v.intValue() : -1;
    }

    /**
     * Returns a fresh copy so callers cannot change the stored array; a null or zero-length list
     * both give null.
     */
    int[] getList() {
        if (list == null || list.length == 0)
            return null;
        int[] res = new int[list.length];
        for(int i = 0; i < list.length; i++)
            res[i] = list[i];
        return res;
    }    
    
    /**
     * Copies only the first listsize entries, so listsize must not exceed list.length; a null
     * array or listsize of zero or less clears the list.
     */
    void setList(int[] list,int listsize) {
        if (list != null && listsize > 0) {
            this.list = new int[listsize];
            for(int i=0; i < listsize; i++)
                this.list[i]=list[i];

        } else
            this.list = null;
    }
    
    void setList(int[] list) {
        if (list != null)
            setList(list,list.length);
        else
            this.list=null;
    }    
    
    /**
     * A null value deletes the key and drops the map once empty, so qprops is null whenever no
     * query property is set; LinkedHashMap keeps insertion order.
     */
    void setQProp(String key, Object value) {
        Map<String,Object> h = this.qprops;
        if (value == null) {
            if (h != null) {
                h.remove(key);
                if (h.isEmpty()) {
                    qprops = null;
                }
            }
        } else {
            if (h == null) {
                h = qprops = new LinkedHashMap<String, Object>();
            }
            h.put(key, value);
        }
    }

    boolean isQuery() {
        return hasKnownQueryProps() || querystr != null;
    }

    /**
     * Checks if it contains any known queryproperty or not.
     * @return true if the atom contains a known atomic query property.
     *         These properties: H X R r a s u h D c rb (case sensitive).
     */
    boolean hasKnownQueryProps() {
        Map<String, Object> h = this.qprops;
        if (h == null)
            return false;
        for (String key : h.keySet()) {
            if (key.length() == 1) {
                // Single-character keys count only if they are one of these letters; among longer
                // keys only "rb" counts, so e.g. "HX" returns false.
                if ("HXRrasuhDc".indexOf(key.charAt(0)) >= 0) {
                    return true;
                }
            } else if ("rb".equals(key)) {
                return true;
            }
        }
        return false;
    }

    int getRgroup() {
        return rgroupId & RGROUP_MASK;
    }

    void setRgroup(int id) {
        rgroupId = (short)id;
    }
    
    int getAttach() {
        return (flags & ATTACH_MASK) >> ATTACH_OFF;
    }    

    void setAttach(int aType) {
        flags = (flags & ~ATTACH_MASK) | ((aType << ATTACH_OFF) & ATTACH_MASK); 
    }
    
    int getReactionStereo() {
        return (flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF; 
    }

    void setReactionStereo(int xSterType) {
        flags = (flags & ~RXNSTEREO_MASK) |
                ((xSterType << RXNSTEREO_OFF) & RXNSTEREO_MASK);
    }
    
    public int getStereoGroupType() {
        return (flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF;
    }
    
    public void setStereoGroupType(int sgType) {
        flags = (flags & ~STGRP_TYPE_MASK) | ((sgType << STGRP_TYPE_OFF) & STGRP_TYPE_MASK);
    }

    public int getStereoGroupNumber() {
    	// Unsigned shift is needed because the field uses bit 31; the stored 0 of a new object
    	// reads as group 1.
    	return ((countFlags & STGRP_NUMBER_MASK) >>> STGRP_NUMBER_OFF) + 1;
    }
    
    public void setStereoGroupNumber(int number) {
        if (number < 1) {
            throw new IllegalArgumentException("Invalid stereochemical group number "+number);
        }
        // Numbers below 1 are rejected; the value is stored minus one, so 5 is stored as 4, and
        // 65537 wraps to 0 and reads back as 1.
        countFlags = (countFlags & ~STGRP_NUMBER_MASK) | (((number - 1) << STGRP_NUMBER_OFF) & STGRP_NUMBER_MASK);
    }
    
    boolean isSpecIsotopeSymbolPreferred() {
        return (flags & ISOTOPE_SPEC_SYM_FLAG) != 0;
    }
    
    void setSpecIsotopeSymbolPreferred(boolean b) {
        if (b)
            flags |= ISOTOPE_SPEC_SYM_FLAG;
        else
            flags &= ~(ISOTOPE_SPEC_SYM_FLAG);            
    }
    
    int getCharge() {
        // Removes the CHARGE0 bias from the low byte; a stored 0x83 gives +3.
        return ((countFlags & CHARGE_MASK) >> CHARGE_OFF) - CHARGE0;
    }

    void setCharge(int value) {
        // Out-of-range charges wrap: 200 becomes (200 + 128) & 0xff = 72, which reads back as -56.
        countFlags = (countFlags & ~CHARGE_MASK) | (((value + CHARGE0) << CHARGE_OFF) & CHARGE_MASK);
    }

    int getImplicitHcount() {
        return (countFlags & HCOUNT_MASK) >> HCOUNT_OFF;
    }

    void setImplicitHcount(int value) {
        // Setting a concrete count also removes any "H" query property, so the two cannot
        // disagree.
        setNonQueryImplicitHcount(value);
        
        if(qprops != null) {
            qprops.remove("H");
        }
    }

    void setNonQueryImplicitHcount(int value) {
        // Only the low 8 bits are kept, so counts 0..255 round-trip and 256 reads back as 0.
        countFlags = (countFlags & ~HCOUNT_MASK) | ((value << HCOUNT_OFF) & HCOUNT_MASK);
    }

    int getMinRepetitions() {
        // Stored minus one, so the zero default means a minimum of 1.
        return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
    }

    void setMinRepetitions (int c) throws IllegalArgumentException {
        // Accepts 1..65536, the range of the 16-bit field after the minus-one offset.
        if (c < 1 || c > (LINKNODE_MINREP_MASK+1)) {
            throw new IllegalArgumentException("illegal link node minimum repetition value "+c);
        }
        repetitionBits = (repetitionBits & ~LINKNODE_MINREP_MASK) | ((c-1) & LINKNODE_MINREP_MASK);

        // Raising the minimum above the maximum pushes the maximum up: with max 1,
        // setMinRepetitions(3) also sets max to 3; the nested call then finds min equal to 3 and
        // stops.
        if (getMaxRepetitions() < c) {
            // adjust the max value to be no smaller for the current 
            // lower bound value
            setMaxRepetitions(c);
        }
    }

    int getMaxRepetitions() {
        return ((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF) + 1;
    }

    void setMaxRepetitions(int c) throws IllegalArgumentException {
        if (c < 1 || c > (LINKNODE_MINREP_MASK+1)) {
            throw new IllegalArgumentException("illegal link node maximum repetition value "+c);
        }

        // Keeping the bits under LINKNODE_MINREP_MASK preserves the stored minimum while replacing
        // the upper half.
        repetitionBits = (repetitionBits & LINKNODE_MINREP_MASK) | (((c-1) << LINKNODE_MAXREP_OFF) & LINKNODE_MAXREP_MASK);

        // Lowering the maximum below the minimum pulls the minimum down to the same value, keeping
        // min <= max.
        if (getMinRepetitions() > c) {
            // adjust the min value to be no bigger for the current 
            // upper bound value
            setMinRepetitions(c);
        }
    }    

    /**
     * Index 0 reads the low half and index 1 the high half; subtracting one makes an unset (zero)
     * half read as -1.
     */
    int getLinkNodeOuterBondIdx (final int idx) {
        int value;
        if (idx == 0) {
            value = (linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK);
        } else if (idx == 1) {
            value = (linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK) >>> LINKNODE_OUTERBOND_2_OFF;
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index "+idx);
        }
        return value - 1;
    }

    void setLinkNodeOuterBondIdx (final int idx, final int bond) {
        // Bonds -1..65534 are allowed; -1 is stored as 0, the same as an unset slot.
        if (bond < -1 || bond > (LINKNODE_OUTERBOND_1_MASK - 1)) {
            throw new IllegalArgumentException("illegal link node outer bond "+bond);
        }

        int value = bond+1;
        if (idx == 0) {
            linkNodeOuterBonds = value |
                    (linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK);
        } else if (idx == 1) {
            linkNodeOuterBonds = (value << LINKNODE_OUTERBOND_2_OFF) |
                    (linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK);
        } else {
            throw new IllegalArgumentException("illegal link node outer bond index "+idx);
        }
    }
    
    /**
     * Most fields are primitive data types, so can be compared one by one.
     * 
     * @see <code>java.lang.Object#equals(java.lang.Object)</code>
     */
    @Override
    public boolean equals(Object o) {
        // valence1, attachParentSgroup, temporaryObjects and the bicyclo descriptors take no part
        // in equality.
        if (!(o instanceof ExtraAtomProperties))
            return false;
      
        ExtraAtomProperties ep = (ExtraAtomProperties) o;
        
        return compareObjects(this.qprops, ep.qprops) &&
               compareObjects(this.querystr, ep.querystr) &&
               compareObjects(this.aliasstr, ep.aliasstr) &&
               compareObjects(this.extrastr, ep.extrastr) &&
               compareObjects(this.list, ep.list) &&
               this.extrargbs == ep.extrargbs &&
               this.flags == ep.flags &&
               this.rgroupId == ep.rgroupId &&
               this.countFlags == ep.countFlags &&
               this.repetitionBits == ep.repetitionBits &&
               this.linkNodeOuterBonds == ep.linkNodeOuterBonds &&
               this.electronProp == ep.electronProp &&
               this.order == ep.order;
    }
    
    /**
     * Returns the sum of {@link #flags} and {@link #countFlags}.
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // flags and countFlags are both compared in equals, so equal objects always get equal hash
        // codes.
        return flags + countFlags;
    }
    
    @SuppressWarnings("unchecked")
    private static boolean compareObjects(Object o1, Object o2) {
        // Two nulls are equal; exactly one null is unequal.
        if (o1 == null && o2 == null)
            return true;
        if (o1 == null || o2 == null)
            return false;
        // Maps must have the same size and, for each key of the first, its value must equal the
        // second map's value for that key.
        if (o1 instanceof Map) 
            if (!(o2 instanceof Map))
               return false;
            else {
               Map<Object, Object> m1 = (Map<Object, Object>)o1;
               Map<Object, Object> m2 = (Map<Object, Object>)o2;
               
               if (m1.size() != m2.size())
                  return false;
                
               for (Object k : m1.keySet())
                  if (!m1.get(k).equals(m2.get(k)))
                     return false;
             
               return true;
            }
               
        // int arrays are compared element by element rather than by reference.
        if (o1 instanceof int[]) {
            if (!(o2 instanceof int[])) 
            return false;
        else {
            int[] l1 = (int[])o1;
            int[] l2 = (int[])o2;
                    
            if (l1.length != l2.length)
                return false;
            
            for(int i = 0; i < l1.length; ++i)
                if (l1[i] != l2[i])
                    return false;
            return true;
            }
        }   
        return o1.equals(o2);
    }       
    
    /**
     * Returns a copy of this object.
     * <code>qprops</code> is copied into a new map and the atom list is
     * copied into a new array. Every other field is copied by value or reference.
     * 
     * @see <code>java.lang.Object#clone()</code>
     */
    @Override
    public Object clone() {
        // Built field by field; temporaryObjects, the bicyclo descriptors and attachParentSgroup
        // are left unset in the copy.
        ExtraAtomProperties cl = new ExtraAtomProperties();
        
        cl.valence1 = this.valence1;
        cl.qprops = this.qprops != null ? new LinkedHashMap<String, Object>(this.qprops) : null;
        // Going through getList gives the copy its own array and turns a zero-length list into
        // null.
        cl.list  = this.getList();
        
        cl.querystr  = this.querystr;
        cl.aliasstr  = this.aliasstr; 
        cl.extrastr  = this.extrastr;
        cl.extrargbs = this.extrargbs;
        cl.countFlags = this.countFlags;
        cl.flags = this.flags;
        cl.rgroupId = this.rgroupId;

        cl.repetitionBits = this.repetitionBits;
        cl.linkNodeOuterBonds = this.linkNodeOuterBonds;
        cl.electronProp = this.electronProp;
        cl.order = this.order;
        return cl;
    }

    /**
     * Fills only the fields of this object that still hold their default or unset value from pro;
     * values already set here are never overwritten, and a null pro changes nothing.
     */
    public void merge(ExtraAtomProperties pro) {
        if (pro == null)
        	return;
        if (valence1 == 0)
        	valence1 = pro.valence1;
        if (list == null)
        	list = pro.getList();
        if (querystr == null)
        	querystr = pro.querystr;
        if (aliasstr == null)
        	aliasstr = pro.aliasstr; 
        if (extrastr == null)
        	extrastr = pro.extrastr;
        if (extrargbs == 0)
        	extrargbs = pro.extrargbs;
        if (getCharge() == 0)
            setCharge(pro.getCharge());
        // The H count is taken over only when it is 0 and no "H" query exists; setImplicitHcount
        // then removes any "H" key.
        if (getImplicitHcount() == 0 && (qprops == null || !qprops.containsKey("H")))
            setImplicitHcount(pro.getImplicitHcount());
        // This runs before the stereo group type is merged, so it tests this object's own type:
        // types 0 and 1 take pro's group number.
        if (this.getStereoGroupType() <= 1)
        	this.setStereoGroupNumber(pro.getStereoGroupNumber());
        if (this.getRgroup() == 0)
        	this.setRgroup(pro.getRgroup());
        if (this.getAttach() == 0)
        	this.setAttach(pro.getAttach());
        if (this.getReactionStereo() == 0)
        	this.setReactionStereo(pro.getReactionStereo());

        if (this.getStereoGroupType() == 0)
        	this.setStereoGroupType(pro.getStereoGroupType());

        // Repetition counts and outer bonds are copied together, and only when this object's
        // repetition bits are still zero (min and max both 1).
        if (repetitionBits == 0) {
            repetitionBits = pro.repetitionBits;
            linkNodeOuterBonds = pro.linkNodeOuterBonds;
        }

        // electronProp is taken over only when it holds UNDEFINED (-3); its zero default leaves
        // pro's value unused.
        if (electronProp == -3) {
            this.electronProp = pro.electronProp;
        }
        if (order == 0)
        	order = pro.order;
        
        // Keys already present here win; only keys missing here are added from pro.
        if (pro.qprops != null) {
            if (qprops == null) {
                qprops = new LinkedHashMap<String, Object>(pro.qprops);
            } else {
                for(String key : pro.qprops.keySet()) {
                    if (!qprops.containsKey(key))
                    	setQProp(key, pro.getQProp(key));
                }
            }
        }
        
        // Copying the map into a new LinkedHashMap leaves this object with its own map instance
        // after the merge.
        qprops = qprops != null ? new LinkedHashMap<String, Object>(qprops) : null;
    }

    /**
     * An extra property storage used in case if a lone pair or a radical
     * is assigned to an SRU (structure repeating unit).
     * @return the electron perturbation (for an atom within an SRU)
     */
    public int getElectronProp() {
        return electronProp;
    }

    /**
     * An extra property storage used in case if a lone pair or a radical
     * is assigned to an SRU (structure repeating unit)
     * @param electronProp the electronProp to set
     */
    public void setElectronProp(int electronProp) {
        this.electronProp = electronProp;
    }
    
    /**
     * Used for storing a BeldeTia String-Object pair.
     * @param id a String id.
     * @param o a BeldeTia object
     */
    public void storeTemporaryObject(String id,Object o) {
        // Same pattern as setQProp: a null object removes the id and the map is dropped once
        // empty.
        Map<String, Object> h = this.temporaryObjects;
        if (o == null) {
            if (h != null) {
                h.remove(id);
                if (h.isEmpty()) {
                    this.temporaryObjects = null;
                }
            }
        } else {
            if (h == null) {
                h = temporaryObjects = new LinkedHashMap<String, Object>();
            }
            h.put(id, o);
        }        
    }
    
    /**
     * Returns a previously stored BeldeTia String-Object pair's object.
     * @param id a String id.
     * @return the stored object, or null
     */    
    public Object getTemporaryObject(String id){
        Object obj = temporaryObjects != null ? temporaryObjects.get(id) : null;
        return obj;
    }
    
    /**
     * Get the BicycloStereoDescriptors associated with this atom.
     * 
     * @return the bicyclo stereo descriptor
     */
    public BicycloStereoDescriptor[] getBicycloStereo() {
    	return this.bicycloStereoDescriptors;
    }
    
    /**
     * Set the BicycloStereoDescriptors associated with this atom.
     * 
     * @param bicycloStereo an array of bicyclo stereo descriptors
     */
    public void setBicycloStereo(BicycloStereoDescriptor[] bicycloStereo) {
    	this.bicycloStereoDescriptors = bicycloStereo;
    }
    
    /**
     * Remembers the target's current extras, calls set to copy src into target, and if that
     * replaced the extras object, merges the remembered values into the new one so they fill
     * fields src left unset.
     */
    public static void mergeProperties (MolAtom src, MolAtom target) {
        ExtraAtomProperties tep = target.extraProperties;
        target.set(src);
        if (target.extraProperties != tep) {
            if (target.extraProperties == null) {
                // A null extras object after set is replaced with a fresh one, so the old values
                // still have somewhere to go.
                target.extraProperties = new ExtraAtomProperties();
            }

            target.extraProperties.merge(tep);
        }
    }
}
