/*
 * Checks that a recent-file entry is disabled while it has no file name and becomes enabled again,
 * labelled with its number, once a name is set.
 */
package beldetia.marvin.common.swing.action;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecentFileActionsTest {

    @Test
    void entryDisabledForAMissingNameComesBackWithAName() {
        RecentFileActions.Delegate entry = new RecentFileActions.Delegate(null, 1);
        entry.setFileName(null);
        assertFalse(entry.isEnabled());
        entry.setFileName("/data/benzene.mol");
        assertTrue(entry.isEnabled());
        // The label is the entry number, a space and the file name.
        assertEquals("1 /data/benzene.mol", entry.getValue(javax.swing.Action.NAME));
    }
}
