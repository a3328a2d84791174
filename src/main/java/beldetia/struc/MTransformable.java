package beldetia.struc;

/**
 * An object whose coordinates can be transformed.
 */
public interface MTransformable {

    /**
     * Applies the transformation to the coordinates.
     *
     * @param t the transformation matrix
     */
    void transform(CTransform3D t);
}
