/*
 * Builds and owns the shared Swing action set for a molecule panel. One constructor call creates
 * every action against the same MolPanel target and registers it through add(). Display-option and
 * paging actions are kept in two separate collections rather than registered here. Callers fetch
 * individual actions through the getters to place them in their own menus and toolbars, or use the
 * two clean helpers to lay out a complete clean menu section. Each action is created once per
 * instance, so every caller of a given getter receives the same object. cleanupActionGroups must
 * reach the display-option collection as well, since it is never passed to add().
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.AromatizeAction;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.BgAction;
import beldetia.marvin.common.swing.action.ChoosebgAction;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean2dWedgeBondsAction;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dSelConfAction;
import beldetia.marvin.common.swing.action.CleanAction;
import beldetia.marvin.common.swing.action.ContractSgroupAction;
import beldetia.marvin.common.swing.action.CopyAsAction;
import beldetia.marvin.common.swing.action.CopySMILESAction;
import beldetia.marvin.common.swing.action.ExpandSgroupAction;
import beldetia.marvin.common.swing.action.HelpAction;
import beldetia.marvin.common.swing.action.HydrogenizeAction;
import beldetia.marvin.common.swing.action.OpenMSpaceAction;
import beldetia.marvin.common.swing.action.PreferencesAction;
import beldetia.marvin.common.swing.action.RegenBondsAction;
import beldetia.marvin.common.swing.action.ResetViewAction;
import beldetia.marvin.common.swing.action.SaveImageAction;
import beldetia.marvin.common.swing.action.SourceAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;

import java.util.ResourceBundle;

import javax.swing.JMenu;

public class CommonActions extends BasicActions {

    /**
     * Resolved once when the class is initialized, from this class's fully qualified name, and
     * handed to each action created directly in the constructor.
     */
    private static final ResourceBundle resourceBundle = BasicActions.getResourceBundle(CommonActions.class.getName());

//--------------------------------- FIELDS ------------------------------

    private DispOptsActions dispOptsActions;
    /**
     * Paging actions, likewise held outside this collection; the constructor passes the panel
     * itself to them as their listener.
     */
    private PagesActions pagesActions;
    private MAction saveImageAction;
    private MAction copyAsAction;
    private MAction copySmilesAction;
    private MAction sourceAction;
    private MAction preferencesAction;
    private MAction licensesAction;
    private MAction helpContentsAction;
    private MAction quickHelpAction;
    private MAction aboutJvmAction;
    private MAction aboutMarvinAction;
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction aromatizeAction;
    private MAction dearomatizeAction;
    private ToggleButtonActionGroup aromatizeMethodActions;
    private MAction regenBondsAction;
    private MAction hydrogenizeAction;
    private MAction dehydrogenizeAction;
    private MAction contractSgroupAction;
    private MAction expandSgroupAction;
    private MAction clean2dAction;
    private MAction clean3dAction;
    /**
     * Option groups rather than single actions; addClean2DMenuItems and addClean3DMenuItems place
     * them between separators.
     */
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private MAction clean2dWedgeBondsAction;
    private MAction clean3dSelectConformerAction;
    private MAction resetViewAction;
    private MAction openMSpaceAction;

//--------------------------------CONSTRUCTOR------------------------------

    public CommonActions(MolPanel target, int[] allowedModes, String prefix) {
        // addCCCPActions is inherited and runs first, before any action of this class is
        // registered.
        this.addCCCPActions(target);
        // allowedModes and prefix are used only by the display-option actions; nothing else built
        // here receives them.
        dispOptsActions = new DispOptsActions(target, allowedModes, prefix);
        // The MolPanel is passed where PagesActions expects a PagesActions.Listener, so the panel
        // type must implement that interface for this to compile.
        pagesActions = new PagesActions(target);
        // misc actions
        this.add(saveImageAction = new SaveImageAction(resourceBundle, target));
        this.add(copyAsAction = new CopyAsAction(resourceBundle, target));
        this.add(copySmilesAction = new CopySMILESAction(resourceBundle, target));
        this.add(sourceAction = new SourceAction(resourceBundle, target));
        this.add(preferencesAction = new PreferencesAction(resourceBundle, target));
        // help actions
        this.add(helpContentsAction = new HelpAction(resourceBundle, target, 0));
        this.add(quickHelpAction = new HelpAction(resourceBundle, target, 1));
        this.add(licensesAction = new HelpAction(resourceBundle, target, 2));
        this.add(aboutJvmAction = new HelpAction(resourceBundle, target, 4));
        this.add(aboutMarvinAction = new HelpAction(resourceBundle, target, 3));
        
        // background actions
        this.add(choosebgAction = new ChoosebgAction(resourceBundle, target));
        // Both fixed backgrounds share BgAction and are told apart only by the third argument: 0
        // for whitebgAction, 1 for blackbgAction.
        this.add(whitebgAction = new BgAction(resourceBundle, target, 0));
        this.add(blackbgAction = new BgAction(resourceBundle, target, 1));
        // structure actions
        this.add(aromatizeAction = new AromatizeAction(resourceBundle, target, true));
        this.add(dearomatizeAction = new AromatizeAction(resourceBundle, target, false));
        this.add(aromatizeMethodActions = new AromatizeMethodActions(resourceBundle, target));
        this.add(regenBondsAction = new RegenBondsAction(resourceBundle, target));
        this.add(hydrogenizeAction = new HydrogenizeAction(resourceBundle, target, true));
        this.add(dehydrogenizeAction = new HydrogenizeAction(resourceBundle, target, false));
        this.add(contractSgroupAction = new ContractSgroupAction(resourceBundle, target));
        this.add(expandSgroupAction = new ExpandSgroupAction(resourceBundle, target));

        // CleanAction is built twice, with 2 for clean2dAction and 3 for clean3dAction. The
        // options group and the extra action for each dimension are created alongside it.
        this.add(clean2dAction = new CleanAction(resourceBundle, target, 2));
        this.add(clean2dWedgeBondsAction = new Clean2dWedgeBondsAction(resourceBundle, target));
        this.add(clean3dAction = new CleanAction(resourceBundle, target, 3));
        this.add(clean3dSelectConformerAction = new Clean3dSelConfAction(resourceBundle, target));
        this.add(clean2dOptActions = new Clean2dOptsActions(resourceBundle, target));
        this.add(clean3dOptActions = new Clean3dOptsActions(resourceBundle, target));
        this.add(resetViewAction = new ResetViewAction(resourceBundle, target));
        this.add(openMSpaceAction = new OpenMSpaceAction(resourceBundle, target));
    }

//------------------------------------------------------------------------

    public void cleanupActionGroups() {
        // Runs the superclass cleanup for the actions registered here, then cleans the
        // display-option collection, which add() never received.
        super.cleanupActionGroups();
        dispOptsActions.cleanupActionGroups();
    }

//--------------------- GETTER / SETTER METHODS --------------------------------

    public DispOptsActions getDispOptsActions() {
        return dispOptsActions;
    }

    public PagesActions getPagesActions() {
        return pagesActions;
    }

    public MAction getSaveImageAction() {
        return saveImageAction;
    }

    public MAction getCopyAsAction() {
        return copyAsAction;
    }

    public MAction getCopySMILES() {
        return copySmilesAction;
    }

    public MAction getSource() {
        return sourceAction;
    }

    public MAction getPreferences() {
        return preferencesAction;
    }

    public MAction getHelpContents() {
        return helpContentsAction;
    }

    public MAction getQuickHelp() {
        return quickHelpAction;
    }

    public MAction getLicenses() {
        return licensesAction;
    }

    public MAction getAboutJVM() {
        return aboutJvmAction;
    }

    public MAction getAboutMarvin() {
        return aboutMarvinAction;
    }

    public MAction getChoosebg() {
        return choosebgAction;
    }

    public MAction getWhitebg() {
        return whitebgAction;
    }

    public MAction getBlackbg() {
        return blackbgAction;
    }

    public MAction getAromatize() {
        return aromatizeAction;
    }

    public MAction getDearomatize() {
        return dearomatizeAction;
    }

    public ToggleButtonActionGroup getAromatizeMethodActions() {
    	return aromatizeMethodActions;
    }

    public MAction getRegenBondsAction() {
        return regenBondsAction;
    }

    public MAction getHydrogenizeAction() {
        return hydrogenizeAction;
    }

    public MAction getDehydrogenizeAction() {
        return dehydrogenizeAction;
    }

    public MAction getContractSgroupAction() {
        return contractSgroupAction;
    }

    public MAction getExpandSgroupAction() {
        return expandSgroupAction;
    }

    public MAction getClean2dAction() {
        return clean2dAction;
    }

    public MAction getClean3dAction() {
        return clean3dAction;
    }

    public ToggleButtonActionGroup getClean2dOptActions() {
        return clean2dOptActions;
    }

    public ToggleButtonActionGroup getClean3dOptActions() {
        return clean3dOptActions;
    }

    public MAction getClean2dWedgeBondsAction() {
        return clean2dWedgeBondsAction;
    }

    public MAction getClean3dSelectConformerAction() {
        return clean3dSelectConformerAction;
    }

    public MAction getResetViewAction() {
        return resetViewAction;
    }
    
    public MAction getOpenMSpaceAction() {
        return openMSpaceAction;
    }

//-------------------------- OTHER METHODS --------------------------

    public void addClean2DMenuItems(JMenu menu, boolean iconVisible) {
        // 44 when iconVisible is true, otherwise 0, and the same value goes to each item added
        // here. The result is: main clean action, separator, option group, separator, wedge-bond
        // action.
        int lenOfIcon = iconVisible ? 44 : 0;
        clean2dAction.addTo(menu, lenOfIcon);
        menu.addSeparator();
        clean2dOptActions.addTo(menu, 0, lenOfIcon);
        menu.addSeparator();
        clean2dWedgeBondsAction.addTo(menu, lenOfIcon);
    }

    /**
     * Same layout as addClean2DMenuItems, using the 3D actions. All three fields it uses are set
     * by the constructor, so they are non-null whenever this runs.
     */
    public void addClean3DMenuItems(JMenu menu, boolean iconVisible) {
        int lenOfIcon = iconVisible ? 44 : 0;
        clean3dAction.addTo(menu, lenOfIcon);
        menu.addSeparator();
        clean3dOptActions.addTo(menu, 0, lenOfIcon);
        menu.addSeparator();
        clean3dSelectConformerAction.addTo(menu, lenOfIcon);
    }
}
