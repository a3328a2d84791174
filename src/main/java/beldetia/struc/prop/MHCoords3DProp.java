/*
 * Stores, for each atom index, an array of 3D points as an MProp that can be transformed in place.
 * Entries come from one of three sources: an atom-keyed map, whose atoms are turned into their
 * index in the molecule; an index-keyed map, whose points are copied; or whitespace-separated
 * text. getMap turns indices back into atoms of a given molecule. Each constructor records a
 * coordinate dependency through setCoordDependent, using the molecule's getGrinvCC, a passed
 * value, or 0 for text, and cloneProp passes getGrinvCC on. The map is transient and is serialized
 * by hand as counts, indices and coordinate triples.
 */
package beldetia.struc.prop;

import beldetia.core.spi.MPropHandlerIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MTransformable;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>
 * <code>MHCoords3DProp</code> stores 3D direction vectors of hydrogens.
 * Each entry in the map belongs to one MolAtom, keyed by its atom index.
 * </p>
 *<p>
 * String representation is as follows (one entry per MolAtom):
 * Mol atom index, number of coordinates for this atom,
 * then each coordinate appended: x, y z.
 * </p>
 */
public class MHCoords3DProp extends MProp implements MTransformable {

    private static final long serialVersionUID = 6646271128663088908L;
    /**
     * Keyed by atom index; each value is that atom's array of points, which may be empty.
     */
    private transient HashMap<Integer , DPoint3[]> coordMap;

    public MHCoords3DProp(Map<MolAtom, DPoint3[]> map, MoleculeGraph mol) {
        Iterator it;
        MolAtom ma;
        DPoint3 vectors[];

        coordMap = new HashMap<>();
        for (it = map.keySet().iterator(); it.hasNext();) {
            ma = (MolAtom) it.next();
            vectors = map.get(ma);
            // The caller's arrays are stored without copying, so they stay shared with the passed
            // map and with whatever transform later does to them.
            coordMap.put(new Integer(mol.indexOf(ma)), vectors);
        }
        setCoordDependent(mol.getGrinvCC());
    }

    /**
     * Copies the entries into a new map with new DPoint3 arrays and points. Because cloneProp uses
     * this constructor, a clone and its source do not share points.
     */
    public MHCoords3DProp(Map<Integer, DPoint3[]> map, long grinv) {
        Iterator it;
        Integer ia;
        DPoint3 vectors[];

        coordMap = new HashMap<>();
        for (it = map.keySet().iterator(); it.hasNext();) {
            ia = (Integer) it.next();
            vectors = map.get(ia);
            DPoint3[] copy = new DPoint3[vectors.length];
            for (int k = 0; k < vectors.length; k++) {
                copy[k] = new DPoint3(vectors[k].x, vectors[k].y, vectors[k].z);
            }
            coordMap.put(ia, copy);
        }
        setCoordDependent(grinv);
    }

    public MHCoords3DProp(String buff) throws IllegalArgumentException {
        DPoint3[] vectors;
        StringTokenizer tok = new StringTokenizer(buff, " \t\r\n");
        int ai; // atom index
        int cn; // number of coordinates
        try {
            coordMap = new HashMap<>();
            while (tok.hasMoreTokens()) {
                // Tokens are read in groups: index, count, then count x y z triples. For example
                // "3 2 0 0 1 1 0 0" gives atom 3 the two points (0,0,1) and (1,0,0). A missing
                // token makes nextToken throw NoSuchElementException, and a repeated index
                // replaces the earlier entry.
                ai = Integer.parseInt(tok.nextToken());
                cn = Integer.parseInt(tok.nextToken());
                vectors = new DPoint3[cn];
                for (int k = 0; k < cn; k++) {
                    //vector values
                    double x, y, z;

                    x = Double.parseDouble(tok.nextToken());
                    y = Double.parseDouble(tok.nextToken());
                    z = Double.parseDouble(tok.nextToken());
                    vectors[k] = new DPoint3(x, y, z);
                }
                coordMap.put(new Integer(ai), vectors);
            }
        } catch(NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
        // Text carries no dependency value, so parsed props are given 0.
        setCoordDependent(0L);
    }

    /**
     * @deprecated
     */
    public String convertToString(String mappingname, int type){
        MPropHandlerIface handler =
            (MPropHandlerIface) MarvinModule.load
                ("beldetia.marvin.io.MPropHandlerUtil");
        return handler.convertToString(this, mappingname);
    }

    public Object getPropValue(){
        // HashMap.clone is shallow: the returned map is new, but it shares the DPoint3 arrays with
        // this prop.
        return coordMap.clone();
    }

    public final Map<MolAtom, DPoint3[]> getMap(MoleculeGraph mol) {
        Iterator it;
        Integer i;
        HashMap<MolAtom, DPoint3[]> map =
                new HashMap<MolAtom, DPoint3[]>();
        for (it = coordMap.keySet().iterator(); it.hasNext();) {
            i = (Integer) it.next();
            // The arrays are shared with this prop, not copied.
            map.put(mol.getAtom(i), coordMap.get(i));
        }
        return map;
    }

    public final DPoint3[] getPoints(int ai) {
        // Returns null when no entry exists for ai.
        return coordMap.get(new Integer(ai));
    }

    public String getPropType(){
        return "MHCoords3D";
    }

    public String getPropXSDType(){
        return "ENTITY";
    }

    public MProp cloneProp(){
        return new MHCoords3DProp(coordMap, getGrinvCC());
    }

    public Object clone(){
        return cloneProp();
    }

    /**
     * Transforms all stored coordinate vectors.
     *
     * @param c the transformation
     */
    public void transform(CTransform3D c) {
        // Walks every array of every entry and passes each DPoint3 to c.transform in turn; the map
        // and the arrays themselves are not replaced.
        Collection mappedpoints = coordMap.values();
        for (Iterator it = mappedpoints.iterator(); it.hasNext(); ) {
            DPoint3[] points = (DPoint3[]) it.next();
            for (int i = 0; i < points.length; i++) {
                DPoint3 point = points[i];
                c.transform(point);
            }
        }
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {

        int n, m, atomindex;
        coordMap = new HashMap<>();
        // The read order mirrors writeObject: the entry count, then for each entry the index, the
        // point count and the x, y, z doubles.
        n = is.readInt(); // gets number of entries
        for (int i = 0; i < n; i++) {
            atomindex = is.readInt();
            m = is.readInt(); // num of coords
            DPoint3[] points = new DPoint3[m];
            for (int j = 0; j < m; j++) {
                double x = is.readDouble();
                double y = is.readDouble();
                double z = is.readDouble();
                points[j] = new DPoint3(x, y, z);
            }
            coordMap.put(new Integer(atomindex), points);
        }
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        Iterator it;
        Set keys = coordMap.keySet();
        DPoint3[] coords;
        Integer ai;
        it = keys.iterator();
        // The key count is written first so readObject knows how many entries follow.
        os.writeInt(keys.size()); // num of entries
        while (it.hasNext()) {
            ai = (Integer) it.next();
            coords = coordMap.get(ai);
            os.writeInt(ai.intValue());
            os.writeInt(coords.length);//num of coords
            for (int i = 0; i < coords.length; i++) {
                os.writeDouble(coords[i].x);
                os.writeDouble(coords[i].y);
                os.writeDouble(coords[i].z);
            }
        }
    }

    /**
     * Entries are paired by atom index, and their arrays are compared element by
     * element with DPoint3.equals.
     */
    public boolean equals(Object o){
        if (o instanceof MHCoords3DProp) {
            MHCoords3DProp chcp = (MHCoords3DProp)o;
            Iterator it1 = coordMap.keySet().iterator();
            Iterator it2 = chcp.coordMap.keySet().iterator();
            // The two key iterators advance together only to compare entry counts. Values are
            // paired by looking key1 up in the other map, so iteration order does not matter.
            while (it1.hasNext() && it2.hasNext()) {
                Integer key1 = (Integer) it1.next();
                DPoint3[] vectors1 = coordMap.get(key1);
                it2.next();
                DPoint3[] vectors2 = chcp.coordMap.get(key1);
                // containsKey is tested first, so a missing key returns false before vectors2,
                // which would then be null, is dereferenced.
                if (!chcp.coordMap.containsKey(key1) || vectors1.length != vectors2.length) {
                    return false;
                }
                for (int i = 0; i < vectors1.length; i++) {
                    DPoint3 vector1 = vectors1[i];
                    DPoint3 vector2 = vectors2[i];
                    if (!vector1.equals(vector2)) {
                        return false;
                    }
                }
            }
            // If either iterator still has keys, the two maps differ in size.
            if (! (!it1.hasNext() && !it2.hasNext())) {
                return false;
            }
            return true;            
        } else {
            return false;
        }
    }


    public int hashCode() {
        // Hashes on size only, consistent with equals, which requires equal entry counts.
        return coordMap.size();
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        for (Iterator it = coordMap.keySet().iterator(); it.hasNext(); ) {
            Integer key = (Integer) it.next();
            DPoint3[] vectors = coordMap.get(key);
            // Each entry starts with a newline, which the String constructor's tokenizer treats as
            // whitespace, so the output parses back; an empty map gives an empty string.
            sb.append('\n');
            sb.append(key);
            sb.append(' ');
            sb.append(vectors.length);
            for(int i=0; i<vectors.length; i++) {
                sb.append(' ');
                sb.append(vectors[i].x);
                sb.append(' ');
                sb.append(vectors[i].y);
                sb.append(' ');
                sb.append(vectors[i].z);
            }
        }
        return sb.toString();
    }
}
