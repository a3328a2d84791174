/*
 * Builds the paging actions for a multi-page view and the Swing controls that expose them: a pages
 * menu, four navigation buttons, a page label and a page-number field. Every action is built
 * around the same PagesActions.Listener. Labels, tooltips and error text come from a resource
 * bundle loaded once for the class. Controls made by repeated calls share the same action
 * instances rather than getting new ones.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.common.swing.action.FirstPageAction;
import beldetia.marvin.common.swing.action.FitPageAction;
import beldetia.marvin.common.swing.action.FitPageHeightAction;
import beldetia.marvin.common.swing.action.FitPageWidthAction;
import beldetia.marvin.common.swing.action.GoToPageAction;
import beldetia.marvin.common.swing.action.GoToPageFromMenuAction;
import beldetia.marvin.common.swing.action.LastPageAction;
import beldetia.marvin.common.swing.action.NextPageAction;
import beldetia.marvin.common.swing.action.PreviousPageAction;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class PagesActions extends Collaction {

//--------------------------------- INNER INTERFACE ------------------------------

    public interface Listener {
        public void doFitPageWidth();

        public void doFitPageHeight();

        public void doFitPage();

        public void doNextPage();

        public void doPreviousPage();

        public void doFirstPage();

        public void doLastPage();

        public void doGoToPageFromMenu();

        public void doGoToPage();
    }


//--------------------------------- FIELDS ------------------------------

    private MAction fitPageAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction nextPageAction;
    private MAction previousPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction goToPageAction;
    private static final ResourceBundle resourceBundle = BasicActions.getResourceBundle(PagesActions.class.getName());

//--------------------------------CONSTRUCTOR------------------------------

    public PagesActions(PagesActions.Listener listener) {

        // All nine actions share one listener and are registered with add(). goToPageAction is not
        // placed in the menu; it is wired to the text field made by createPageField.
        add(fitPageAction = new FitPageAction(resourceBundle, listener));
        add(fitPageWidthAction = new FitPageWidthAction(resourceBundle, listener));
        add(fitPageHeightAction = new FitPageHeightAction(resourceBundle, listener));
        add(nextPageAction = new NextPageAction(resourceBundle, listener));
        add(previousPageAction = new PreviousPageAction(resourceBundle, listener));
        add(firstPageAction = new FirstPageAction(resourceBundle, listener));
        add(lastPageAction = new LastPageAction(resourceBundle, listener));
        add(goToPageFromMenuAction = new GoToPageFromMenuAction(resourceBundle, listener));
        add(goToPageAction = new GoToPageAction(resourceBundle, listener));
    }

//--------------------------- menu --------------------------

    public JMenu createMenu() {
        return createMenu(false);
    }

    public JMenu createMenu(boolean hideIcon) {
        // hideIcon is passed negated to SwingUtil.createMenu. It also sets the width given to each
        // item: 44 when true, 0 when false. createMenu() passes false.
        JMenu menu = SwingUtil.createMenu(resourceBundle, "pages", !hideIcon);
        int lenOfIcon = hideIcon ? 44 : 0;
        fitPageHeightAction.addTo(menu, lenOfIcon, null);
        fitPageWidthAction.addTo(menu, lenOfIcon, null);
        fitPageAction.addTo(menu, lenOfIcon, null);
        // The separator splits the three fit actions from the five navigation actions.
        menu.addSeparator();
        nextPageAction.addTo(menu, lenOfIcon, null);
        previousPageAction.addTo(menu, lenOfIcon, null);
        firstPageAction.addTo(menu, lenOfIcon, null);
        lastPageAction.addTo(menu, lenOfIcon, null);
        goToPageFromMenuAction.addTo(menu, lenOfIcon, null);
        return menu;
    }

//--------------------------- buttons --------------------------

    public static void showErrorMessageDialog(Component parent) {
        // Static, so it can be called without an instance. A missing errorMessage or errorTitle
        // key makes getString throw MissingResourceException. The dialog is modal and blocks until
        // dismissed.
        JOptionPane.showMessageDialog(parent,
                resourceBundle.getString("errorMessage"),
                resourceBundle.getString("errorTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Each call makes a new button around the same firstPageAction, so disabling that action
     * disables every button built from it; the other three button methods behave the same way.
     */
    public JButton createFirstPageButton() {
        return createButton(resourceBundle.getString("firstToolTipText"),
                resourceBundle.getString("first"),
                "first16.png", firstPageAction);
    }

    public JButton createPreviousPageButton() {
        return createButton(resourceBundle.getString("backToolTipText"),
                resourceBundle.getString("back"),
                "previous16.png", previousPageAction);
    }

    public JButton createNextPageButton() {
        return createButton(resourceBundle.getString("forwardToolTipText"),
                resourceBundle.getString("next"),
                "next16.png", nextPageAction);
    }

    public JButton createLastPageButton() {
        return createButton(resourceBundle.getString("lastToolTipText"),
                resourceBundle.getString("last"),
                "last16.png", lastPageAction);
    }

    public JLabel createPagesLabel() {
        // The text is the bundle's "page" string followed by a colon and two spaces.
        return new JLabel(resourceBundle.getString("page") + ":  ");
    }

    private JButton createButton(String toolTipText, String alt, String imageName, MAction action) {
        URL imageURL = null;
        JButton button = null;
        // Resolved from the classpath root, for example "/beldetia/icons/marvin/pages/next16.png"
        // for the next-page button.
        final String kImagesPath = "/beldetia/icons/marvin/pages/";
        imageURL = PagesActions.class.getResource(kImagesPath + imageName);
        // JButton(Action) takes its text from the action's name, so the icon branch clears that
        // text to show only the image.
        button = new JButton(action);
        if (imageURL != null) { //image found
            button.setIcon(new ImageIcon(imageURL, alt));
            button.setText("");
        } else { //no image found
            // Without the image resource, the alt string becomes the visible text instead.
            button.setText(alt);
        }

        button.setToolTipText(toolTipText);
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setRolloverEnabled(true);
        // Caps the button at 25 by 20 pixels for layouts that honor a maximum size, such as
        // BoxLayout.
        button.setMaximumSize(new Dimension(25, 20));
        return button;
    }

//--------------------------- textfields --------------------------

    public JTextField createPageField() {
        // Pressing Enter in the field fires goToPageAction through JTextField's action support.
        // The initial text is five spaces, not empty.
        JTextField pageField = new JTextField(5);
        pageField.setAction(goToPageAction);
        pageField.setText("     ");
        pageField.setColumns(5);
        // The 50 by 25 pixel cap keeps the field from stretching in layouts that honor a maximum
        // size.
        pageField.setMaximumSize(new Dimension(50, 25));
        return pageField;
    }
}
