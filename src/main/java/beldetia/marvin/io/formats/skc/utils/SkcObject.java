/*
 * Holds one item read from an SKC byte stream: its type code, its payload as unsigned values, tree
 * links (parent, one child slot, next and previous sibling) and a map of property items.
 * SkcDump.dump creates these objects, wires the links and attaches non-object items through
 * addProperty. dumpObject then walks the tree depth first and prints each node, using dumpProperty
 * to pick a name table from SkcConstants by the node's first payload value. dumpProperty hands
 * some property types to helper parsers that decode little-endian integers, floats and
 * length-prefixed text.
 */
package beldetia.marvin.io.formats.skc.utils;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for storing content of one SKC item: type and properties of it.
 */
public class SkcObject {

    /**
     * Payload values in the range 0 to 255; for an object node, element 0 is the object kind that
     * dumpObject and dumpProperty switch on.
     */
    private int[] dump;
    private int type;
    private SkcObject parent;
    private SkcObject next;
    private SkcObject prev;
    private SkcObject child;
    private boolean childFlag; // true if skcobject has child
    /**
     * Keyed by property type, so a second property with the same type replaces the first one.
     */
    private Map<Integer, SkcObject> props = new HashMap<Integer, SkcObject>();
    
    public SkcObject(){        
    }

    public int[] getDump() {
        return dump;
    }

    public void setDump(int[] dump) {
        this.dump = dump;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SkcObject getParent() {
        return parent;
    }

    public void setParent(SkcObject parent) {
        this.parent = parent;
    }

    public SkcObject getChild() {
        return child;
    }

    public void setChild(SkcObject child) {
        this.child = child;
    }

    public SkcObject getNext() {
        return next;
    }

    public void setNext(SkcObject next) {
        this.next = next;
    }

    public SkcObject getPrev() {
        return prev;
    }

    public void setPrev(SkcObject prev) {
        this.prev = prev;
    }

    public Map<Integer, SkcObject> getProps() {
        return props;
    }

    public boolean hasChild() {
        return childFlag;
    }

    /**
     * There is only one child slot, so a later call replaces the earlier child; further children
     * are reached through the first child's next links.
     */
    public void addNewChild(SkcObject obj){
        childFlag = true;
        child = obj;
    }

    public void addProperty(SkcObject obj){
        props.put(obj.getType(), obj);
    }

    public SkcObject getProperty(int type){
        return props.get(type);
    }

    /**
     * Recurses into the child first and then into next; depth sets the tab indent and count is the
     * sibling index, which restarts at 0 for a child and goes up by one along next. Each sibling
     * adds a stack frame, so a very long sibling chain means deep recursion.
     */
    public void dumpObject(PrintStream out, int depth, int count){
        for(int i=0;i<depth;i++)out.print("\t");
        // A version item prints only its first payload value, so its dump must not be empty.
        if(type == 1){//file version item
            out.println("SKC file version: "+dump[0]);
        }else{
            out.println(type+" = "+ SkcConstants.skcObjects.get(new Integer(dump[0]))+"\tindex: "+count);
        }
        // HashMap iteration gives no set order, so properties may print in any order.
        for(int key : props.keySet()){
            for(int i=0;i<depth+1;i++)out.print("\t");
            out.println(dumpProperty(props.get(key)));
        }
        if(childFlag){
            child.dumpObject(out, depth+1, 0);
        }
        if(next != null){
            next.dumpObject(out, depth, count+1);
        }
    }

    /**
     * Types 19 and 20 open and close a group and 3 is an object item in SkcDump; every other type
     * is attached to the current object as a property.
     */
    public boolean isObject(){
        return type == 3
                || type == 19
                || type == 20;
    }

    //When dumping properties of different objects, it is necessary to use different maps which could not be handled properly otherwise.
    //For thous reason the switch/case statement is used
    public String dumpProperty(SkcObject prop){
        String skcPropName;
        String propVal = Arrays.toString(prop.dump);
        // Property 65 of the version item is length-prefixed text.
        if( (1 == type) && (65 == prop.type)){
            return intArrayToString(prop.dump);
        }
        // Property type 2 holds a little-endian 16-bit count, e.g. {5, 1} gives 1*256 + 5 = 261.
        if(prop.type==2){
            int[] dump = prop.dump;
            int objNum = (dump[1]<<8)|dump[0];
            return "Number of objects in this segment: "+objNum;
        }
        // The switch is on this object's kind, not the property's type; only kinds 32 to 35 also
        // reformat the value, the rest keep the Arrays.toString form.
        switch(this.dump[0]){
            case 4:
                skcPropName = SkcConstants.lineProps.get(prop.type);
                break;
            case 2:
            case 3:
                skcPropName = SkcConstants.rectProps.get(prop.type);
                break;
            case 6:
                skcPropName = SkcConstants.ellipseProps.get(prop.type);
                break;
            case 24:
                skcPropName = SkcConstants.circleProps.get(prop.type);
                break;
            case 9:
                skcPropName = SkcConstants.textProps.get(prop.type);
                break;
            case 8:
                skcPropName = SkcConstants.splineProps.get(prop.type);
                break;
            case 14:
                skcPropName = SkcConstants.arrowProps.get(prop.type);
                break;
            case 19:
                skcPropName = SkcConstants.chiralProps.get(prop.type);
                break;
            case 20:
                skcPropName = SkcConstants.rlogicProps.get(prop.type);
                break;
            case 17:
                skcPropName = SkcConstants.rgroupProps.get(prop.type);
                break;
            case 34:
                skcPropName = SkcConstants.sgroupProps.get(prop.type);
                propVal = dumpSgroupProperty(prop);
                break;
            case 33:
                skcPropName = SkcConstants.atomProps.get(prop.type);
                propVal = dumpAtomProperty(prop);
                break;
            case 32:
                skcPropName = SkcConstants.bondProps.get(prop.type);
                propVal = dumpBondProperty(prop);
                break;
            case 35:
                skcPropName = SkcConstants.dataSgroupProps.get(prop.type);
                propVal = dumpDataSgroupProperty(prop);
                break;
            default:
                skcPropName = SkcConstants.commonProps.get(prop.type);
        }
        // With no name in the chosen table, the numeric property type is shown instead.
        if(skcPropName == null){
            return new Integer(prop.type).toString()+": "+propVal;
        }else{
            return skcPropName+": "+propVal;
        }
    }

    public String dumpBondProperty(SkcObject obj){
        switch(obj.type){
            case 39://bond ends
                int[] dump = obj.dump;
                // Atom numbers are little-endian 16-bit values, e.g. {3, 0, 7, 0} gives "3 - 7
                // bond".
                int startAtom = (dump[1]<<8)|dump[0];
                int endAtom = (dump[3]<<8)|dump[2];
                return startAtom+" - "+endAtom+" bond";
            default:
                return Arrays.toString(obj.dump);
        }
    }

    public String dumpAtomProperty(SkcObject obj){
        switch(obj.type){
            case 22://atom coordinate
                return parseAtomCoordinate(obj.dump);
            case 23://atom number
                int[] dump = obj.dump;
                int num = (dump[1]<<8)|dump[0];
                if(272 == num){
                    return "superatom";
                }
                return new Integer(num).toString();
            case 25:
            case 232:
                return intArrayToString(obj.dump);
            case 60://abbreviation attach bonds
                return parseAbbrevAttach(obj.dump);
            default:
            	return Arrays.toString(obj.dump);
        }
    }

    public String dumpSgroupProperty(SkcObject obj){
        switch(obj.type){
            case 54://sgroup type
                return SkcConstants.sgroupTypes.get(obj.dump[0]);
            case 52:
                return intArrayToString(obj.dump);
            case 202:
                return intArrayToString(obj.dump);
            case 164://attach data
                return parseAttachData(obj.dump);
            default:
                return Arrays.toString(obj.dump);
        }
    }

    public String dumpDataSgroupProperty(SkcObject obj){
        switch(obj.type){
            case 252:
                return intArrayToString(obj.dump);
            default:
                return Arrays.toString(obj.dump);
        }
    }

    /**
     * Utility function for converting the byte values to the ascii char.
     */
    public String intArrayToString(int[] vals){
        // vals[0] is the character count and the text follows it, so vals must hold at least size
        // + 1 values; e.g. {3, 65, 66, 67} gives "ABC". Each value is cast straight to a char.
        int size = vals[0];
        char[] chars = new char[size];
        for(int i=1;i<=size;i++){
            chars[i-1] = (char)vals[i];
        }
        return new String(chars);
    }

    public String parseAbbrevAttach(int[] vals){
        int size = vals[0];
        StringBuffer buff = new StringBuffer("Abbrev. attach bonds: ");
        // vals[0] counts the 16-bit little-endian bond numbers after it, e.g. {2, 1, 0, 4, 0}
        // gives "1 4 ".
        for(int i=0;i<size*2;i+=2){
            int bondAttach = (vals[i+2]<<8)|vals[i+1];
            buff.append(bondAttach);
            buff.append(" ");
        }
        return buff.toString();
    }

    public String parseAtomCoordinate(int[] vals){
        int t1,t2,t3,t4;
        // Two little-endian 32-bit IEEE floats: x from bytes 0 to 3 and y from bytes 4 to 7. For
        // example, bytes 0, 0, 128, 63 make 0x3F800000, which is 1.0.
        t4 = vals[3]<<24;
        t3 = vals[2]<<16;
        t2 = vals[1]<<8;
        t1 = vals[0];
        int xval = t4|t3|t2|t1;

        t4 = vals[7]<<24;
        t3 = vals[6]<<16;
        t2 = vals[5]<<8;
        t1 = vals[4];
        int yval = t4|t3|t2|t1;

        // The float is widened to double, so it prints in double's string form.
        double x = Float.intBitsToFloat(xval);
        double y = Float.intBitsToFloat(yval);
        return "X = "+x+"; Y = "+y;
    }

    /**
     * After the two header values, each item takes 7 values starting at 2 + 7*i: a 16-bit bond, a
     * 16-bit atom, a value printed as a char, a plain value and a flag. A flag of 1 prints only
     * the atom as mol; any other flag prints both the atom and the bond.
     */
    public String parseAttachData(int[] vals){
        StringBuffer buff = new StringBuffer();
        int pos = 0;
        int itemNum = vals[0];
        pos+=2; //Skip numitems and 1 byte of unknown
        int bond, atom;
        // vals[1] is printed as is and never decoded.
        buff.append(itemNum+":"+vals[1]+" ");
        for(int i = 0;i<itemNum;i++){
            bond = (vals[pos+1]<<8)|vals[pos];
            pos+=2;
            atom = (vals[pos+1]<<8)|vals[pos];
            buff.append(" "+(char)vals[pos+2]+":"+vals[pos+3]+" ");
            pos+=4;
            if(1 == vals[pos]){
                buff.append("(mol="+atom+")");
            }else{
                buff.append("(atom="+atom+",bond="+bond+")");
            }
            ++pos;
        }
        return buff.toString();
    }
    
    
}
