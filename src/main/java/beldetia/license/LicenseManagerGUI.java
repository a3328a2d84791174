/*
 * Builds a Swing license manager with a tree of topics on the left and a CardLayout panel on the
 * right. Static entry points wrap it in a frame, a dialog or a bare panel, and other static
 * methods build stand-alone warning and error panels. Selecting a tree node goes through
 * handleSelection, which looks the node's text up in cardByTopic and shows the matching card; the
 * overview and per-product cards are refilled from LicenseHandler before they are shown. The inner
 * ProductLicenseDescriptionFactory builds and refills the product, overview and installation
 * tables and writes the outer panel and table fields, so those fields stay null until it has run.
 * Help cards load HTML pages from class resources or, in applet mode, from the code base, and the
 * install card hands a chosen file to LicenseManagerTool and then shows what was installed.
 */
package beldetia.license;

import beldetia.edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.util.Environment;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Each instance owns one tree, one card panel and one factory, and every static builder creates a
 * fresh instance, so no Swing component is shared between two windows; only the cached Class
 * objects are static and shared.
 */
public class LicenseManagerGUI {
    private static final String appTitle = "Acme License Manager";
    
    /**
     * Each topic string serves three purposes: it is the text of a tree node, a key in
     * cardByTopic, and a key in the renderer's icon map. Renaming one here therefore changes all
     * three lookups together, and a topic missing from cardByTopic falls through to the overview
     * or per-product branch of handleSelection.
     */
    private static final String licensingTopic = "BeldeTia licensing";
    private static final String productsTopic = "BeldeTia products";
    private static final String gettingHelpTopic = "Getting help";
    private static final String faqTopic = "Frequently asked questions";
    private static final String installingTopic = "Installing licenses";
    private static final String requestTopic = "Request license";
    private static final String productDetailsTopic = "Product license details";
    private static final String pluginsTopic = "Calculator Plugins";
    private static final String helpTopic = "Help";
    private static final String overviewTopic = "License overview";
    private static final String installationOverviewTopic = "Installation overview";
    private static final String installFileTopic = "Install license file";
    
    private static final String installFileHint = 
        "Please enter the location of the license file or press the " +
        "Browse button to select path from the file system.\n\n" +
        "After specifying the path, press the Install button.";
    
    private static final String dragDropHint = 
        "If your e-mail client supports drag and drop of attachments, you " +
        "can drag the license file you received by e-mail to this dialog.";
    
    private static final String expiringLicensesHeader = 
        "The licenses below are about to expire:";
    
    private static final String licensesReadFromPrefix = 
        "Licenses are read from: ";
    
    /**
     * Help page paths are resources rooted at the class path; resolveUrl turns each one into a
     * local URL, or in applet mode into a URL under the code base.
     */
    private static final String licensingPagePath = 
        "/help/licensedoc/licensing.html";
    private static final String requestPagePath = 
        "/help/licensedoc/request.html";
    private static final String gettingHelpPagePath = 
        "/help/licensedoc/gethelp.html";
    private static final String installPagePath = 
        "/help/licensedoc/install.html";
    private static final String faqPagePath = 
        "/help/licensedoc/licenseFAQ.html";
    private static final String productsPagePath = 
        "/help/licensedoc/products.html";
    private static final String indexPagePath = 
        "/help/licensedoc/index.html";
    
    /**
     * Icons are looked up relative to this class through loadIcon, so an icon file that cannot be
     * found shows as an empty icon instead of failing.
     */
    private static final String licenseKeyIconPath = 
        "/beldetia/icons/marvin/licensekey16.png";
    private static final String infoIconPath = 
        "/beldetia/icons/marvin/info16.png";
    private static final String yesIconPath = 
        "/beldetia/icons/marvin/yes16.png";
    private static final String executeIconPath = 
        "/beldetia/icons/marvin/execute16.png";
    private static final String tableIconPath = 
        "/beldetia/license/table16.png";
    private static final String openIconPath = 
        "/beldetia/icons/marvin/open16.png";
    private static final String clockIconPath = 
        "/beldetia/icons/marvin/clock16.png";

    private JPanel mainPanel;
    private JPanel cardPanel;
    private JPanel installFilePanel;
    private JPanel licensingDocPanel;
    private JPanel requestDocPanel;
    private JPanel productsDocPanel;
    private JPanel licenseOverviewPanel;
    private JPanel productDetailsPanel;
    private JPanel gettingHelpDocPanel;
    private JPanel installGuidePanel;
    private JPanel faqDocPanel;
    private JPanel placeholderPanel;
    private JPanel installationOverviewPanel;
    private JPanel helpIndexPanel;
    
    /**
     * One chooser serves every Browse press, so it keeps the last directory and filter between
     * uses; its filters are added once in the constructor.
     */
    private JFileChooser fileChooser;
    /**
     * Whatever text is here, typed by hand or filled in by the chooser, is passed unchanged to
     * LicenseManagerTool.main when Install is pressed.
     */
    private JTextField licenseFileField;

    private JTable productTable;
    private JTable licenseOverviewTable;
    private JTable installationTable;

    /**
     * The overview builder creates this label before it builds the overview table, because
     * showOverview writes the license path into it on every refresh.
     */
    private JLabel infoLabel;

    /**
     * A single CellConstraints instance is reused for every add to a FormLayout. Each xy or xywh
     * call resets its fields before the component is added, so no setting carries over from one
     * add to the next.
     */
    CellConstraints cellConstraints = new CellConstraints();
    
    /**
     * This is an inner-class instance, so its build methods assign this object's panel, table and
     * label fields directly.
     */
    ProductLicenseDescriptionFactory descriptionFactory =
        new ProductLicenseDescriptionFactory();
        
    /**
     * Created at field initialization, given its model, renderer and listener in
     * createContentTree, and read by handleSelection.
     */
    JTree tree = new JTree();
    
    /**
     * The title font is 16 point for panel headings; the body font is 11 point and is used for the
     * tree, tables, buttons and hint text.
     */
    private Font titleFont = new Font("Tahoma", Font.PLAIN, 16);
    private Font bodyFont = new Font("Tahoma", Font.PLAIN, 11);
    private Font smallFont = new Font("Tahoma", Font.PLAIN, 7);
    
    /**
     * Maps a topic string to a CardLayout card name. The key is compared against the node's user
     * object, which is the same String constant used when building the tree.
     */
    HashMap cardByTopic = new HashMap();
    
    // cached class objects, loaded on first use through loadClass
    static Class licenseManagerGuiClass;
    static Class dialogClass;
    static Class frameClass;
    static Class stringClass;

    /**
     * Adds the .dat filter first and then the .cxl filter. JFileChooser makes each newly added
     * filter the current one, so the .cxl filter is active when the chooser first opens.
     */
    public LicenseManagerGUI() {
        fileChooser = new JFileChooser();
        fileChooser.setMultiSelectionEnabled(false);
        addFileFilter(fileChooser, "dat", "Old Acme License Files (*.dat)");
        addFileFilter(fileChooser, "cxl", "Acme License Files (*.cxl)");
    }

    /**
     * Resolves the path through the lazily cached Class object. When the resource is absent,
     * getResource returns null and ImageIcon's URL constructor throws NullPointerException, so an
     * empty icon is returned instead.
     */
    private static ImageIcon loadIcon(String path) {
        try {
            return new ImageIcon
                ((licenseManagerGuiClass == null ? (licenseManagerGuiClass = loadClass(
                        "beldetia.license.LicenseManagerGUI")) : licenseManagerGuiClass).getResource(path));
        } catch (NullPointerException npe) {
            return new ImageIcon();
        }
    }
    
    /**
     * Returns the same split view that createFrame and createDialog embed, for callers that place
     * it in their own container.
     */
    public static JPanel createLicenseManagerPanel() {
        LicenseManagerGUI gui = new LicenseManagerGUI();
        JPanel p = gui.createContentPanel();
        return p;
    }
    
    
    /**
     * Returns a panel listing every product that LicenseHandler reports as about to expire, or
     * null when none are, so callers can skip showing anything. For example, with three products
     * of which only one is close to expiry, the panel holds the header line and that one name.
     */
    public static JPanel getLicenseCheckPanel() {
        ArrayList prodList = LicenseHandler.getInstance().getProductList(true);

        ArrayList expirings = new ArrayList();
        // Each product name is passed to isAboutToExpire individually, and the ones that match are
        // collected in the same order as the product list.
        for (int i = 0; i < prodList.size(); i++) {
            if (LicenseHandler.getInstance().isAboutToExpire((String)prodList.get(i))) {
                expirings.add(prodList.get(i));
            }
        }

        // Null is the signal that no warning is needed, and doLicenseCheck relies on it.
        if (expirings.size() == 0) {
            return null;
        }

        JPanel panel = new JPanel();
        JLabel topLine = new JLabel(expiringLicensesHeader);
        topLine.setBorder(new EmptyBorder(0, 0, 15, 0));
        panel.setLayout(new BorderLayout());
        panel.add(topLine, BorderLayout.NORTH);
        JTextPane sheet = new JTextPane();
        StyledDocument doc = sheet.getStyledDocument();
        // The "bold" style is derived from "base", so each inserted name is bold 11-point Tahoma
        // without setting the font again.
        Style defaultStyle = doc.addStyle("base", null);
        StyleConstants.setFontFamily(defaultStyle, "Tahoma");
        StyleConstants.setFontSize(defaultStyle, 11);
        StyleConstants.setBold(doc.addStyle("bold", defaultStyle), true);
        
        for (int i = 0; i < expirings.size(); i++) {
            try {
                // Each name goes at the current end of the document followed by a newline, so
                // names appear one per line in list order.
                doc.insertString(doc.getLength(), expirings.get(i) + "\n", doc.getStyle("bold"));
            } catch (BadLocationException e) {
                // the insert position is always the document end
            }
        }

        // The text pane is read-only and transparent so that it looks like a label on the dialog's
        // background.
        sheet.setEditable(false);
        sheet.setOpaque(false);
        panel.add(sheet, BorderLayout.CENTER);
        return panel;
    }


    /**
     * Shows a warning dialog over the parent only when at least one license is about to expire;
     * otherwise it returns without showing anything.
     */
    public static void doLicenseCheck(Component parent) {
        JPanel checkPanel = getLicenseCheckPanel();
        
        if (checkPanel == null) {
            return;
        }

        JOptionPane.showMessageDialog
                        (parent, checkPanel, "Warning", JOptionPane.WARNING_MESSAGE);
    }


    /**
     * Builds the tree first, then the cards, then the topic map. Selection events need both
     * cardPanel and cardByTopic, and both are in place before the tree can be shown and clicked.
     */
    public JPanel createContentPanel() {
        createContentTree();
        createCardPanel();
        mapTopicsToCards();
        
        mainPanel = new JPanel();
        
        JSplitPane splitPane = new JSplitPane();
        
        JScrollPane scrollTree = new JScrollPane();
        
        mainPanel.setLayout(new BorderLayout());
        splitPane.setContinuousLayout(true);
        // The tree starts 220 pixels wide, and continuous layout redraws both sides while the
        // divider is dragged.
        splitPane.setDividerLocation(220);
        
        scrollTree.setViewportView(tree);
        // The 100 by 100 minimum lets the divider shrink the tree side down to that size and no
        // further.
        scrollTree.setMinimumSize(new Dimension(100, 100));
        
        splitPane.setLeftComponent((Component)scrollTree);
        splitPane.setRightComponent(cardPanel);
        
        mainPanel.add(splitPane, BorderLayout.CENTER);
        
        return mainPanel;
    }
    
    /**
     * Fills the shared tree with a fixed structure. Under the hidden root come the install topic,
     * the overview topic, the product details node and the help node. Product details holds one
     * child per product and a plugins child with one child per plugin. Help holds six help topics.
     */
    public JTree createContentTree() {
        // The anonymous subclass's instance initializer adds the children to the root as it is
        // constructed, so the whole tree exists before the model is created.
        DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode(appTitle) {
            {
                DefaultMutableTreeNode licenseKeyInstaller =
                    new DefaultMutableTreeNode(installFileTopic);
                this.add(licenseKeyInstaller);
                
                DefaultMutableTreeNode licenseOverview =
                        new DefaultMutableTreeNode(overviewTopic);
                this.add(licenseOverview);
                
                DefaultMutableTreeNode productDetails =
                        new DefaultMutableTreeNode(productDetailsTopic);
                // The product and plugin names come from LicenseHandler at this point, so products
                // licensed later appear only in trees built afterwards.
                ArrayList productList = LicenseHandler.getInstance().getProductList(false);
                ArrayList pluginList = LicenseHandler.getInstance().getPluginList();
                for (int i = 0; i < productList.size(); i++) {
                    productDetails.add(new DefaultMutableTreeNode(productList.get(i)));
                }
                
                DefaultMutableTreeNode pluginNode = 
                        new DefaultMutableTreeNode(pluginsTopic);
                
                // The plugins node goes under product details after all products. Plugin and
                // product nodes share the same handling in handleSelection and the renderer,
                // because neither kind of name is a key in the topic maps.
                for (int i = 0; i < pluginList.size(); i++) {
                    pluginNode.add(new DefaultMutableTreeNode(pluginList.get(i)));
                }
                productDetails.add(pluginNode);
                
                this.add(productDetails);
                
                DefaultMutableTreeNode helpRoot = 
                        new DefaultMutableTreeNode(helpTopic);
                helpRoot.add(new DefaultMutableTreeNode(licensingTopic));
                helpRoot.add(new DefaultMutableTreeNode(productsTopic));
                helpRoot.add(new DefaultMutableTreeNode(requestTopic));
                helpRoot.add(new DefaultMutableTreeNode(gettingHelpTopic));
                helpRoot.add(new DefaultMutableTreeNode(installingTopic));
                helpRoot.add(new DefaultMutableTreeNode(faqTopic));
                this.add(helpRoot);
            }
        };
        tree.setModel(new DefaultTreeModel(treeRoot));
        // The root is hidden and root handles are shown, so the top-level topics look like
        // separate entries, each with its own expand control.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                handleSelection(e);
            }
        });
        tree.setCellRenderer(new TreeRenderer());
        // With the root hidden and nothing expanded yet, the rows are install file as 0, overview
        // as 1, product details as 2 and help as 3, so this call expands the help node.
        tree.expandRow(3);
        tree.setFont(bodyFont);
        return tree;
    }
    
    /**
     * Several topics can share one card. Product details and plugins both map to card0, the empty
     * placeholder, so selecting these group nodes clears the right side.
     */
    private void mapTopicsToCards() {
        cardByTopic.put(licensingTopic, "card1");
        cardByTopic.put(productsTopic, "card2");
        cardByTopic.put(gettingHelpTopic, "card3");
        cardByTopic.put(faqTopic, "card8");
        cardByTopic.put(installingTopic, "card10");
        cardByTopic.put(requestTopic, "card4");
        cardByTopic.put(installFileTopic, "card5");
        cardByTopic.put(productDetailsTopic, "card0");
        cardByTopic.put(pluginsTopic, "card0");
        cardByTopic.put(helpTopic, "card9");
    }
    
    /**
     * Picks the card for the selected node. A mapped topic shows its fixed card; the overview
     * topic first refills the overview table and shows card7; any other node is treated as a
     * product name, whose licenses are loaded into card6.
     */
    private void handleSelection(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
        
        // The selection becomes null when it is cleared, for example when the tree is rebuilt or
        // the selected path is removed, and then the current card stays as it is.
        if (node == null) {
            return;
        }
        
        CardLayout cl = (CardLayout)(cardPanel.getLayout());
        
        String mappedCard = (String)cardByTopic.get(node.getUserObject());
        
        if (mappedCard != null) {
            cl.show(cardPanel, mappedCard);
        } else if (node.getUserObject().equals(overviewTopic)) {
            createLicenseOverviewPanel();
            cl.show(cardPanel, "card7");
        } else {
            // For example, selecting a product named "Foo" calls showProductLicenses("Foo"), which
            // rebuilds the transposed table with one column per license of "Foo".
            createLicensePanel(node.getUserObject().toString());
            cl.show(cardPanel, "card6");
        }
    }
    
    /**
     * Creates every panel before the card container, because cardPanel.add needs real components
     * and the product and overview panels only exist after createLicensePanel and
     * createLicenseOverviewPanel have built them.
     */
    public JPanel createCardPanel() {
        placeholderPanel = new JPanel();

        createHelpOverviewPanel();
        createLicenseDescriptionPanel();
        createProductsPanel();
        createGetHelpPanel();
        createInstallPanel();
        createFaqPanel();
        createRequestLicensePanel();
        createLicenseInstallerPanel();
        // Passing null builds the product card before any product is chosen; its table is filled
        // with whatever LicenseHandler.getLicenses returns for a null product.
        createLicensePanel(null);
        createLicenseOverviewPanel();
        cardPanel = new JPanel();
        
        cardPanel.setMinimumSize(new Dimension(300, 208));
        // The CardLayout uses gaps of one pixel, and card names follow the "cardN" scheme that
        // cardByTopic refers to.
        cardPanel.setLayout(new CardLayout(1, 1));
        cardPanel.add(placeholderPanel, "card0");
        cardPanel.add(licensingDocPanel, "card1");
        cardPanel.add(productsDocPanel, "card2");
        cardPanel.add(gettingHelpDocPanel, "card3");
        cardPanel.add(requestDocPanel, "card4");
        cardPanel.add(installFilePanel, "card5");
        cardPanel.add(productDetailsPanel, "card6");
        cardPanel.add(licenseOverviewPanel, "card7");
        cardPanel.add(faqDocPanel, "card8");
        cardPanel.add(helpIndexPanel, "card9");
        cardPanel.add(installGuidePanel, "card10");
        final CardLayout cl = (CardLayout)(cardPanel.getLayout());
        // The install-file card is the one visible when the window opens.
        cl.show(cardPanel, "card5");
        return cardPanel;
    }

    /**
     * Sets up the target as a 630 by 400 panel holding a read-only HTML pane inside a scroll pane,
     * then loads the page. A page that cannot be resolved or read only prints a message, which
     * leaves the pane empty but still in place.
     */
    private void loadHelpPage(JPanel targetPanel, String path) {
        targetPanel.setPreferredSize(new java.awt.Dimension(630, 400));
        targetPanel.setLayout(new BorderLayout());
        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setPreferredSize(new java.awt.Dimension(630, 400));
        scrollPane.setAutoscrolls(true);
        final JEditorPane htmlPane = new JEditorPane();
        htmlPane.setEditable(false);

        // Only ACTIVATED events, which are clicks, are handled; hover enter and exit events are
        // ignored. Each click is routed through openLink with the pane that fired it.
        htmlPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    JEditorPane eventSource = (JEditorPane) e.getSource();

                    URL url = e.getURL();
                    if (url != null) {
                        openLink(eventSource, url);
                    } else {
                        System.err.println("No URL is specified.");
                    }
                }
            }
        });

        URL helpURL = null;
        String resolvedPath = path;

        // If resolution throws, helpURL stays null, so the error message and the "Couldn't find
        // file" message below are both printed.
        try {
            helpURL = resolveUrl(path);
            resolvedPath = (helpURL != null) ? helpURL.toString() : path;
        } catch (MalformedURLException e) {
            System.err.println("Cannot create URL from "
                    + path + ":" + e.getMessage());
        }

        // setPage receives the string form of the resolved URL, and any failure while reading it
        // is printed rather than thrown.
        if (helpURL != null) {
            try {
                htmlPane.setPage(resolvedPath);
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        } else {
            System.err.println("Couldn't find file: "
                    + resolvedPath);
        }

        // The pane is 630 - 18 = 612 wide and 400 - 2 = 398 high, a little smaller than the scroll
        // pane, whose vertical bar is always shown.
        htmlPane.setPreferredSize(new java.awt.Dimension(630 - 18, 400 - 2));
        htmlPane.setMinimumSize(new java.awt.Dimension(630 - 18, 400 - 2));
        
        scrollPane.setViewportView(htmlPane);
        targetPanel.add((Component)scrollPane, BorderLayout.CENTER);
    }

    // local and code base pages open in the pane, all others in the browser
    private void openLink(JEditorPane editorPane, URL url) {
        String pageURL = url.toString();
        try {
            if (pageURL.startsWith("file:") || pageURL.startsWith("jar:")) {
                editorPane.setPage(url);
            } else {
                URL codeBase = Environment.getCodeBase();
                // Without a code base, meaning the code is not running as an applet, every
                // non-local page goes to the external browser. With one, pages whose URL starts
                // with the code base stay in the pane.
                if (codeBase != null && pageURL.startsWith(codeBase.toString())) {
                    editorPane.setPage(url);
                } else {
                    BrowserLauncher.openURL(pageURL);
                }
            }
        } catch (IOException ioe) {
            // A link that fails to load only prints a message; the pane keeps the page it was
            // showing.
            System.err.println("Attempted to read a bad URL: " + pageURL);
        }
    }

    /**
     * Builds the URL for a help resource path. The result can be null outside applet mode when
     * Environment.getLocalURL finds nothing; loadHelpPage checks for that case.
     */
    private URL resolveUrl(String path) throws MalformedURLException {
        URL url = null;
        if (Environment.APPLET) {
            URL codeBase = Environment.getCodeBase();
            // The leading slash is removed so the path resolves under the code base. For example,
            // "/help/licensedoc/index.html" becomes "help/licensedoc/index.html", which the URL
            // context constructor appends to the code base directory instead of resolving from the
            // host root.
            String fileName = path.startsWith("/") ? path.substring(1) : path;
            url = new URL(codeBase, fileName);

        } else {
            url = Environment.getLocalURL(getClass(), path);
        }
        return url;
    }

    
    /**
     * This and the following help builders each create a new panel, store it in its field and load
     * its page once. Calling one again after createCardPanel replaces the field but not the card
     * that is already shown.
     */
    public JPanel createHelpOverviewPanel() {
        helpIndexPanel = new JPanel();

        loadHelpPage(helpIndexPanel, indexPagePath);

        return helpIndexPanel;
    }
    
    
    public JPanel createLicenseDescriptionPanel() {
        licensingDocPanel = new JPanel();
        loadHelpPage(licensingDocPanel, licensingPagePath);
        return licensingDocPanel;
    }
    
    public JPanel createRequestLicensePanel() {
        requestDocPanel = new JPanel();
        loadHelpPage(requestDocPanel, requestPagePath);
        return requestDocPanel;
    }
    
    public JPanel createGetHelpPanel() {
        gettingHelpDocPanel = new JPanel();
        loadHelpPage(gettingHelpDocPanel, gettingHelpPagePath);
        return gettingHelpDocPanel;
    }
    
    public JPanel createInstallPanel() {
        installGuidePanel = new JPanel();
        loadHelpPage(installGuidePanel, installPagePath);
        return installGuidePanel;
    }
    
    public JPanel createProductsPanel() {
        productsDocPanel = new JPanel();
        loadHelpPage(productsDocPanel, productsPagePath);
        return productsDocPanel;
    }
    
    public JPanel createFaqPanel() {
        faqDocPanel = new JPanel();
        loadHelpPage(faqDocPanel, faqPagePath);
        return faqDocPanel;
    }
    
    /**
     * The first call builds the whole product panel and its table. Later calls only refill the
     * existing table for the given product, so the panel object that card6 holds stays the same.
     */
    public JPanel createLicensePanel(String product) {
        if (productDetailsPanel == null) {
            descriptionFactory.buildProductPanel(product);
        } else {
            descriptionFactory.showProductLicenses(product);
        }
        
        return productDetailsPanel;
    }
    
    /**
     * Follows the same build-once, refill-later pattern as createLicensePanel. Refilling also
     * updates infoLabel with the path the licenses were read from.
     */
    public JPanel createLicenseOverviewPanel() {
        
        if (licenseOverviewPanel == null) {
            descriptionFactory.buildOverviewPanel();
        } else {
            descriptionFactory.showOverview();
        }
        
        return licenseOverviewPanel;
    }
    
    
    /**
     * Builds the install card: a title, a hint, a row with the path field, Browse and Install, and
     * a drag-and-drop hint. Install passes the path to LicenseManagerTool and then switches to a
     * freshly built installation table.
     */
    public JPanel createLicenseInstallerPanel() {
        installFilePanel = new JPanel();
        
        JLabel titleLabel = new JLabel(installFileTopic);
        JTextArea tfHint = new JTextArea();
        JTextArea dndHint = new JTextArea();
        JLabel licFileLabel = new JLabel("License file:");
        licFileLabel.setFont(bodyFont);
        licenseFileField = new JTextField();
        JButton fileOpenButton = new JButton();
        JButton executeButton = new JButton();
        
        // The layout has twelve columns and nine rows. Content sits in rows 3, 5, 7 and 9,
        // separated by gap rows. In row 7 the label is in column 4 and the field in column 6,
        // which is the only column that grows; Browse is in column 8 and Install in column 10.
        installFilePanel.setLayout(new FormLayout(
            new ColumnSpec[] {
                new ColumnSpec(Sizes.DLUX7), 
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC, 
                new ColumnSpec(Sizes.DLUX7), 
                new ColumnSpec("max(pref;45dlu)"), 
                FormFactory.RELATED_GAP_COLSPEC, 
                new ColumnSpec("max(pref;60dlu):grow"), 
                FormFactory.RELATED_GAP_COLSPEC, 
                new ColumnSpec("max(pref;50dlu)"), 
                FormFactory.RELATED_GAP_COLSPEC, 
                new ColumnSpec("max(pref;50dlu)"), 
                FormFactory.LABEL_COMPONENT_GAP_COLSPEC, 
                new ColumnSpec(Sizes.DLUX7)
            }, 
            new RowSpec[] {
                new RowSpec(Sizes.DLUY7), 
                FormFactory.LINE_GAP_ROWSPEC, 
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0), 
                FormFactory.UNRELATED_GAP_ROWSPEC, 
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0), 
                FormFactory.UNRELATED_GAP_ROWSPEC, 
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0), 
                FormFactory.UNRELATED_GAP_ROWSPEC, 
                new RowSpec(RowSpec.FILL, Sizes.PREFERRED, 0.0)
            }
        ));
        applyTitleFont(titleLabel);
        // The title spans eight columns starting at column 3, which covers columns 3 to 10 so it
        // lines up with the buttons' right edge.
        installFilePanel.add(
            titleLabel, 
            cellConstraints.xywh(3, 3, 8, 1));
        
        // Both hints are non-focusable, read-only, transparent text areas that wrap at word
        // boundaries, so they read like multi-line labels that reflow with the panel's width.
        tfHint.setFocusable(false);
        tfHint.setEditable(false);
        tfHint.setFont(licFileLabel.getFont());
        tfHint.setText(installFileHint);
        tfHint.setWrapStyleWord(true);
        tfHint.setLineWrap(true);
        tfHint.setOpaque(false);
        tfHint.setFont(bodyFont);
        
        dndHint.setFocusable(false);
        dndHint.setEditable(false);
        dndHint.setFont(licFileLabel.getFont());
        dndHint.setText(dragDropHint);
        dndHint.setWrapStyleWord(true);
        dndHint.setLineWrap(true);
        dndHint.setOpaque(false);
        dndHint.setFont(bodyFont);
        
        // The hint spans seven columns starting at column 4, covering columns 4 to 10, so it lines
        // up under the form row.
        installFilePanel.add(tfHint, cellConstraints.xywh(4, 5, 7, 1));

        installFilePanel.add(licFileLabel, cellConstraints.xy(4, 7));

        // Vertical CENTER alignment keeps the field and buttons at their own heights instead of
        // stretching them to the row height.
        installFilePanel.add(licenseFileField, cellConstraints.xywh(6, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));

        fileOpenButton.setText("Browse...");
        fileOpenButton.setIcon(loadIcon(openIconPath));
        fileOpenButton.setFont(bodyFont);
        fileOpenButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Only an approved choice changes the field; cancelling the chooser leaves any
                // typed path as it was.
                if (fileChooser.showOpenDialog(installFilePanel) == JFileChooser.APPROVE_OPTION) {
                    licenseFileField.setText(fileChooser.getSelectedFile().getPath());
                }
            }
        });
        installFilePanel.add(fileOpenButton, cellConstraints.xywh(8, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));

        executeButton.setText("Install");
        executeButton.setIcon(loadIcon(executeIconPath));
        executeButton.setFont(bodyFont);
        executeButton.setRolloverEnabled(true);
        // Installs the given file and shows the result. The field text goes to
        // LicenseManagerTool.main, LicenseHandler reloads, and then the table lists either the
        // licenses that the tool collected or, if it collected none, every license LicenseHandler
        // now knows.
        executeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                try {
                    LicenseManagerTool.main(new String[] {licenseFileField.getText()});
                    LicenseHandler.getInstance().refresh();
                    ArrayList licenses;
                    // For example, if the file held two licenses and the tool recorded both, the
                    // table shows those two rows; if the tool's list is empty, all installed
                    // licenses are shown instead.
                    if (LicenseManagerTool.licenses.size() > 0) {
                        licenses = LicenseManagerTool.licenses;
                    } else {
                        licenses = LicenseHandler.getInstance().getLicenses(null, null);
                    }
                    descriptionFactory.buildInstallationPanel(licenses);
                    CardLayout cl = (CardLayout)(cardPanel.getLayout());
                    // Each press builds a new installation panel and adds it to the card container
                    // under the name "ioCard", then shows that card.
                    cardPanel.add(installationOverviewPanel, "ioCard");
                    cl.show(cardPanel, "ioCard");
                    // The tree is revalidated so that renderer icons, which ask LicenseHandler for
                    // each product's state, can reflect the newly loaded licenses.
                    tree.revalidate();
                } catch (IOException ioe) {
                    // An IOException from the tool or the refresh stops the sequence at that
                    // point, so no installation card is shown and the trace goes to standard
                    // error.
                    ioe.printStackTrace();
                }
            }
        });
        installFilePanel.add(executeButton, cellConstraints.xywh(10, 7, 1, 1, CellConstraints.DEFAULT, CellConstraints.CENTER));

        installFilePanel.add(dndHint, cellConstraints.xywh(4, 9, 7, 1));

        return installFilePanel;
    }

    /**
     * Adds a chooser filter that accepts directories, so the user can move through folders, and
     * accepts files whose lower-cased name ends with the extension. For example, with ext "cxl",
     * "KEY.CXL" becomes "key.cxl" and is accepted.
     */
    private void addFileFilter(JFileChooser chooser, final String ext, final String name) {
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File f) {
                // A null file is rejected.
                if (f != null) {
                    if (f.isDirectory()) {
                        return true;
                    }
                    if (f.getName().toLowerCase().endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
            
            public String getDescription() {
                return name;
            }
        });
    }
    
    private void applyTitleFont(JLabel label) {
        label.setFont(titleFont);
    }
    
    /**
     * Builds a titled frame around a new content panel, sized with pack and centered on the screen
     * because the location reference is null. Closing the frame disposes only this frame. The
     * caller must make it visible.
     */
    public static JFrame createFrame() {
        JFrame licenseManagerFrame = new JFrame();
        licenseManagerFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        licenseManagerFrame.setTitle(appTitle);
        setIconImage(licenseManagerFrame);
        LicenseManagerGUI gui = new LicenseManagerGUI();
        licenseManagerFrame.getContentPane().add(gui.createContentPanel());
        licenseManagerFrame.pack();
        licenseManagerFrame.setLocationRelativeTo(null);
        return licenseManagerFrame;
    }
    
    /**
     * Builds a dialog owned by the nearest Dialog ancestor of the parent, or failing that the
     * nearest Frame ancestor, or otherwise an ownerless dialog. The owner decides which window the
     * dialog stays in front of.
     */
    public static JDialog createDialog(Component parent) {
        JDialog dialog = null;
        // Dialog is checked before Frame, so a component inside a dialog that is itself owned by a
        // frame gets the dialog as its owner.
        Dialog dialogAncestor = (Dialog) SwingUtilities.getAncestorOfClass((dialogClass == null ? (dialogClass = loadClass("java.awt.Dialog"))
                        : dialogClass), parent);
        if (dialogAncestor != null) {
            dialog = new JDialog(dialogAncestor);
        } else {
            Frame ancestorFrame = (Frame) SwingUtilities.getAncestorOfClass((frameClass == null ? (frameClass = loadClass("java.awt.Frame"))
                            : frameClass), parent);
            if (ancestorFrame != null) {
                dialog = new JDialog(ancestorFrame);
            } else {
                dialog = new JDialog();
            }
        }

        dialog.setTitle(appTitle);
        // Like createFrame, every dialog gets its own GUI instance and so its own tree, cards and
        // tables.
        LicenseManagerGUI gui = new LicenseManagerGUI();
        dialog.getContentPane().add(gui.createContentPanel());
        dialog.pack();
        
        // The dialog is positioned relative to the parent after pack has set its size. The JDialog
        // is modeless by default, and the caller shows it.
        dialog.setLocationRelativeTo(parent);
        
        return dialog;
    }
    
    
    /**
     * Loads the key icon through the cached Class object. The URL content is cast to ImageProducer
     * and turned into an image with the default Toolkit, and a null URL is skipped.
     */
    public static void setIconImage(JFrame frame) {
        try {
            URL u = (licenseManagerGuiClass == null ? (licenseManagerGuiClass = loadClass("beldetia.license.LicenseManagerGUI")) : licenseManagerGuiClass).getResource(licenseKeyIconPath);
            if (u != null) {
                frame.setIconImage(Toolkit.getDefaultToolkit().createImage((ImageProducer)u.getContent()));
            }
        } catch (Exception e) {
            // the frame keeps its default icon
        }
    }
    
    
    /**
     * Stand-alone start: the frame is shown first, so the expiry warning that follows can use it
     * as its parent.
     */
    public static void main(String[] args) {
        JFrame frame = createFrame();
        frame.setVisible(true);
        doLicenseCheck(frame);
    }
    
    /**
     * Renders table cells as word-wrapped, opaque text areas. One instance is reused for every
     * cell that uses it; each call just replaces the text.
     */
    class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {

        public MultiLineCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Null values show as empty cells; other values show their toString text.
            setText(value == null ? "" : value.toString());
            return this;
        }
    }
    
    
    /**
     * Chooses leaf icons. Known topics get their fixed icon from iconByTopic. Any other leaf is
     * treated as a product name, which gets the clock icon if it is about to expire, the yes icon
     * if it is licensed, and a blank icon otherwise. Non-leaf nodes keep the default folder icons.
     */
    class TreeRenderer extends DefaultTreeCellRenderer {
        ImageIcon expiredIcon;
        ImageIcon topicIcon;
        ImageIcon licensedIcon;
        ImageIcon executeIcon;
        ImageIcon tableIcon;
        ImageIcon blankIcon;
        
        HashMap iconByTopic = new HashMap();
        
        public TreeRenderer() {
            expiredIcon = loadIcon(clockIconPath);
            topicIcon = loadIcon(infoIconPath);
            licensedIcon = loadIcon(yesIconPath);
            executeIcon = loadIcon(executeIconPath);
            tableIcon = loadIcon(tableIconPath);
            // A new 16 by 16 ABGR image is fully transparent, so unlicensed products show no icon
            // while their text stays aligned with the rows that do have icons.
            blankIcon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR));
            
            iconByTopic.put(licensingTopic, topicIcon);
            iconByTopic.put(productsTopic, topicIcon);
            iconByTopic.put(gettingHelpTopic, topicIcon);
            iconByTopic.put(installingTopic, topicIcon);
            iconByTopic.put(faqTopic, topicIcon);
            iconByTopic.put(requestTopic, topicIcon);
            iconByTopic.put(installFileTopic, executeIcon);
            iconByTopic.put(overviewTopic, tableIcon);
        }
        
        public Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the text, colors and default icon first; the icon is then
            // overwritten for leaves.
            super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);
            
            //Return standard labels for non-leaves
            if (!leaf) {
                return this;
            }
            
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)value;
            
            // The lookup is by user object, so a topic string that is also the name of a product
            // would get the topic icon.
            ImageIcon mapIcon = (ImageIcon)iconByTopic.get(currentNode.getUserObject());
            if (mapIcon != null) {
                this.setIcon(mapIcon);
            } else {
                // Expiry is checked before licensed status, so a licensed product close to expiry
                // shows the clock. This check runs on each repaint of the leaf, so the icon
                // follows LicenseHandler's current state.
                if (LicenseHandler.getInstance().isAboutToExpire(currentNode.getUserObject().toString())) {
                    this.setIcon(expiredIcon);
                } else if (LicenseHandler.getInstance().isLicensed(currentNode.getUserObject().toString())) {
                    this.setIcon(licensedIcon);
                } else {
                    this.setIcon(blankIcon);
                }
            }
            
            return this;
        }
    }
    
    /**
     * Builds and refills the license tables and assigns their panels, tables and models to the
     * outer and inner fields. The product table is transposed, with one row per field and one
     * column per license, while the overview and installation tables have one row per license.
     */
    class ProductLicenseDescriptionFactory {
        /**
         * The nine column names set the field order. addLicenseRow and toRow index and append
         * values in exactly this order, so adding or reordering a field means changing all three
         * together.
         */
        String[] columnNames = {
            "Software", "Status", "License Term", "Licensee", "Expiration Date", "Support Expiration Date", "Restriction", "Number of Users", "Comment"
        };
        /**
         * This holds the product table's rows: one Vector per field, where element 0 is the field
         * name and each later element is one license's value.
         */
        Vector dataRows = new Vector();
        /**
         * Despite its name, this is passed as the product table's column identifiers. It holds
         * "Fields" followed by "1", "2" and so on, one entry per license column.
         */
        Vector rowLabels = new Vector();
        DefaultTableModel productModel;
        DefaultTableModel overviewModel;
        DefaultTableModel installationModel;
        
        /**
         * Creates the product details panel in a FormLayout with the title at column 3 spanning
         * two columns and the table's scroll pane at column 4, row 5. Column 4 takes all extra
         * width, and row 7 takes the extra height.
         */
        public JPanel buildProductPanel(String product) {
            productDetailsPanel = new JPanel();
            productDetailsPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(Sizes.DLUX7), 
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC, 
                    new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX7, 0), 
                    new ColumnSpec(ColumnSpec.DEFAULT, Sizes.DEFAULT, 1.0), 
                    FormFactory.RELATED_GAP_COLSPEC, 
                    new ColumnSpec(Sizes.DLUX7)
                }, 
                new RowSpec[] {
                    new RowSpec(Sizes.DLUY7), 
                    FormFactory.LINE_GAP_ROWSPEC, 
                    FormFactory.PREF_ROWSPEC, 
                    FormFactory.UNRELATED_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.LINE_GAP_ROWSPEC, 
                    new RowSpec(RowSpec.DEFAULT, Sizes.DEFAULT, 1.0)
                }
            ));
            JLabel productDetailsLabel = new JLabel(productDetailsTopic);
            applyTitleFont(productDetailsLabel);
            productDetailsPanel.add(
                productDetailsLabel, 
                cellConstraints.xywh(3, 3, 2, 1));

            // The table has to exist before it is placed in the scroll pane.
            buildProductTable(product);
            
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(productTable);
            scrollPane.setPreferredSize(new java.awt.Dimension(350, 150));
            
            productDetailsPanel.add(
                scrollPane, cellConstraints.xy(4, 5));
            
            return productDetailsPanel;
        }

        /**
         * Creates the product table with a read-only model and fills it for the given product.
         * Auto-resize is off, so columns keep their preferred widths and the scroll pane scrolls
         * horizontally when there are many license columns.
         */
        public JTable buildProductTable(String product) {
            productTable = new JTable();
            productTable.setPreferredSize(new java.awt.Dimension(350, 112));
            productTable.setOpaque(false);
            productTable.setFont(bodyFont);

            
            // productModel must be assigned before showProductLicenses runs, because that method
            // writes into it.
            productModel = new DefaultTableModel() {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            productTable.setModel(productModel);
            
            productTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            
            showProductLicenses(product);
            
            return productTable;
        }
        
        
        /**
         * Builds the overview panel: a title, then infoLabel at row 5, then the scroll pane at row
         * 7, which is the only row that takes extra height.
         */
        public JPanel buildOverviewPanel() {
            licenseOverviewPanel = new JPanel();
            licenseOverviewPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(Sizes.DLUX7), 
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC, 
                    new ColumnSpec(Sizes.DLUX7), 
                    new ColumnSpec("max(pref;150dlu):grow"), 
                    FormFactory.DEFAULT_COLSPEC
                }, 
                new RowSpec[] {
                    new RowSpec(Sizes.DLUY7), 
                    FormFactory.LINE_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.UNRELATED_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.UNRELATED_GAP_ROWSPEC, 
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)
                }
            ));

            JLabel overviewLabel = new JLabel();
            overviewLabel.setText(overviewTopic);
            applyTitleFont(overviewLabel);
            licenseOverviewPanel.add(
                overviewLabel, cellConstraints.xywh(3, 3, 2, 1));
            
            // infoLabel must be created before buildOverviewTable, because that method calls
            // showOverview, which sets its text.
            infoLabel = new JLabel();
            licenseOverviewPanel.add(infoLabel, cellConstraints.xy(4, 5));

            buildOverviewTable();
            
            licenseOverviewTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrollPane.setViewportView(licenseOverviewTable);
            
            licenseOverviewPanel.add(
                scrollPane, cellConstraints.xy(4, 7));
            
            return licenseOverviewPanel;
        }
        
        /**
         * Creates the overview table with a read-only model whose column classes are all String,
         * so the multi-line renderer registered for String is used for every column.
         */
        public JTable buildOverviewTable() {
            licenseOverviewTable = new JTable();
            
            overviewModel = new DefaultTableModel() {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
                
                // Reporting String for every column makes JTable pick the String default renderer
                // even for columns that hold dates or counts.
                public Class getColumnClass(int column) {
                    return (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
                }
            };
            overviewModel.setColumnIdentifiers(columnNames);
            licenseOverviewTable.setModel(overviewModel);
            licenseOverviewTable.setFont(bodyFont);
            // The preferred widths are 150 for Software, 40 for Status and 200 for Restriction;
            // the other columns keep the default width.
            licenseOverviewTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            licenseOverviewTable.getColumnModel().getColumn(1).setPreferredWidth(40);
            licenseOverviewTable.getColumnModel().getColumn(6).setPreferredWidth(200);
            licenseOverviewTable.setDefaultRenderer((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass), new MultiLineCellRenderer());
            // Tripling the row height gives each wrapped cell room for about three lines of text.
            licenseOverviewTable.setRowHeight(licenseOverviewTable.getRowHeight() * 3);

            showOverview();
            
            return licenseOverviewTable;
        }
        
        /**
         * Builds the installation result panel with the same column layout as the overview panel
         * but without the info label, so the table moves up to row 5, which takes the extra
         * height.
         */
        public JPanel buildInstallationPanel(ArrayList licList) {
            installationOverviewPanel = new JPanel();
            installationOverviewPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(Sizes.DLUX7), 
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC, 
                    new ColumnSpec(Sizes.DLUX7), 
                    new ColumnSpec("max(pref;150dlu):grow"), 
                    FormFactory.DEFAULT_COLSPEC
                }, 
                new RowSpec[] {
                    new RowSpec(Sizes.DLUY7), 
                    FormFactory.LINE_GAP_ROWSPEC, 
                    FormFactory.DEFAULT_ROWSPEC, 
                    FormFactory.UNRELATED_GAP_ROWSPEC, 
                    new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1.0)
                }
            ));

            JLabel overviewLabel = new JLabel();
            overviewLabel.setText(installationOverviewTopic);
            applyTitleFont(overviewLabel);
            installationOverviewPanel.add(
                overviewLabel, cellConstraints.xywh(3, 3, 2, 1));
            
            buildInstallationTable(licList);

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);                        
            scrollPane.setViewportView(installationTable);
            installationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            
            installationOverviewPanel.add(
                scrollPane, cellConstraints.xy(4, 5));
            
            return installationOverviewPanel;
        }

        /**
         * Creates the installation table in the same way as the overview table and fills it from
         * the given list in one pass.
         */
        public JTable buildInstallationTable(ArrayList licList) {
            installationTable = new JTable();
            
            installationModel = new DefaultTableModel() {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
                
                public Class getColumnClass(int column) {
                    return (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
                }
            };
            installationModel.setColumnIdentifiers(columnNames);
            installationTable.setModel(installationModel);
            installationTable.setFont(bodyFont);
            installationTable.setDefaultRenderer((stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass), new MultiLineCellRenderer());
            // The row height is three times that of the overview table, which createCardPanel has
            // already built.
            installationTable.setRowHeight(licenseOverviewTable.getRowHeight() * 3);
            
            fillTable(licList, installationModel, installationTable);
            
            return installationTable;
        }

        /**
         * Clears the rows and labels and starts each of the nine field rows with its field name,
         * leaving a single "Fields" column label, so the table can be rebuilt from scratch on
         * every refresh.
         */
        private void resetProductRows() {
            dataRows.clear();
            rowLabels.clear();
            for (int i = 0; i < columnNames.length; i++) {
                Vector columnVector = new Vector();
                columnVector.add(columnNames[i]);
                dataRows.add(columnVector);
            }
            rowLabels.add("Fields");
        }
        
        /**
         * Adds a column of empty strings labeled "1", so a product without licenses still shows
         * its field names next to one blank column.
         */
        private void addEmptyRow() {
            for (int i = 0; i < columnNames.length; i++) {
                ((Vector)dataRows.get(i)).add("");
            }
            rowLabels.add("" + rowLabels.size());
        }

        /**
         * Appends one license as a new column. The label is the label count before the add, so
         * after reset the first license's column is "1" and the second is "2".
         */
        private void addLicenseRow(License lic) {
            ((Vector)dataRows.get(0)).add(lic.getSoftware());
            ((Vector)dataRows.get(1)).add(LicenseReader.getInstance().getValidationState(lic));
            ((Vector)dataRows.get(2)).add(lic.getLicenseTerm());
            ((Vector)dataRows.get(3)).add(lic.getLicensee());
            ((Vector)dataRows.get(4)).add(lic.getExpirationDate());
            ((Vector)dataRows.get(5)).add(lic.getSupportExpirationDate());
            ((Vector)dataRows.get(6)).add(lic.getRestrictions());
            ((Vector)dataRows.get(7)).add(lic.getLicensedUnitCount());
            ((Vector)dataRows.get(8)).add(lic.getFieldValue("Comment"));
            
            rowLabels.add("" + rowLabels.size());
        }
        
        /**
         * Builds one overview or installation row with the same nine values, in the same order, as
         * addLicenseRow.
         */
        private Vector toRow(License lic) {
            Vector rowVector = new Vector();
            rowVector.add(lic.getSoftware());
            rowVector.add(LicenseReader.getInstance().getValidationState(lic));
            rowVector.add(lic.getLicenseTerm());
            rowVector.add(lic.getLicensee());
            rowVector.add(lic.getExpirationDate());
            rowVector.add(lic.getSupportExpirationDate());
            rowVector.add(lic.getRestrictions());
            rowVector.add(lic.getLicensedUnitCount());
            rowVector.add(lic.getFieldValue("Comment"));
            return rowVector;
        }
        
        /**
         * Rebuilds the transposed product table from LicenseHandler's licenses for this product.
         * For example, two licenses produce nine rows and the columns "Fields", "1" and "2".
         */
        public void showProductLicenses(String product) {

            ArrayList licList = LicenseHandler.getInstance().getLicenses(product, null);
            
            resetProductRows();
            if (licList.size() == 0) {
                addEmptyRow();
            } else {
                for (int i = 0; i < licList.size(); i++) {
                    addLicenseRow((License)licList.get(i));
                }
            }
            // setDataVector takes the field rows as data and rowLabels as column identifiers,
            // which replaces the columns and rows at once.
            productModel.setDataVector(dataRows, rowLabels);
            
            productTable.setModel(productModel);
        }

        /**
         * Refills the overview from every license LicenseHandler reports and shows LicenseReader's
         * last license path in the info label.
         */
        public void showOverview() {
            ArrayList licList = LicenseHandler.getInstance().getLicenses(null, null);
            fillTable(licList, overviewModel, licenseOverviewTable);
            infoLabel.setText(licensesReadFromPrefix + LicenseReader.getInstance().getLastLicensePath());
        }
        
        /**
         * Replaces a table's rows with one row per license from the list; an empty list leaves an
         * empty table with its column headers in place.
         */
        public void fillTable(ArrayList licList, DefaultTableModel model, JTable tableComp) {
            // getDataVector returns the model's own row storage, so clearing it and adding to it
            // changes the rows in place; the table is then set and revalidated.
            model.getDataVector().clear();
            for (int i = 0; i < licList.size(); i++) {
                model.getDataVector().add(toRow((License)licList.get(i)));
            }
            tableComp.setModel(model);
            tableComp.revalidate();
        }
    }
    
    
    /**
     * Loads a class by name for the cached Class fields and turns ClassNotFoundException into
     * NoClassDefFoundError with the original as its cause, so callers need no checked-exception
     * handling.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException x) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
        }
    }
    
    
    /**
     * Makes every activated link in the pane open in the external browser through BrowserLauncher,
     * even local ones. A failure to open is printed and leaves the pane unchanged.
     */
    static void addBrowserLinkListener(JEditorPane helpPane) { 
        // set up hyperlink listener to allow to follow links.
        helpPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent event) {
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        BrowserLauncher.openURL(event.getURL().toString());
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Creates a license exception panel for given product.
     * 
     * @param product a product name
     * 
     * @return a JPanel with the exception panel
     */
    public static JPanel getLicenseExceptionPanel(String product) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        JEditorPane jep = new JEditorPane();
        // The HTML editor kit is set before setText, so the text is parsed as markup rather than
        // shown as plain text.
        jep.setEditorKit(new HTMLEditorKit());
        jep.setOpaque(false);
        jep.setEditable(false);
        // The message names the product in bold and shows LicenseHandler's last license path in
        // italics, followed by a contact link and a link for academic use.
        jep.setText("<html>\n" +
                "No valid license has been found for <b>" + product + "</b>.<br>\n" +
                "License path: <em>" + LicenseHandler.getInstance().getLastLicensePath() + "</em><br>\n" +
                "Please contact <a href=\"mailto:sales@acme.example\">sales@acme.example</a> to obtain the corresponding license.<br>\n" +
                "Students and academic researchers are entitled of free use through our Academic Package, for more information\n" +
                "please visit: <a href=\"http://www.acme.example/acpack_conditions.html\">http://www.acme.example/acpack_conditions.html</a>\n" +
                "</html>"
                );
        // Clicks on either link go to the external browser rather than loading into this pane.
        addBrowserLinkListener(jep);
        jep.setPreferredSize(new java.awt.Dimension(400, 200));
        mainPanel.add(jep, BorderLayout.CENTER);
        
        return mainPanel;
    }

    /**
     * Builds the same panel using the product name carried by the exception.
     */
    public static JPanel getLicenseExceptionPanel(LicenseException lex) {
        return getLicenseExceptionPanel(lex.getProduct());
    }
    
}
