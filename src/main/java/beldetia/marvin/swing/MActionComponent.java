package beldetia.marvin.swing;

/**
 * A component that fires an {@link MAction} on behalf of a target object, such as the structure
 * or S-group a popup menu was opened on. The action reads the target when it is performed.
 */
public interface MActionComponent {

    /**
     * Returns the object the action is performed on, or null.
     */
    public Object getCurrentTarget();
}
