/*
 * Creates the display-option actions for a molecule panel and holds them in two ordered arrays,
 * which setDispOpts uses to push an integer bit set of display options into the UI. Mutually
 * exclusive choices are read as multi-bit fields, one per group in toggleGroups, and on/off
 * options as single bits, one per entry in toggleActions. The navigation mode is read from its own
 * field and set by value. A static table, filled when the class loads, maps each color-scheme code
 * to its label from the resource bundle. The create*Menu methods lay out subsets of these actions
 * in new JMenus.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AbsLabelVisibleAction;
import beldetia.marvin.common.swing.action.AtomMappingVisibleAction;
import beldetia.marvin.common.swing.action.AtomNumbersVisibleAction;
import beldetia.marvin.common.swing.action.AtomSymbolsVisibleAction;
import beldetia.marvin.common.swing.action.BondLengthVisibleAction;
import beldetia.marvin.common.swing.action.ChiralitySupportActions;
import beldetia.marvin.common.swing.action.ColorSchemeActions;
import beldetia.marvin.common.swing.action.DispQualityActions;
import beldetia.marvin.common.swing.action.ExplicitHAction;
import beldetia.marvin.common.swing.action.EzVisibleAction;
import beldetia.marvin.common.swing.action.GrinvVisibleAction;
import beldetia.marvin.common.swing.action.ImplicitHActions;
import beldetia.marvin.common.swing.action.LonePairsVisibleAction;
import beldetia.marvin.common.swing.action.NavmodeActions;
import beldetia.marvin.common.swing.action.RenderingActions;
import beldetia.marvin.common.swing.action.RgroupsVisibleAction;
import beldetia.marvin.common.swing.action.SetColoringEnabledAction;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;

import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class DispOptsActions extends Collaction implements DispOptConsts {

    /**
     * Shared by all instances. Keys are the entries of COLOR_SCHEMES; values are the labels at the
     * same position in the bundle's colorSchemeLabels array.
     */
    private static final Hashtable colorSchemeNames = new Hashtable();
    private static final ResourceBundle resourceBundle = BasicActions.getResourceBundle(DispOptsActions.class.getName());
    
    static {
        // The label array must have at least as many entries as COLOR_SCHEMES. A shorter one
        // throws ArrayIndexOutOfBoundsException during class initialization, which surfaces as
        // ExceptionInInitializerError on first use of the class.
        String cssLabels[] = MStringTokenizer.getStringArrayRC("colorSchemeLabels", resourceBundle);
        for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; i++)
            colorSchemeNames.put(COLOR_SCHEMES[i], cssLabels[i]);
    }

//--------------------------------- FIELDS ------------------------------

    private ToggleButtonActionGroup toggleGroups[];
    private ToggleButtonActionGroup implicitHActions;
    private ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    /**
     * Single toggles in the order used by masks2 in setDispOpts; the array index, not the field
     * order here, is what ties each action to its bit.
     */
    private ToggleButtonAction toggleActions[];
    private ToggleButtonAction absLabelVisibleAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction explicitHAction;
    private ToggleButtonAction grinvVisibleAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction bondLengthVisibleAction;
    private ToggleButtonAction rgroupsVisibleAction;
    private ToggleButtonAction ezVisibleAction;

//--------------------------------CONSTRUCTOR------------------------------

    public DispOptsActions(MolPanel target, int[] allowedModes, String prefix) {

        // Groups are registered first; only navmodeActions also receives the prefix and allowed
        // modes.
        this.add(navmodeActions = new NavmodeActions(resourceBundle, target, prefix, allowedModes));
        this.add(implicitHActions = new ImplicitHActions(resourceBundle, target));
        this.add(colorSchemeActions = new ColorSchemeActions(resourceBundle, target));
        this.add(renderingActions = new RenderingActions(resourceBundle, target));
        this.add(dispQualityActions = new DispQualityActions(resourceBundle, target));
        this.add(chiralitySupportActions = new ChiralitySupportActions(resourceBundle, target));
        // Slot order must match the mask/offset pairs in setDispOpts: slot i reads masks[2i] and
        // masks[2i+1], so moving a group means moving its pair too.
        toggleGroups = new ToggleButtonActionGroup[6];
        toggleGroups[0] = implicitHActions;
        toggleGroups[1] = navmodeActions;
        toggleGroups[2] = colorSchemeActions;
        toggleGroups[3] = renderingActions;
        toggleGroups[4] = dispQualityActions;
        toggleGroups[5] = chiralitySupportActions;
        
        this.add(setColoringEnabledAction = new SetColoringEnabledAction(resourceBundle, target));
        this.add(explicitHAction = new ExplicitHAction(resourceBundle, target));
        this.add(atomSymbolsVisibleAction = new AtomSymbolsVisibleAction(resourceBundle, target));
        this.add(grinvVisibleAction = new GrinvVisibleAction(resourceBundle, target));
        this.add(atomNumbersVisibleAction = new AtomNumbersVisibleAction(resourceBundle, target));
        this.add(atomMappingVisibleAction = new AtomMappingVisibleAction(resourceBundle, target));
        this.add(lonePairsVisibleAction = new LonePairsVisibleAction(resourceBundle, target));
        this.add(bondLengthVisibleAction = new BondLengthVisibleAction(resourceBundle, target));
        this.add(rgroupsVisibleAction = new RgroupsVisibleAction(resourceBundle, target));
        this.add(ezVisibleAction = new EzVisibleAction(resourceBundle, target));
        this.add(absLabelVisibleAction = new AbsLabelVisibleAction(resourceBundle, target));
        // Eleven slots, one per entry of masks2. The loop in setDispOpts runs over masks2.length,
        // so a longer masks2 would index past the end of this array.
        toggleActions = new ToggleButtonAction[11];
        toggleActions[0] = setColoringEnabledAction;
        toggleActions[1] = explicitHAction;
        toggleActions[2] = atomSymbolsVisibleAction;
        toggleActions[3] = grinvVisibleAction;
        toggleActions[4] = atomNumbersVisibleAction;
        toggleActions[5] = atomMappingVisibleAction;
        toggleActions[6] = lonePairsVisibleAction;
        toggleActions[7] = bondLengthVisibleAction;
        toggleActions[8] = rgroupsVisibleAction;
        toggleActions[9] = ezVisibleAction;
        toggleActions[10] = absLabelVisibleAction;
    }
//------------------------------ METHODS ----------------------------------

    public void setDispOpts(int dispOpts) {
        // mask / offset pairs, in the order of toggleGroups
        int masks[] = {
            3, 0, 0, 3, 192, 6,
            917504, 17, 8388608, 23, 49152, 14
        };
        // Example with dispOpts = 449 (256 + 128 + 64 + 1): slot 0 gets 449 & 3 = 1, and slot 2
        // gets (449 & 192) >> 6 = 3. Slots 3 to 5 get 0 because their masks miss bits 0, 6, 7 and
        // 8.
        for (int i = 0; i < toggleGroups.length; i++) {
            // Each mask is a run of contiguous bits starting at its offset, so scode lies between
            // 0 and mask >> ofs: 0–3, 0–3, 0–7, 0–1 and 0–3 for the five groups that are set.
            int mask = masks[2 * i];
            int ofs = masks[2 * i + 1];
            int scode = (dispOpts & mask) >> ofs;
            // A zero mask means the slot is not set from a field here. Only slot 1,
            // navmodeActions, has one; it is set by value just below instead.
            if (mask != 0)
                toggleGroups[i].setSelectedIndex(scode);
        }
        // Bits 3 to 5 give an index from 0 to 7 into MM_MODES; for 449 they are clear, so
        // MM_MODES[0] is passed. An IllegalArgumentException from setValue is swallowed so that a
        // rejected mode does not stop the single-bit flags below from being applied.
        try {
            navmodeActions.setValue(MM_MODES[(dispOpts & 0x38) >> 3]);
        } catch (IllegalArgumentException IAE) {
            // DO NOTHING
        }
        // bit masks, in the order of toggleActions
        int masks2[] = {
            256, 4, 1024, 512,
            2048, 4096, 16777216,
            8192, 67108864, 65536, 33554432
        };
        // Every toggle is either selected or deselected on each call, so a flag absent from
        // dispOpts is turned off rather than left as it was. For 449 only bit 256 is set, which
        // selects toggleActions[0] and deselects the other ten.
        for (int i = 0; i < masks2.length; i++) {
            boolean set = (dispOpts & masks2[i]) != 0;
            toggleActions[i].setSelected(set);
        }
    }

    /**
     * Returns null for a code that is not in COLOR_SCHEMES; Hashtable.get throws
     * NullPointerException for a null code.
     */
    public static String getColorSchemeName(String code) {
        return (String) colorSchemeNames.get(code);
    }

    public ToggleButtonActionGroup getNavmodeActions() {
        return navmodeActions;
    }

    public ToggleButtonActionGroup getImplicitHActions() {
        return implicitHActions;
    }

    public ToggleButtonActionGroup getColorSchemeActions() {
        return colorSchemeActions;
    }

    public ToggleButtonActionGroup getRenderingActions() {
        return renderingActions;
    }

    public ToggleButtonActionGroup getDispQualityActions() {
        return dispQualityActions;
    }

    public ToggleButtonActionGroup getChiralitySupportActions() {
        return chiralitySupportActions;
    }

    public ToggleButtonAction getAbsLabelVisibleAction() {
        return absLabelVisibleAction;
    }

    public ToggleButtonAction getSetColoringEnabledAction() {
        return setColoringEnabledAction;
    }

    public ToggleButtonAction getAtomSymbolsVisibleAction() {
        return atomSymbolsVisibleAction;
    }

    public ToggleButtonAction getGrinvVisibleAction() {
        return grinvVisibleAction;
    }

    public ToggleButtonAction getAtomNumbersVisibleAction() {
        return atomNumbersVisibleAction;
    }

    public ToggleButtonAction getAtomMappingVisibleAction() {
        return atomMappingVisibleAction;
    }

    public ToggleButtonAction getLonePairsVisibleAction() {
        return lonePairsVisibleAction;
    }

//--------------------------------------------------------------------------- 

    public JMenu createHydrogenMenu(boolean iconVisible) {
        // Each call builds a fresh JMenu around the same action objects. The first item's text
        // "Implicit:" is fixed rather than read from the bundle, and is followed by the implicit-H
        // group, a separator and the explicit-H toggle.
        int lenOfIcon = iconVisible ? 44 : 0;

        JMenu menu = SwingUtil.createMenu(resourceBundle, "hydrogens", !iconVisible);
        // This name, like "misc.view" and "chirality.misc.view" below, is a Component name
        // readable through getName(), not the text shown to the user.
        menu.setName("hydrogens.view");
        menu.add(new JMenuItem("Implicit:"));
        implicitHActions.addTo(menu, 0, lenOfIcon);
        menu.addSeparator();
        explicitHAction.addTo(menu, lenOfIcon);
        return menu;
    }

    public JMenu createMiscMenu(boolean iconVisible) {
        int lenOfIcon = iconVisible ? 44 : 0;

        JMenu menu = SwingUtil.createMenu(resourceBundle, "misc", !iconVisible);
        menu.setName("misc.view");
        atomNumbersVisibleAction.addTo(menu, lenOfIcon);
        atomMappingVisibleAction.addTo(menu, lenOfIcon);
        lonePairsVisibleAction.addTo(menu, lenOfIcon);
        grinvVisibleAction.addTo(menu, lenOfIcon);
        ezVisibleAction.addTo(menu, lenOfIcon);
        bondLengthVisibleAction.addTo(menu, lenOfIcon);
        rgroupsVisibleAction.addTo(menu, lenOfIcon);
        // Single toggles sit above the separator. Below it come the chirality submenu and then
        // absLabelVisibleAction, which is added to the outer menu, not to the submenu.
        menu.add(new JSeparator());
        JMenu chiralityMenu = SwingUtil.createMenu(resourceBundle, "chirality", !iconVisible);
        menu.add(chiralityMenu);
        chiralityMenu.setName("chirality.misc.view");
        // Only the chirality group is placed inside the submenu.
        chiralitySupportActions.addTo(chiralityMenu, 0, lenOfIcon);
        absLabelVisibleAction.addTo(menu, lenOfIcon);
        return menu;
    }
    //---------------------------------------------------------------------

    public JMenu createMenu() {
        return createMenu(false);
    }
    //---------------------------------------------------------------------

    /**
     * Creates an empty "pages" menu.
     *
     * @param iconVisible if <code>true</code>, the menu is created
     * without hiding the icon space
     * @return the menu
     */ 
    public JMenu createMenu(boolean iconVisible) {
        // Built from the bundle key "pages" with no actions added; iconVisible reaches
        // SwingUtil.createMenu negated.
        JMenu menu = SwingUtil.createMenu(resourceBundle, "pages", !iconVisible);
        int lenOfIcon = iconVisible ? 44 : 0;
        return menu;
    }
}
