package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * The arrow of a reaction, from its first point (reactant side) to its last point (product side).
 * <p>
 * Types: 0 plain arrow, 1 two-headed (resonance) arrow, 2 and 3 arrows with the tail styles that
 * the polyline arrow flags 8 and 16 mark on the head end (for example equilibrium and
 * retrosynthetic arrows). Setting the type sets the matching arrow flags, so a polyline with the
 * same flags is read as the same type.
 */
public class MRArrow extends MPolyline {

    private static final long serialVersionUID = -2883373632212787593L;

    /** Head length of a new arrow. */
    private static final double HEAD_LENGTH = 0.8;

    /** Head width of a new arrow. */
    private static final double HEAD_WIDTH = 0.5;

    private transient int type = 0;

    /**
     * Creates an arrow between two points.
     *
     * @param tail the start point
     * @param head the point of the head
     */
    public MRArrow(MPoint tail, MPoint head) {
        super(tail, head, null, null);
        setArrowLength(1, HEAD_LENGTH);
        setArrowWidth(1, HEAD_WIDTH);
    }

    @Override
    public MRArrow clone() {
        return (MRArrow) super.clone();
    }

    /**
     * Returns the arrow type.
     *
     * @return the type, see the class description
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the arrow type and the arrow flags that draw it.
     *
     * @param t the type, see the class description
     */
    public void setType(int t) {
        type = t;
        setArrowFlags(0, 0);
        setArrowFlags(1, 0);
        setArrowLength(0, 0);
        setArrowWidth(0, 0);
        if (t == 1) {
            setArrowFlags(0, 1);
            setArrowLength(0, getArrowLength(1));
            setArrowWidth(0, getArrowWidth(1));
        } else if (t == 2) {
            setArrowFlags(1, 0x08);
        } else if (t == 3) {
            setArrowFlags(1, 0x10);
        }
    }

    @Override
    public void addAttributeKeys(List<String> keys) {
        super.addAttributeKeys(keys);
        keys.add("arrowType");
    }

    @Override
    public String getAttribute(String key) {
        if ("arrowType".equals(key)) {
            return Integer.toString(type);
        }
        return super.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        if ("arrowType".equals(key)) {
            type = Integer.parseInt(value);
        } else {
            super.setAttribute(key, value);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeInt(type);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize reaction arrow object with future version (" + version + ")");
        }
        type = in.readInt();
    }
}
