/*
 * Ellipse figure that takes its two-corner geometry, color and cloning entirely from MRectangle
 * and adds only its own serialization version byte.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MEllipse extends MRectangle {

    /**
     * Both corners start at the origin.
     */
    public MEllipse() {
        this(new MPoint(0.0, 0.0, 0.0), new MPoint(0.0, 0.0, 0.0), null);
    }

    public MEllipse(MPoint corner1, MPoint corner2) {
        this(corner1, corner2, null);

    }

    public MEllipse(MPoint corner1, MPoint corner2, Color color) {
        super(corner1, corner2, color, null);
    }

    protected MEllipse(MEllipse mellipse) {
        super(mellipse);
    }

    @Override
    public MEllipse clone() {
        return (MEllipse) super.clone();
    }

    /**
     * @serialData version (byte)
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes only this class's version, 1.
        out.writeByte(1);
    }

    /**
     * @serialData version (byte)
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte version = in.readByte();
        // Accepts versions up to 1 and rejects later ones.
        if (version > 1) {
            throw new IOException("Cannot deserialize bracket object with future version (" + version + ')');
        }
    }
}
