package beldetia.struc;

import java.util.List;

/**
 * A structure that holds document objects of its own, such as the arrow of a reaction or the
 * brackets of R-groups. The document lists them with its own objects.
 */
public interface MObjectContainer {

    /**
     * Returns the number of held objects.
     * @return the object count
     */
    int getObjectCount();

    /**
     * Returns the held objects.
     * @return the objects
     */
    List<MObject> getAllObjects();

    /**
     * Removes a held object.
     * @param o the object
     */
    void removeObject(MObject o);

    /**
     * Removes all held objects.
     */
    void clearObjects();

    /**
     * Selects or unselects all held objects.
     * @param sel the new selection state
     */
    void selectAllObjects(boolean sel);
}
