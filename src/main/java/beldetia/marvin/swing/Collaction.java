package beldetia.marvin.swing;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of actions and action groups built together for one target.
 */
public class Collaction {

    private final List<MAction> actions = new ArrayList<MAction>();
    private final List<ToggleButtonActionGroup> actionGroups = new ArrayList<ToggleButtonActionGroup>();

    /**
     * Adds an action to the collection.
     */
    public void add(MAction action) {
        actions.add(action);
    }

    /**
     * Adds a group of toggle actions to the collection.
     */
    public void add(ToggleButtonActionGroup group) {
        actionGroups.add(group);
    }

    /**
     * Detaches the menu items created for the groups of this collection from their actions.
     */
    public void cleanupActionGroups() {
        for (ToggleButtonActionGroup group : actionGroups) {
            group.cleanup();
        }
    }
}
