/*
 * An atom that stands for a leaving group. It accepts at most one distinct bond and only atomic
 * numbers 1 to 109, and it throws on invalid input rather than ignoring it. Any nonzero attachment
 * or R-group attachment point is refused. It is never reported as selected and never allows its
 * hydrogens to be made implicit. It also keeps an optional alternative name, which is copied by
 * clone, serialized with a version byte and shown in toString.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class for representing a leaving group atom.
 */
@Deprecated
public class LeavingGroupAtom extends MolAtom {
    private static final long serialVersionUID = 8591241919498353308L;
    
    private String alternativeName;
    
    LeavingGroupAtom(int atomicNumber) {
        super(atomicNumber);
        // The superclass constructor runs first; an out-of-range number then makes construction
        // fail with an exception.
        if (!checkAtno(atomicNumber)) {
            throw new IllegalArgumentException("Invalid atomic number: only atoms in the periodic system are supported.");
        }
    }
    
    @Override
    protected boolean add(MolBond bond) {
        // If the bond is already present, it returns false. The first new bond is passed to the
        // superclass, and a second distinct bond throws.
        if (indexOf(bond)<0){
            if (bondCount==0){
                return super.add(bond);
            }else{
                throw new IllegalStateException("Cannot add more then one bond to the leaving group atom.");
            }
        }else{
            return false;
        }
    }
    
    /** @deprecated use {@link #setAttach(int, Sgroup)}
     */
    @Override @Deprecated
    public void setAttach(int attach) {
        setAttach(attach, null);
    }
    
    /** Only a zero attachment is accepted for leaving group atoms. */
    @Override @Deprecated
    public void setAttach(int attach, Sgroup parentSg) {
        // Zero is accepted silently and changes nothing; any other value throws.
        if (attach!=0){
            throw new UnsupportedOperationException("Cannot add attachment point to the leaving group atom.");
        }
    }
    
    /** @deprecated use {@link #getRgroupAttachmentPointOrder()}
     */
    @Override @Deprecated
    public int getAttach() {
        return 0;
    }
    
    /**@return always 0 for leaving group atoms*/
    public int getRgroupAttachmentPointOrder() {
        return 0;
    }
    
    public int addRgroupAttachmentPoint(int atomIndex, int type) {
        throw new UnsupportedOperationException("Cannot add Rgroup attachment point to the leaving group atom.");
    }
    
    public void setAlternativeName(String name) {
        alternativeName = name;
    }
    
    public String getAlternativeName() {
        return alternativeName;
    }
    
    @Override
    public void setAtno(int atomicNumber) {
        super.setAtno(atomicNumber);
        if (!checkAtno(atomicNumber)) {
            throw new IllegalArgumentException("Invalid atomic number: only atoms in the periodic system are supported.");
        }
    }
    
    public static boolean checkAtno(int atno) {
        // The check is inclusive at both ends, so 1 and 109 pass while 0 and 110 fail.
        return atno >= 1 && atno <= 109;
    }
    
    @Override
    public LeavingGroupAtom clone() {
        // The new atom is built from the current atomic number, so it passes the same range check
        // as the constructor.
        LeavingGroupAtom lga = new LeavingGroupAtom(getAtno());
        lga.setXYZ(getX(), getY(), getZ());
        lga.set(this);
        lga.setAlternativeName(getAlternativeName());
        return lga;
    }

    @Override
    public boolean isImplicitizableH(int hcount) {
        return false;
    }
        
    private void writeObject(ObjectOutputStream out)
    throws IOException {
        out.writeByte(1); // version
        out.writeObject(alternativeName);
    }
    
    private void readObject(ObjectInputStream in)
    throws ClassNotFoundException, IOException {
        byte serializationVersion = in.readByte();
        // Only version 1 or older is read; the string must follow the byte in the same order as in
        // writeObject.
        if (serializationVersion > 1) {
            throw new IOException("Cannot deserialize leaving group atom"
                + " with future version (" + serializationVersion + ")");
        }
        alternativeName = (String)in.readObject();
    }
    
    @Override
    public String toString(){
        String mbastr=super.toString();
        // Drops the final character of the superclass text and then appends the atomic number, the
        // alternative name and a closing bracket. For example, atomic number 8 with no name
        // appends ", 8, null, ]".
        mbastr=mbastr.substring(0, mbastr.length()-1);
        StringBuffer sb=new StringBuffer(mbastr);
        sb.append(", ");
        sb.append(getAtno()+", ");
        sb.append(alternativeName+", ");
        sb.append(']');
        return sb.toString();
    }
    
    /** Always returns false.
     */
    @Override
    public boolean isSelected() {
        return false;
    }
}
