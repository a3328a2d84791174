/*
 * Wraps a scrolling JTabbedPane and acts as an event hub for its tab contents. Each content added
 * through addTab is kept in a map by title, and this panel listens to it. Property changes coming
 * from a tab content are fired again from this panel. Any other change is pushed down to every tab
 * content.
 */
package beldetia.common.swing.io.ui.accessory.component;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class MoleculeTabComponent extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 3313727508519712955L;

    private JTabbedPane tabbedPane = new JTabbedPane();
    /**
     * Keyed by title: adding a second tab with the same title replaces the map entry, but the
     * tabbed pane keeps both tabs.
     */
    private HashMap<String, Component> componentsByTitle = new HashMap<String, Component>();

    public MoleculeTabComponent() {

        this.setLayout(new GroupLayout(this));
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        GroupLayout tabCompositLayout = (GroupLayout) this.getLayout();
        tabCompositLayout.setAutoCreateContainerGaps(true);
        tabCompositLayout.setAutoCreateGaps(true);

        tabCompositLayout.setHorizontalGroup(tabCompositLayout.createSequentialGroup()
                .addComponent(tabbedPane));
        
        tabCompositLayout.setVerticalGroup(tabCompositLayout.createSequentialGroup()
                .addComponent(tabbedPane));

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        //if the event sourse is one of the tabcomponents, fire event
        if (componentsByTitle.containsValue(evt.getSource())) {
            // Re-fired with this panel as the source, so outside listeners never see the tab
            // content itself.
            this.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
        } else {
            //propagate to all components
            for (Component component:this.componentsByTitle.values()) {
                ((PropertyChangeListener) component).propertyChange(evt);
            }
        }
    }

    public void addTab(String tabCaption, Component tabComponent) {
        tabbedPane.addTab(tabCaption, tabComponent);
        componentsByTitle.put(tabCaption, tabComponent);

        // The content is already in the map when the listener is added, so its events are
        // recognised as coming from a tab.
        this.registerListenersToTabComponents(tabComponent);
    }

    public Component getTabComponentAt(int i) {
        // Returns the content component added by addTab at the given index.
        return tabbedPane.getComponentAt(i);
    }

    public int getTabCount() {
        return tabbedPane.getTabCount();
    }

    public String getTitleAt(int i) {
        return tabbedPane.getTitleAt(i);
    }

    public Component getComponentByTitle(String tabTitle) {
        return this.componentsByTitle.get(tabTitle);
    }

    protected void registerListenersToTabComponents(Component tabComponent) {
        // This method can be overridden to change how a tab content reports back to this panel.
        tabComponent.addPropertyChangeListener(this);
    }
}
