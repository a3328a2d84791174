package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.SkcParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Class file for general SKC parsing
 */
public class SkcDump {

    /**
     * Reads two bytes of input and calculates the int-ed size of the item.
     * @param in SKC file inputstream
     * @return Integer representing the size of the item
     * @throws IOException
     */
	private static int readSizeInfo(DataInputStream in) throws IOException {
        // The size is read as two bytes, low byte first, and 2 is taken off. For example
        // 0x0A,0x00 gives 8 and 0x01,0x01 gives 255.
        int size = in.readUnsignedByte();
        int size2 = in.readUnsignedByte();
        return ((size2<<8) | size) - 2;
    }

	/**
	 * Reading utility method
	 * @param in SKC file inputstream
	 * @param size The size of item to be read
	 * @return Array storing the unsigned byte values of SKC items
	 * @throws IOException
	 */
    private static int[] readBytes(DataInputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid item size: " + size);
        }
        byte[] bytes = new byte[size];
        in.readFully(bytes, 0, size);
        int[] res = new int[size];
        for(int i=0;i<size;i++){
            // Masking turns signed bytes into 0..255, so byte -1 becomes 255.
            res[i]= bytes[i] & 0xFF;
        }
        return res;
    }

    /**
     * Method representing the main algorithm. It creates a tree from the sequence of bytes read from the SKC file.
     * @param in SKC file inputstream
     * @return Returns the root of the generated tree
     * @throws IOException
     */
    public static SkcObject dump(DataInputStream in) throws IOException{
        SkcObject firstElement = null;
        SkcObject actElem = null;
        SkcObject newElem;
        int type;
        int depth=0;
        try{
        // The loop ends only when readUnsignedByte reaches the end of the stream. The EOFException
        // is swallowed and the tree built so far is returned, or null if no type 1 item was read.
        while(true){
            type = in.readUnsignedByte();
            if(type == 1){//This is the first item in the file: skc version number
                int size = readSizeInfo(in);
                newElem = new SkcObject();
                newElem.setDump(readBytes(in, size));
                newElem.setType(1);
                firstElement = newElem;
                actElem = newElem;
                continue;
            }
            if (type == 0xFF){//this type is followed by one extra byte
                in.skipBytes(1);
            }

            //read size info and object data and create element
            int size = readSizeInfo(in);
            newElem = new SkcObject();
            newElem.setType(type);
            newElem.setDump(readBytes(in, size));
            if(newElem.isObject()){//e.g.:chemical Graphics
                // Group start and end markers only move depth and are never added to the tree.
                if(newElem.getType() == 19){//start of group
                    depth++;
                    continue;
                }
                if(newElem.getType() == 20){//end of group
                    depth--;
                    continue;
                }
                //in case of ChemicalGraphics, change type to the object type
                newElem.setType(newElem.getDump()[0]);

                //Determine the actual element's position in tree
                if(depth>0){//actual element is a child of previous element
                    newElem.setParent(actElem);
                    actElem.addNewChild(newElem);
                    // Only the first object after one or more group starts becomes a child.
                    // addNewChild holds a single child reference, so depth is reset to 0 however
                    // many starts were counted.
                    depth = 0;
                }else if(depth<0){//objects are nested under each other. We need to get the last element at the depth level
                    // With depth -1 the new element becomes the next sibling of actElem's parent.
                    // Each further group end climbs one more level.
                    SkcObject anc = actElem;
                    for(int i=1;i<-depth;i++){
                        anc = anc.getParent();
                    }
                    newElem.setPrev(anc.getParent());
                    anc.getParent().setNext(newElem);
                    newElem.setParent(anc.getParent().getParent());
                    depth=0;
                }else{//actual element is a next in the current depth level
                    newElem.setPrev(actElem);
                    actElem.setNext(newElem);
                    newElem.setParent(actElem.getParent());
                }

                actElem = newElem;
                continue;
            }
            // Non-object items become properties of the latest object. A later item of the same
            // type replaces the earlier one.
            actElem.addProperty(newElem);
        }
        }catch(EOFException e){}
        return firstElement;
    }

    /**
     * Test method for parser
     * @param args the SKC file
     * @throws IOException
     * @throws Throwable
     * @throws IllegalAccessException
     */
     public static void main(String[] args) throws IOException, Throwable, IllegalAccessException {
        String dir = args[0];
        SkcTreeNode root;
        // Reads the same file with SkcParser and with dump, so both trees can be compared.
        root = SkcParser.read(new DataInputStream(new FileInputStream(dir)));
       	System.out.println(root.print());
    
        SkcObject obj = dump(new DataInputStream(new FileInputStream(new File(dir))));
        obj.dumpObject(System.out, 0, -1);
    }
}
