/*
 * Holds a molecule image's width, height and scale as public mutable fields, with a copy
 * constructor and a clone that copy all three values.
 */
package beldetia.marvin.util;

import java.io.Serializable;

/**
 * This class specifies the size of the molecule image.
 */
@Deprecated
public class MolImageSize implements Serializable, Cloneable {
	private static final long serialVersionUID = -5798208351774983109L;

	@Deprecated
	public int width;
    @Deprecated
	public int height;
    @Deprecated
	public double scale;

    @Deprecated
    public MolImageSize() {
		width = 0;
		height = 0;
		scale = 0;
	}

    @Deprecated
	public MolImageSize(int w, int h, double scale) {
		this.width  = w;
		this.height = h;
		this.scale  = scale;
	}

    @Deprecated
	public MolImageSize(MolImageSize size) {
		// Copies field by field, so passing null throws NullPointerException.
		this.width  = size.width;
		this.height = size.height;
		this.scale  = size.scale;
	}

    @Override
    @Deprecated
	public String toString() {
		return "w"+width+",h"+height+",scale"+scale;
	}

    @Override
    @Deprecated
	public Object clone() {
		// Builds the copy through the three-argument constructor rather than Object.clone, so no
		// CloneNotSupportedException can arise.
		return new MolImageSize(this.width, this.height, this.scale);
	}
}
