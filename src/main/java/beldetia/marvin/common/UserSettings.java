/*
 * Keeps settings in three Properties layers: defaults from a bundled resource, persistent user
 * values written back to a settings file, and transient values held only in memory. Reads check
 * the persistent layer before the transient one. Writes pass through storeProperty and storeValue,
 * which drop a value from a layer when it equals the default, and then notify
 * PropertyChangeListeners. Keys in TRANSIENT_IDS are stripped from the persistent layer on load
 * and before every save. Typed accessors convert the strings to booleans, numbers, colors, fonts,
 * file lists and page formats, and construction ends by migrating legacy keys and applying any
 * named document style.
 */
package beldetia.marvin.common;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.swing.components.font.SystemFonts;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.constants.AnyBondStyle;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyle;
import beldetia.marvin.sketch.swing.modules.documentstyle.DocumentStyleRepository;
import beldetia.util.DotfileUtil;
import beldetia.util.settings.SettingsBuilder;
import beldetia.util.settings.loader.PropertiesLoader;
import beldetia.util.settings.merger.PropertiesMerger;
import beldetia.util.settings.source.StreamSettingsSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Encapsulates all customizable settings of the applet/application.
 * <p>
 * It merges the applications default properties with the user's properties.
 * Overridden values are properties with the same name.
 */
public class UserSettings {

    /**
     * Application default settings resource name
     */
    static final String APPLICATION_DEFAULT_SETTINGS_RESOURCE_NAME = "UserSettings_defaultProps.properties";


    /**
     * TRANSIENT properties are not stored in the settings file.
     */
    public static final String PROPERTY_TYPE_TRANSIENT = "transient";

    /**
     * PERSISTENT means that the property value can be overridden by user defined values.
     */
    public static final String PROPERTY_TYPE_PERSISTENT = "persistent";

    /**
     * All default properties.
     */
    public static final String PROPERTY_TYPE_DEFAULT = "default";

    /**
     * All properties (transient and nontransient).
     */
    public static final String PROPERTY_TYPE_ALL = "all";

    /**
     * Upper bound used by clampRecentFileListSize when a recent-file list size is set; a requested
     * size of 80 is stored as 50.
     */
    public static final int MAX_RECENT_FILE_LIST_SIZE = 50;

    /**
     * Lower bound for the same clamp, so a requested size of 0 or a negative size is stored as 1.
     */
    public static final int MIN_RECENT_FILE_LIST_SIZE = 1;

    /**
     * Settings file name used by the no-argument constructor and as the initial settingsFileName,
     * so the InputStream constructor also saves here unless save is given another path.
     */
    public static final String MARVIN_CONFIG_DEFAULT_PATH = "marvin.properties";


    /**
     * Keys that are never written to the settings file. The constructor removes them from the
     * persistent layer after loading. saveToFile removes them again before storing, because the
     * typed setters write persistently and may have put them back. The set is unmodifiable, and
     * lookups use the exact, case-sensitive key.
     */
    private static Collection<String> TRANSIENT_IDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
                                                                                                                                 "aminoAcidBondColoringEnabled",
                                                                                                                                 "atomMappingVisible",
                                                                                                                                 "atomNumberingType",
                                                                                                                                 "atomNumbersVisible",
                                                                                                                                 "atomPropertiesVisible",
                                                                                                                                 "buttonmenubar",
                                                                                                                                 "confirmTransfer",
                                                                                                                                 "customizationDirectory",
                                                                                                                                 "customizationEnabled",
                                                                                                                                 "dimension",
                                                                                                                                 "imageScale",
                                                                                                                                 "implicitH",
                                                                                                                                 "isSketcher",
                                                                                                                                 "lazyMenus",
                                                                                                                                 "ligandErrorVisible",
                                                                                                                                 "lonePairsVisible",
                                                                                                                                 "maxScale",
                                                                                                                                 "menubar",
                                                                                                                                 "menuconfig",
                                                                                                                                 "moreEnabled",
                                                                                                                                 "noAntialias",
                                                                                                                                 "noAtomSymbols3D",
                                                                                                                                 "serializedMenuconfig",
                                                                                                                                 "setColorScheme",
                                                                                                                                 "shortcuts",
                                                                                                                                 "symbols",
                                                                                                                                 "toolbarFloatable",
                                                                                                                                 "transferButtonVisible",
                                                                                                                                 "transferSelection",
                                                                                                                                 "useComponentActions",
                                                                                                                                 "valencePropertyVisible",
                                                                                                                                 "viewonly"
                                                                                                                            })));



    /**
     * Bundle named after this class for the default locale, loaded once when the class initializes
     * and read only by getDescription.
     */
    @Deprecated
    private static ResourceBundle resources = ResourceBundle.getBundle(UserSettings.class.getName(), Locale.getDefault());


    /**
     * Get the description of a given property.
     * <br>
     * Order of search:
     * <li> id.description (if description is not null),
     * <li> id.
     *
     * @param id the property's id.
     * @param description optional key suffix, tried first.
     * @return the description, or the id if none was found
     */
    @Deprecated
    public static String getDescription(String id, String description) {
        // The lookup falls through three steps, and MissingResourceException is swallowed at each
        // one so a missing key only moves on to the next step. For id "bondLength" and description
        // "x", the keys tried are "bondLength.x" and then "bondLength", and finally the id itself
        // is returned. A null description skips the first step.
        String result = null;
        if (description != null) {
            try {
                result = resources.getString(id + "." + description);

            } catch (MissingResourceException e) {
            }
        }

        if (result == null) {
            try {
                result = resources.getString(id);

            } catch (MissingResourceException e) {
            }
        }

        if (result == null) {
            result = id;
        }

        return result;
    }

    /** User properties */
    private Properties defaultProperties, persistentProperties, transientProperties;
    /** the time of the last modification of the properties file. */
    private long lastModified;
    /** Supports property change listeners (owners). */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Counts addOwner calls minus removeOwner calls. It changes by one on every call whether or
     * not the listener was registered, so the two calls must be paired for the count to track real
     * owners.
     */
    private int ownerCount = 0;
    /**
     * File that save(String) writes to. The file-name and copy constructors replace it, while the
     * InputStream constructor leaves this default.
     */
    private String settingsFileName = MARVIN_CONFIG_DEFAULT_PATH;


    /**
     * Creates settings backed by the default settings file.
     */
    public UserSettings() {
        this(MARVIN_CONFIG_DEFAULT_PATH);
    }

    /**
     * Creates settings from the application defaults and the given settings file.
     *
     * @param fileName the name of the settings file.
     */
    public UserSettings(final String fileName) {
        // The builder gets the user file name and the bundled default resource, which is resolved
        // relative to this class; reading and combining them is left to the configured
        // PropertiesLoader and PropertiesMerger.
        this(new SettingsBuilder()
                .addSettingsResourceName(fileName)
                .forSettingsRequestorClass(UserSettings.class)
                .addSource(new StreamSettingsSource(UserSettings.class.getResourceAsStream(APPLICATION_DEFAULT_SETTINGS_RESOURCE_NAME)))
                .withLoader(new PropertiesLoader())
                .withMerger(new PropertiesMerger()));
        // The modification time is recorded after loading so that
        // getPropertiesDescriptionChangedByOtherApp can tell whether the file was rewritten later,
        // by comparing the file's newer time with this one.
        settingsFileName = fileName;
        lastModified = DotfileUtil.lastModified(fileName);
    }

    /**
     * Reads user values from the given stream on top of the bundled defaults instead of from a
     * named file. settingsFileName keeps MARVIN_CONFIG_DEFAULT_PATH and lastModified stays 0, so
     * save(String) writes to the default file.
     */
    public UserSettings(final InputStream is) {
        this(new SettingsBuilder()
                .addSource(new StreamSettingsSource(UserSettings.class.getResourceAsStream(APPLICATION_DEFAULT_SETTINGS_RESOURCE_NAME)))
                .addSource(new StreamSettingsSource(is))
                .withLoader(new PropertiesLoader())
                .withMerger(new PropertiesMerger()));
    }

    /**
     * Shared by the builder-based constructors: buildDefaults supplies the default layer and build
     * supplies the user layer. Transient keys are stripped first so that a settings file holding
     * them cannot make them persistent. The transient layer starts empty. Legacy migration runs
     * last because it reads and rewrites the persistent layer.
     */
    UserSettings(final SettingsBuilder<Properties> builder) {
        defaultProperties = builder.buildDefaults();
        persistentProperties = builder.build();
        removeTransientProperties(persistentProperties);
        transientProperties = new Properties();
        migrateLegacySettings();
    }

    /**
     * Removes transient properties so that they are not stored in the configuration file.
     * @param properties the properties to clean, may be null
     */
    private static void removeTransientProperties(final Properties properties) {
        // Null is accepted and ignored, and removing an absent key does nothing, so the call can
        // be repeated, as saveToFile does on every save.
        if (properties == null) {
            return;
        }
        for (String transient_id : TRANSIENT_IDS) {
            properties.remove(transient_id);
        }
    }

    /**
     * Copies the given UserSettings.
     *
     * @param userSettings the UserSettings to clone
     */
    public UserSettings(UserSettings userSettings) {
        // Copies every layer into new Properties objects, so later writes to either instance do
        // not reach the other. Listeners and ownerCount are not copied; the copy starts with none.
        settingsFileName = userSettings.settingsFileName;
        lastModified = userSettings.lastModified;
        defaultProperties = new Properties();
        for (String key : userSettings.defaultProperties.stringPropertyNames()) {
            defaultProperties.setProperty(key, userSettings.defaultProperties.getProperty(key));
        }
        // Unlike the builder path, the persistent layer here is explicitly chained onto the copied
        // defaults, so Properties.getProperty on it falls back to a default when the user layer
        // has no value.
        persistentProperties = new Properties(defaultProperties);
        transientProperties = new Properties();

        // Values are copied with setProperty rather than storeValue, so they are kept even when
        // they equal a default, and no change events fire.
        copyProperties(userSettings.persistentProperties, persistentProperties);
        copyProperties(userSettings.transientProperties, transientProperties);
        // Runs again on the copy, so a named document style is reapplied to the copied values
        // through this instance's own listener support, which has no listeners yet.
        migrateLegacySettings();
    }

    /**
     * Copies each String key and value from source into target. Keys from any default chain of
     * source are included, because stringPropertyNames walks that chain.
     */
    private void copyProperties(final Properties source, final Properties target) {
        for (String key : source.stringPropertyNames()) {
            target.setProperty(key, source.getProperty(key));
        }
    }

    /**
     * Returns all properties as a map of Strings, which can be converted to other types as needed.
     * Default, persistent and transient properties are included.
     * @return a non-null, possibly empty map holding all properties (both transient and persistent and defaults)
     */
    public Map<String, String> getPropertyMap() {
        return getPropertyMap(PROPERTY_TYPE_ALL);
    }

    /**
     * Returns all properties as a map of Strings, which can be converted to other types as needed.
     * @param filter {@link #PROPERTY_TYPE_ALL}, {@link #PROPERTY_TYPE_DEFAULT}, {@link #PROPERTY_TYPE_PERSISTENT} or {@link #PROPERTY_TYPE_TRANSIENT}
     * @return a non-null, possibly empty map holding the requested properties
     */
    public Map<String, String> getPropertyMap(final String filter) {
        // Layers are copied in the order default, persistent, transient, so when a key is in more
        // than one layer the later layer's value is kept. For example, a key with default "10" and
        // transient "12" maps to "12". A filter other than the four constants yields an empty map,
        // and a null filter throws NullPointerException from equals.
        final Map<String, String> result = new HashMap<String, String>();
        if (filter.equals(PROPERTY_TYPE_DEFAULT) || filter.equals(PROPERTY_TYPE_ALL)) {
            for (String key : defaultProperties.stringPropertyNames()) {
                result.put(key, defaultProperties.getProperty(key));
            }
        }
        if (filter.equals(PROPERTY_TYPE_PERSISTENT) || filter.equals(PROPERTY_TYPE_ALL)) {
            // keySet holds only the layer's own entries, unlike stringPropertyNames, so a default
            // chain of persistentProperties is not walked here; defaults come from the first block
            // instead.
            for (Object key : persistentProperties.keySet()) {
                result.put(key.toString(), persistentProperties.getProperty(key.toString()));
            }
        }
        if (filter.equals(PROPERTY_TYPE_TRANSIENT) || filter.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : transientProperties.keySet()) {
                result.put(key.toString(), transientProperties.getProperty(key.toString()));
            }
        }
        return result;
    }

    /**
     * Returns all properties as a Properties object.
     *
     * @param filter {@link #PROPERTY_TYPE_ALL}, {@link #PROPERTY_TYPE_DEFAULT}, {@link #PROPERTY_TYPE_PERSISTENT} or {@link #PROPERTY_TYPE_TRANSIENT}
     * @return
     *    The Properties object. Changes made to the returned object won't
     *    reflect in the UserSettings instance.
     */
    public Properties asProperties(final String filter) {
        // Builds a detached Properties with the same layer order and overwrite rule as
        // getPropertyMap. applyDocumentStyle passes "all" to take a snapshot of the current
        // values.
        final Properties ps;
        ps = new Properties();
        if (filter.equals(PROPERTY_TYPE_DEFAULT) || filter.equals(PROPERTY_TYPE_ALL)) {
            for (String key : defaultProperties.stringPropertyNames()) {
                ps.put(key, defaultProperties.getProperty(key));
            }
        }
        if (filter.equals(PROPERTY_TYPE_PERSISTENT) || filter.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : persistentProperties.keySet()) {
                ps.put(key.toString(), persistentProperties.getProperty(key.toString()));
            }
        }
        if (filter.equals(PROPERTY_TYPE_TRANSIENT) || filter.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : transientProperties.keySet()) {
                ps.put(key.toString(), transientProperties.getProperty(key.toString()));
            }
        }
        return ps;
    }

    /**
     * Store user's properties in the settings file.
     *
     * @param comment a short description written to the header of the file.
     * @exception IOException if the file cannot be written.
     */
    public void save(String comment) throws IOException {
        save(settingsFileName, comment);
    }

    /**
     * Store user's properties in the specified file.
     *
     * @param path full path to the user specifics.
     * @param service the name of the properties. This is a short description of
     *        the properties to be saved
     *
     * @exception java.io.IOException if the file cannot be written.
     */
    public void save(String path, String service) throws IOException {
        saveToFile(path, service);
    }

    /** save user's properties.
     * @param path full path to the user specifics.
     * @param service under which the properties will be saved
     *
     * @exception java.io.IOException if the file cannot be written.
     */
    private void saveToFile(String path, String service) throws IOException {
        // Transient keys are stripped again because setters such as setAtomPropertiesVisible write
        // to the persistent layer. The removal also changes this instance in memory, not only the
        // file. Properties.store writes only this object's own entries and not a default chain,
        // and the stream is closed in finally even when store throws.
        removeTransientProperties(persistentProperties); //do not store transient props any longer
        OutputStream os = DotfileUtil.create(path);
        try {
            persistentProperties.store(os, service);
        } finally {
            os.close();
        }
    }

    /**
     * If the settings file was modified since these settings were loaded, the descriptions
     * of the properties changed there will be returned.
     *
     * @return the properties that are changed not by this sketcher.
     */
    @Deprecated
    public Vector<String> getPropertiesDescriptionChangedByOtherApp() {
        // Loads a fresh instance from the same settings file and compares only if its recorded
        // modification time is newer than this instance's. Each persistent key of the fresh copy
        // whose value is missing here or differs yields getDescription(key, oldValue), so the
        // current value serves as the lookup suffix. An unchanged file gives an empty vector.
        Vector<String> result = new Vector<String>();
        UserSettings newSettings = new UserSettings(settingsFileName);
        if (newSettings.lastModified > lastModified) {
            for (Object key : newSettings.persistentProperties.keySet()) {
                String newValue = newSettings.getProperty(key.toString());
                String oldValue = getProperty(key.toString());
                if (oldValue == null || !newValue.equals(oldValue)) {
                    result.add(getDescription(key.toString(), oldValue));
                }

            }
        }

        return result;
    }

    /* --- Property change listeners stuff. --- */
    /* ---------------------------------------- */

    /**
     * Adds a property change listener to this object.
     * The listener will remain attached to this object.
     * @param listener the {@link java.beans.PropertyChangeListener listener} to add
     */
    public synchronized void addOwner(PropertyChangeListener listener) {
        // The count and the listener registration change together under this object's monitor, so
        // concurrent add and remove calls keep ownerCount consistent.
        ownerCount++;
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener from this object.
     * Although it returns without error, removing a listener
     * that has not been added previously will have no effect.
     * @param listener implementation of {@link java.beans.PropertyChangeListener}
     */
    public synchronized void removeOwner(PropertyChangeListener listener) {
        ownerCount--;
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns the number of object's which uses the settings
     * @return the number of object's which uses the settings
     */
    public synchronized int getOwnerCount() {
        return ownerCount;
    }

    /**
     * Adds a property change listener to this object.
     * To remove the listener, use the method removePropertyChangeListener().
     *
     * @param l the {@link java.beans.PropertyChangeListener listener} to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Unlike addOwner, this leaves ownerCount alone, so a listener added here is not counted
        // as an owner.
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a property change listener from this object.
     * Although it returns without error, removing a listener
     * that has not been added previously will have no effect.
     *
     * @param l the listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Returns the default property's value
     * @param s  the property's name.
     * @return the value of the default property as a String.
     */
    public String getDefaultProperty(String s) {
        // Reads only the default layer and ignores user values; it returns null for a key that has
        // no default.
        return defaultProperties.getProperty(s);
    }

    /**
     * Returns the property's value
     * @param s  the property's name.
     * @return the value of the property as a String.
     */
    public String getProperty(String s) {
        // Persistent values win over transient ones, so a transient value is seen only when the
        // persistent layer has none. storeProperty keeps this consistent by writing to the
        // persistent layer whenever that layer already holds the key. The result is null when
        // neither layer, nor any default chain, supplies the key.
        String result = null;
        if ((result = persistentProperties.getProperty(s)) != null) {
            return result;
        }
        return transientProperties.getProperty(s);
    }

    /**
     * Set the property's value.
     * @param s  the property's name
     * @param newValue the property's value
     */
    public void setProperty(String s, String newValue) {
        // Writes to the persistent layer, so the value is saved unless its key is in
        // TRANSIENT_IDS.
        setProperty(s, newValue, true);
    }

    /**
     * Set the property's value
     * @param s  the property's name
     * @param newValue the property's value
     * @param persistent persistent if true, transient otherwise
     */
    public void setProperty(String s, String newValue, boolean persistent) {
        // The old value is read before storing so that the event carries both values.
        // PropertyChangeSupport does not fire when old and new are equal and non-null, so setting
        // "1.5" over "1.5" notifies no one. newValue must be non-null, because storeValue calls
        // equals on it.
        String oldValue = getProperty(s);
        storeProperty(s, newValue, persistent);
        propertyChangeSupport.firePropertyChange(s, oldValue, newValue);
    }

    private boolean getBooleanProperty(final String key) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing key,
        // or a value such as "yes" or "on", reads as false.
        return Boolean.parseBoolean(getProperty(key));
    }

    private Font getFontProperty(final String key) {
        // atomFont is special-cased so that its size comes from atomFontSize; every other key gets
        // a plain 10-point font.
        if ("atomFont".equals(key)) {
            return getAtomFont();
        }
        return createFont(getProperty(key), Font.PLAIN, 10);
    }

    private void setFontProperty(final String key, final Font newValue) {
        // Only the family name is stored, so the style and size of newValue are lost. The event
        // still carries Font objects, with the old one rebuilt from the stored family.
        final Font oldValue = getFontProperty(key);
        storeProperty(key, newValue.getFamily(), true);
        propertyChangeSupport.firePropertyChange(key,
                oldValue,
                newValue);
    }

    private double getDoubleProperty(final String key) {
        // Double.parseDouble throws NullPointerException for a missing key and
        // NumberFormatException for non-numeric text, so every key read through this needs a value
        // or a default.
        return Double.parseDouble(getProperty(key));
    }

    private void setDoubleProperty(final String key,
            final double newValue) {
        // The old value is boxed, or null when the key is unset, so the first assignment always
        // fires. Comparison is by Double: with "2" stored, setting 2.0 fires no event, yet the
        // stored text becomes "2.0" because Double.toString differs from the stored text.
        final Double oldValue = getProperty(key) != null ? Double.valueOf(getProperty(key)) : null;
        storeProperty(key, Double.toString(newValue), true);
        propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }

    private int getIntProperty(final String key) {
        // Integer.parseInt throws NumberFormatException for a missing or non-integer value, so
        // keys read through this, such as the recent-file list sizes, must be present.
        return Integer.parseInt(getProperty(key));
    }

    private void setIntProperty(final String key,
            final int newValue) {
        // A stored "07" reads as 7, so setting 7 fires no event even though the stored text
        // becomes "7".
        final Integer oldValue = getProperty(key) != null ? getIntProperty(key) : null;
        storeProperty(key, Integer.toString(newValue), true);
        propertyChangeSupport.firePropertyChange(key,
                oldValue,
                Integer.valueOf(newValue));
    }

    private void setColorProperty(final String key, final Color newValue) {
        // Always persistent. Colors are turned into text only by ColorPrinter here and back into
        // Color only by ColorParser in getColorProperty.
        storeColorProperty(key, newValue, true);
    }

    private void storeColorProperty(final String key,
            final Color newValue,
            final boolean persistent) {
        // The current text is parsed before it is overwritten, so listeners receive Color objects
        // rather than strings for both the old and the new value.
        Color oldValue = getColorProperty(key);
        storeProperty(key, ColorPrinter.toString(newValue), persistent);
        propertyChangeSupport.firePropertyChange(key,
                oldValue,
                newValue);
    }

    private Color getColorProperty(final String key) {
        return ColorParser.parseColor(getProperty(key));
    }

    private void setBooleanProperty(final String key, final boolean newValue) {
        // An unset key counts as false, so setting false on an unset key fires nothing. The text
        // "false" is still stored unless it equals the default.
        final boolean oldValue = getBooleanProperty(key);
        storeProperty(key, Boolean.toString(newValue), true);
        propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }

    private void storeProperty(final String key,
            final String newValue,
            boolean persistent) {
        // A key already in the persistent layer is always updated there, even when a transient
        // write is asked for, so getProperty, which prefers that layer, sees the new value instead
        // of a shadowed transient one.
        if (!persistent && persistentProperties.getProperty(key) != null) {
            persistent = true;
        }
        if (persistent) {
            storeValue(persistentProperties, key, newValue);
        } else {
            storeValue(transientProperties, key, newValue);
        }
    }

    private Font createFont(final String fontName, final int style, final int size) {
        String fontFamily = fontName;
        // Font names may carry an appended style specifier (for example "Helvetica.Bold");
        // the family name ends at the first dot, so any postfix after the dot is cut.
        if (fontFamily.contains(".")) {
            fontFamily = fontName.substring(0, fontName.indexOf("."));
        }
        // A family that the system does not offer is replaced by the fallback font's family, while
        // the style and size arguments are kept. fontName must be non-null, since contains is
        // called on it.
        if (!SystemFonts.getSystemFonts().contains(fontFamily)) {
            fontFamily = SystemFonts.DEFAULT_FALLBACK_FONT.getFamily();
        }
        return new Font(fontFamily, style, size);
    }

    /**
     * remove all user defined properties.
     */
    public void removeAllProperty() {
        // Only the two user layers are emptied. defaultProperties is untouched and no change
        // events fire.
        persistentProperties.clear();
        transientProperties.clear();
    }

    /**
     * @param opt terminal bond deletion style
     */
    public void setTerminalBondDeletionStyle(String opt) {
        setProperty("terminalBondDeletionStyle", opt);
    }

    /**
     *
     * @return the terminal bond deletion style
     */
    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }


    /**
     * Stored through setBooleanProperty as "true" or "false"; an unset key reads as false.
     */
    public void setAutoCheckStructure(boolean opt) {
        setBooleanProperty("autoCheckStructure", opt);
    }

    public boolean isAutoCheckStructure() {
        return getBooleanProperty("autoCheckStructure");
    }

    /**
     * Color scheme names are stored as given, without the screening that the implicit-H, rendering
     * and any-bond setters apply.
     */
    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    public void setViewColorScheme(String s) {
        setProperty("viewColorScheme", s);
    }

    public String getSketchColorScheme() {
        return getProperty("sketchColorScheme");
    }

    public void setSketchColorScheme(String csn) {
        setProperty("sketchColorScheme", csn);
    }

    public Color getSketchMolbg2d() {
        return getColorProperty("sketchMolbg2d");
    }

    public void setSketchMolbg2d(Color molbg2d) {
        setColorProperty("sketchMolbg2d", molbg2d);
    }

    public Color getSketchMolbg3d() {
        return getColorProperty("sketchMolbg3d");
    }

    public void setSketchMolbg3d(Color molbg2d) {
        setColorProperty("sketchMolbg3d", molbg2d);
    }

    public Color getViewMolbg2d() {
        return getColorProperty("viewMolbg2d");
    }

    public void setViewMolbg2d(Color molbg2d) {
        setColorProperty("viewMolbg2d", molbg2d);
    }

    public Color getViewMolbg3d() {
        return getColorProperty("viewMolbg3d");
    }

    public void setViewMolbg3d(Color molbg2d) {
        setColorProperty("viewMolbg3d", molbg2d);
    }

    public String getSketchImplicitH() {
        return getProperty("sketchImplicitH");
    }

    public void setSketchImplicitH(String shih) {
        // The flags computed here are discarded; the value is stored only if this call returns
        // normally.
        MolPainterCommon.getImplicitHFlagsOf(shih); //check the validity
        setProperty("sketchImplicitH", shih);
    }

    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    public void setViewImplicitH(String vih) {
        MolPainterCommon.getImplicitHFlagsOf(vih); //check the validity
        setProperty("viewImplicitH", vih);
    }

    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    public void setViewAnyBond(String vab) {
        // The string is parsed into an AnyBondStyle and that style's toString is stored, so the
        // stored text is the canonical AnyBondStyle form rather than the argument as given.
        setProperty("viewAnyBond", AnyBondStyle.toAnyBondStyle(vab).toString()); //check the validity
    }

    public String getSketchAnyBond() {
        return getProperty("sketchAnyBond");
    }

    public void setSketchAnyBond(String sab) {
        setProperty("sketchAnyBond", AnyBondStyle.toAnyBondStyle(sab).toString()); //check the validity
    }

    public String getDownWedge() {
        return getProperty("downWedge");
    }

    public void setDownWedge(String ds) {
        setProperty("downWedge", ds);
    }

    public String getCoordinateBondStyle() {
        return getProperty("coordinateBondStyle");
    }

    public void setCoordinateBondStyle(String cbs) {
        setProperty("coordinateBondStyle", cbs);
    }

    public String getCoordinateBondStyleAtMulticenter() {
        return getProperty("coordinateBondStyleAtMulticenter");
    }

    public void setCoordinateBondStyleAtMulticenter(String cbs) {
        setProperty("coordinateBondStyleAtMulticenter", cbs);
    }

    public boolean isBondDraggedAlong() {
        return getBooleanProperty("bondDraggedAlong");
    }

    public void setBondDraggedAlong(boolean bda) {
        setBooleanProperty("bondDraggedAlong", bda);
    }

    /**
     *
     * @return the format the component will put on the clipboard for the
     * Edit/"Copy as" menu item, or "" if not set.
     */
    public String getCopyAsFormat() {
        String r = getProperty("copyAsFormat");
        if (r == null) {
            r = "";
        }
        return r;
    }

    /**
     *
     * @param cafs the format the component will put on the clipboard for the
     * Edit/"Copy as" menu item.
     */
    public void setCopyAsFormat(String cafs) {
        setProperty("copyAsFormat", cafs);
    }

    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    public void setDefaultSaveFormat(String cafs) {
        setProperty("defaultSaveFormat", cafs);
    }

    public boolean isValenceErrorVisibleInView() {
        return getBooleanProperty("valenceErrorVisibleInView");
    }

    public void setValenceErrorVisibleInView(boolean visible) {
        setBooleanProperty("valenceErrorVisibleInView", visible);
    }



    public boolean isvalidateSgroupsAtCreation() {
        return getBooleanProperty("validateSgroupsAtCreation");
    }

    public void setvalidateSgroupsAtCreation(boolean vsac) {
        setBooleanProperty("validateSgroupsAtCreation", vsac);
    }

    public boolean isValenceErrorVisible() {
        return getBooleanProperty("valenceErrorVisible");
    }

    /**
     * synchronized takes this object's monitor only against its other synchronized methods; the
     * getter and most setters do not take the lock.
     */
    public synchronized void setValenceErrorVisible(boolean visible) {
        setBooleanProperty("valenceErrorVisible", visible);
    }

    public boolean isEZVisible() {
        return getBooleanProperty("EZVisible");
    }

    public void setEZVisible(boolean visible) {
        setBooleanProperty("EZVisible", visible);
    }

    public String getChiralitySupport() {
        return getProperty("chiralitySupport");
    }

    public void setChiralitySupport(String cs) {
        setProperty("chiralitySupport", cs);
    }

    public String getAbsoluteLabelVisible() {
        return getProperty("absLabelVisible");
    }

    public void setAbsoluteLabelVisible(String alv) {
        setProperty("absLabelVisible", alv );
    }

    public boolean isLonePairAutoCalc() {
        return getBooleanProperty("lonePairsAutoCalc");
    }

    public void setLonePairAutoCalc(boolean lpac) {
        setBooleanProperty("lonePairsAutoCalc", lpac);
    }

    public String getSketchRendering2d() {
        return getProperty("sketchRendering2d");
    }

    public void setSketchRendering2d(String sr2d) {
        // As with the implicit-H setters, the flags call only screens the value before it is
        // stored.
        MolPainterCommon.getRenderingFlagsOf(sr2d);
        setProperty("sketchRendering2d", sr2d);
    }

    public String getSketchRendering3d() {
        return getProperty("sketchRendering3d");
    }

    public void setSketchRendering3d(String sr3d) {
        MolPainterCommon.getRenderingFlagsOf(sr3d);
        setProperty("sketchRendering3d", sr3d);
    }

    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }

    public void setViewRendering2d(String vr2d) {
        MolPainterCommon.getRenderingFlagsOf(vr2d);
        setProperty("viewRendering2d", vr2d);
    }

    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }

    public void setViewRendering3d(String vr3d) {
        MolPainterCommon.getRenderingFlagsOf(vr3d);
        setProperty("viewRendering3d", vr3d);
    }

    public String getViewNavmode2d() {
        return getProperty("viewNavmode2d");
    }

    public void setViewNavmode2d(String vnmv) {
        setProperty("viewNavmode2d", vnmv);
    }

    public String getViewNavmode3d() {
        return getProperty("viewNavmode3d");
    }

    public void setViewNavmode3d(String vnmv) {
        setProperty("viewNavmode3d", vnmv);
    }

    public String getClean2dOpts() {
        String r = getProperty("clean2dOpts");
        if (r == null) {
            r = "";
        }
        return r;
    }

    public synchronized void setClean2dOpts(String copt) {
        setProperty("clean2dOpts", copt);
    }

    public boolean isCleanHOptionEnabled() {
        return getBooleanProperty("cleanHOption");
    }

    public void setCleanHOptionEnabled(boolean option) {
        setBooleanProperty("cleanHOption", option);
    }

    public boolean isViewAtomMarkEnabled() {
        return getBooleanProperty("viewAtomMarkEnabled");
    }

    public void setViewAtomMarkEnabled(boolean option) {
        setBooleanProperty("viewAtomMarkEnabled", option);
    }

    /**
     * @deprecated
     * @param option boolean
     */
    @Deprecated
    public void setCleanHOption(boolean option) {
        setBooleanProperty("cleanHOption", option);
    }

    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }

    public synchronized void setClean3dOpts(String copt) {
        // legacy option values are converted to their current equivalents
        if (copt != null && copt.equals("O0")) {
            copt = "S{fast}";
        } else if (copt != null && copt.equals("OD")) {
            copt = "S{fine}";
        }
        setProperty("clean3dOpts", copt);
    }

    public int getAromatizeMethod() {
        return getIntProperty("aromatizeMethod");
    }

    public void setAromatizeMethod(int edittype) {
        setIntProperty("aromatizeMethod", edittype);
    }

    public int getAtomMappingMethod() {
        return getIntProperty("atomMappingMethod");
    }

    public void setAtomMappingMethod(int method) {
        setIntProperty("atomMappingMethod", method);
    }

    public Font getAtomFont() {
        // The family comes from atomFont and the size from atomFontSize, which must hold an
        // integer. The style is always plain.
        return createFont(getProperty("atomFont"), Font.PLAIN, getIntProperty("atomFontSize"));
    }

    public void setAtomFont(Font atomFont) {
        // The size is stored before the family, and each write fires its own event, so a listener
        // reacting to atomFont already sees the new atomFontSize.
        setProperty("atomFontSize", Integer.toString(atomFont.getSize()));
        setFontProperty("atomFont", atomFont);
    }

    /**
     * atomsize, bondLength, bondSpacing, bondHashSpacing, boldBondWidth and wireThickness,
     * together with atomFont and marginSize, are the keys applyDocumentStyle overwrites, so
     * applying a style can replace values set through these setters.
     */
    public double getAtomSize() {
        return getDoubleProperty("atomsize");
    }

    public void setAtomSize(double atomsize) {
        setDoubleProperty("atomsize", atomsize);
    }

    public double getBoldBondWidth() {
        return getDoubleProperty("boldBondWidth");
    }

    public void setBoldBondWidth(double boldBondWidth) {
        setDoubleProperty("boldBondWidth", boldBondWidth);
    }

    public double getBondLength() {
        return getDoubleProperty("bondLength");
    }

    public void setBondLength(double newBondLength) {
        setDoubleProperty("bondLength", newBondLength);
    }

    public double getBondSpacing() {
        return getDoubleProperty("bondSpacing");
    }

    public void setBondSpacing(double newBondSpacing) {
        setDoubleProperty("bondSpacing", newBondSpacing);
    }

    public double getBondHashSpacing() {
        return getDoubleProperty("bondHashSpacing");
    }

    public void setBondHashSpacing(double newBondHashSpacing) {
        setDoubleProperty("bondHashSpacing", newBondHashSpacing);
    }

    public int getFogFactor() {
        return getIntProperty("fogFactor");
    }

    public void setFogFactor(int fogFactor) {
        setIntProperty("fogFactor", fogFactor);
    }

    public boolean isAutomaticFogEnabled() {
        return getBooleanProperty("automaticFogEnabled");
    }

    public void setAutomaticFogEnabled(boolean automaticFogEnabled) {
        setBooleanProperty("automaticFogEnabled", automaticFogEnabled);
    }

    public void setPeptideDisplayType(String peptideDisplayType) {
        setProperty("peptideDisplayType", peptideDisplayType);
    }

    public String getPeptideDisplayType() {
        return getProperty("peptideDisplayType");
    }

    public double getWireThickness() {
        return getDoubleProperty("wireThickness");
    }

    public void setWireThickness(double thickness) {
        setDoubleProperty("wireThickness", thickness);
    }

    public double getStickThickness() {
        return getDoubleProperty("stickThickness");
    }

    public void setStickThickness(double thickness) {
        setDoubleProperty("stickThickness", thickness);
    }

    public double getBallRadius() {
        return getDoubleProperty("ballRadius");
    }

    public void setBallRadius(double radius) {
        setDoubleProperty("ballRadius", radius);
    }

    public double getSketchArrowHeadLength() {
        return getDoubleProperty("sketchArrowHeadLength");
    }

    public void setSketchArrowHeadLength(double arrowSize) {
        setDoubleProperty("sketchArrowHeadLength", arrowSize);
    }

    public double getSketchArrowHeadWidth() {
        return getDoubleProperty("sketchArrowHeadWidth");
    }

    public void setSketchArrowHeadWidth(double arrowSize) {
        setDoubleProperty("sketchArrowHeadWidth", arrowSize);
    }

    public double getSketchArrowTailLength() {
        return getDoubleProperty("sketchArrowTailLength");
    }

    public void setSketchArrowTailLength(double arrowSize) {
        setDoubleProperty("sketchArrowTailLength", arrowSize);
    }

    public double getSketchArrowTailWidth() {
        return getDoubleProperty("sketchArrowTailWidth");
    }

    public void setSketchArrowTailWidth(double arrowSize) {
        setDoubleProperty("sketchArrowTailWidth", arrowSize);
    }

    public List<String> getViewRecentFileList() {
        // Wraps a freshly parsed list, so the view cannot change the stored property and later
        // changes to it do not show up in the view.
        return Collections.unmodifiableList(getRecentFileList("viewRecentFileList"));
    }

    public void addToViewRecentFileList(File f) {
        // Most recently used paths come first, compared by absolute path text. With a list size of
        // 3 and stored list [a, b, c], adding d drops c and gives [d, a, b], while adding b moves
        // it to the front and gives [b, a, c]. The parsed list is already capped at the size, so
        // removing one tail entry always makes room.
        List<String> recentFileList = getRecentFileList("viewRecentFileList");
        if (!recentFileList.contains(f.getAbsolutePath())) {
            if (recentFileList.size() >= getRecentFileListSize("viewRecentFileList")) {
                recentFileList.remove(recentFileList.size() - 1);
            }
            recentFileList.add(0, f.getAbsolutePath());
        } //push back at front to mark as last recently used
        else {
            int idx = recentFileList.indexOf(f.getAbsolutePath());
            if (idx != 0) { //only move to front if not already there
                recentFileList.add(0, recentFileList.remove(idx));
            }
        }
        // The whole list is written back as one bracketed string, which fires a single change
        // event for the list key.
        setProperty("viewRecentFileList", formatRecentFileList(recentFileList));
    }

    public int getViewRecentFileListSize() {
        return getRecentFileListSize("viewRecentFileList");
    }

    public void setViewRecentFileListSize(int recentFileListSize) {
        // The size is clamped to the MIN to MAX range before storing. Shrinking it does not
        // rewrite the list, but getRecentFileList stops reading after that many entries.
        setIntProperty("viewRecentFileListSize", clampRecentFileListSize(recentFileListSize));
    }

    public void removeViewRecentFile(File f) {
        // The property is rewritten only when the path was in the list, so removing an unknown
        // file fires no event.
        List<String> recentFileList = getRecentFileList("viewRecentFileList");
        if (recentFileList.contains(f.getAbsolutePath())) {
            recentFileList.remove(f.getAbsolutePath());
            setProperty("viewRecentFileList", formatRecentFileList(recentFileList));
        }
    }

    public List<String> getSketchRecentFileList() {
        return Collections.unmodifiableList(getRecentFileList("sketchRecentFileList"));
    }

    public void addToSketchRecentFileList(File f) {
        List<String> recentFileList = getRecentFileList("sketchRecentFileList");
        // Follows the same most-recently-used rule as addToViewRecentFileList, using the
        // sketchRecentFileList key and its Size key.
        if (!recentFileList.contains(f.getAbsolutePath())) {
            if (recentFileList.size() >= getRecentFileListSize("sketchRecentFileList")) {
                recentFileList.remove(recentFileList.size() - 1);
            }
            recentFileList.add(0, f.getAbsolutePath());
        } //push back at front to mark as last recently used
        else {
            recentFileList.add(0, recentFileList.remove(recentFileList.indexOf(f.getAbsolutePath())));
        }
        setProperty("sketchRecentFileList", formatRecentFileList(recentFileList));
    }

    public void removeSketchRecentFile(File f) {
        List<String> recentFileList = getRecentFileList("sketchRecentFileList");
        if (recentFileList.contains(f.getAbsolutePath())) {
            recentFileList.remove(f.getAbsolutePath());
            setProperty("sketchRecentFileList", formatRecentFileList(recentFileList));
        }
    }

    public int getSketchRecentFileListSize() {
        return getRecentFileListSize("sketchRecentFileList");
    }

    public void setSketchRecentFileListSize(int recentFileListSize) {
        setIntProperty("sketchRecentFileListSize", clampRecentFileListSize(recentFileListSize));
    }

    public String getLoadSaveLocation() {
        return getProperty("loadSaveLocation");
    }

    public void setLoadSaveLocation(String s) {
        setProperty("loadSaveLocation", s);
    }

    public File getLoadWorkingDir() {
        // Returns null unless loadSaveLocation is "saveCustomLocation". In that mode
        // loadWorkingDir must be set, because new File(null) throws NullPointerException.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return new File(getProperty("loadWorkingDir"));
        }
        return null;
    }

    public void setLoadWorkingDir(String s) {
        // Ignored unless the mode is "saveCustomLocation", so the location mode must be set before
        // the directory.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            setProperty("loadWorkingDir", s);
        }
    }

    /**
     * marginSize is one of the keys a document style sets, so applying a style can overwrite a
     * margin set here.
     */
    public void setMarginSize(double marginSize){
        setDoubleProperty("marginSize" , marginSize);

    }

    public double getMarginSize(){
        return getDoubleProperty("marginSize");
    }

    public File getViewLoadWorkingDir() {
        // All four working-directory getters resolve through getWorkingDirectory, which may ignore
        // the stored per-view directory depending on loadSaveLocation.
        return getWorkingDirectory("viewLoadWorkingDir");
    }

    public void setViewLoadWorkingDir(String s) {
        setProperty("viewLoadWorkingDir", s);
    }

    public File getViewSaveWorkingDir() {
        return getWorkingDirectory("viewSaveWorkingDir");
    }

    public void setViewSaveWorkingDir(String s) {
        setProperty("viewSaveWorkingDir", s);
    }

    public File getSketchLoadWorkingDir() {
        return getWorkingDirectory("sketchLoadWorkingDir");
    }

    public void setSketchLoadWorkingDir(String s) {
        setProperty("sketchLoadWorkingDir", s);
    }

    public File getSketchSaveWorkingDir() {
        return getWorkingDirectory("sketchSaveWorkingDir");
    }

    public void setSketchSaveWorkingDir(String s) {
        setProperty("sketchSaveWorkingDir", s);
    }

    public void setSaveLoadZoomFactorToMRV(boolean save) {
        setBooleanProperty("saveLoadZoomFactorToMRV", save);
    }

    public boolean getSaveLoadZoomFactorToMRV() {
        return getBooleanProperty("saveLoadZoomFactorToMRV");
    }

    public void setSaveGUIPropertiesInMRV(boolean save) {
        setBooleanProperty("saveGUIProperties", save);
    }

    public boolean getSaveGUIPropertiesInMRV() {
        // Returns true if either saveGUIProperties or a separate readGUIProperties key is true,
        // but the setter writes only saveGUIProperties, so clearing it leaves this true while
        // readGUIProperties is true.
        return getBooleanProperty("saveGUIProperties") || getBooleanProperty("readGUIProperties");
    }

    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    public void setViewCarbonVisibility(String s) {
        setProperty("viewCarbonVisibility", s);
    }

    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    public void setViewLigandOrderVisibility(String s) {
        setProperty("viewLigandOrderVisibility", s);
    }

    public String getSketchCarbonVisibility() {
        return getProperty("sketchCarbonVisibility");
    }

    public void setSketchCarbonVisibility(String s) {
        // The string is converted to display flags, and the bits from position 28 upward pick the
        // DispOptConsts.CARBON_VIS_STYLES entry that is stored. The stored text is therefore that
        // array's spelling of the setting, not the argument.
        String arg = DispOptConsts.CARBON_VIS_STYLES[MolPainterCommon.getCarbonVisibilityFlagsOf(s) >> 28];
        setProperty("sketchCarbonVisibility", arg);
    }

    public String getSketchLigandOrderVisibility() {
        return getProperty("sketchLigandOrderVisibility");
    }

    public void setSketchLigandOrderVisibility(String s) {
        setProperty("sketchLigandOrderVisibility", s);
    }


    /**
     * Returns flag which indicates whether to execute the "transform" command line instruction.
     * A legacy "on" value is converted to "true".
     * @return If "transform" command line instruction should be executed
     */
    public boolean isTransformationEnabled() {
        // A legacy "on" is rewritten to "true" directly in the persistent layer, bypassing
        // storeValue and firing no event. The key needs a value, because equals is called on the
        // result of getProperty.
        if (getProperty("transformationEnabled").equals("on")) {
            persistentProperties.setProperty("transformationEnabled", "true");
        }
        return getBooleanProperty("transformationEnabled");
    }

    /**
     * Sets the flag which indicates whether the command "transform" should be executed.
     * @param newValue If "transform" command line instruction should be executed
     */
    public void setTransformationEnabled(boolean newValue) {
        setBooleanProperty("transformationEnabled", newValue);
    }

    /**
     *
     * @return the component's layout (arrangement of the panels).
     */
    public int getViewLayout() {
        return getIntProperty("viewLayout");
    }

    /**
     *
     * @param vl the component's layout (arrangement of the panels): 0, 1 or 2; other values are replaced by 0.
     */
    public void setViewLayout(int vl) {
        if (vl != 0 && vl != 1 && vl != 2) {
            vl = 0;
        }
        setIntProperty("viewLayout", vl);
    }

     /**
     * @return the visibility of the R logic label
     */
    public String getRLogicVisible() {
        return getProperty("rLogicVisible");
    }

    /**
     * set the visibility of the R logic label
     *
     * @param vlv the visibility of the R logic label
     */
    public void setRLogicVisible(String vlv) {
        setProperty("rLogicVisible", vlv);
    }

    /**
     * @return the visibility of the atom properties
     */
    public boolean isAtomPropertiesVisible() {
        return getBooleanProperty("atomPropertiesVisible");
    }

    /**
     * set the visibility of the atom properties
     *
     * @param avv the visibility of the atom properties
     */
    public void setAtomPropertiesVisible(boolean avv) {
        setBooleanProperty("atomPropertiesVisible", avv);
    }

    @Deprecated
    public String getCheckerConfigFileName() {
        return getProperty("checkerConfigFileName");
   }

    @Deprecated
    public void setCheckerConfigFileName(String fileName) {
        setProperty("checkerConfigFileName", fileName);
   }

    public String getServicesConfigURL() {
        return getProperty("servicesConfigURL");
    }

    public void setServicesConfigURL(String url) {
        setProperty("servicesConfigURL", url);
    }

    public String getCheckerConfigURL() {
        // Reads the same checkerConfigFileName key as the deprecated file-name accessors, so both
        // pairs share one value.
        return getProperty("checkerConfigFileName");
    }

    public void setCheckerConfigURL(String url) {
        setProperty("checkerConfigFileName", url);
    }

    public String getExternalCheckerConfigURL() {
        return getProperty("externalCheckerConfigURL");
    }

    public void setExternalCheckerConfigURL(String url) {
        setProperty("externalCheckerConfigURL", url);
    }


    /**
     * valencePropertyVisible and ligandErrorVisible are both in TRANSIENT_IDS. Their setters write
     * persistently, but every save removes those keys from the persistent layer, both in memory
     * and in the file.
     */
    public boolean isValencePropertyVisible() {
        return getBooleanProperty("valencePropertyVisible");
    }

    public void setValencePropertyVisible(boolean visible) {
        setBooleanProperty("valencePropertyVisible", visible);
    }

    public boolean isLigandErrorVisible() {
        return getBooleanProperty("ligandErrorVisible");
    }

    /**
     * Sets the visibility of ligand errors.
     * @param visible boolean
     */
    public synchronized void setLigandErrorVisible(boolean visible) {
        setBooleanProperty("ligandErrorVisible", visible);
    }

    /**
     * Set if Marvin Sketch should show a dialog where the user can choose
     * between the individual molecules.
     */
    public void setShowMultiMoleculeOnEditSource(boolean showMultiMolecue) {
        setBooleanProperty("showMultiMoleculeOnEditSource", showMultiMolecue);
    }

    /**
     * @see UserSettings#setShowMultiMoleculeOnEditSource
     */
    public boolean isShowMultiMoleculeOnEditSource() {
        // Boolean.valueOf reads the text the same way getBooleanProperty does: only "true", in any
        // letter case, yields true.
        return Boolean.valueOf(getProperty("showMultiMoleculeOnEditSource"));
    }

    public String getImageImportServiceURL() {
        return getProperty("imageImportServiceURL");
   }

    public void setImageImportServiceURL(String url) {
        setProperty("imageImportServiceURL", url);
    }

    public String getNameIOServiceURL() {
        return getProperty("nameIOServiceURL");
    }

    public void setNameIOServiceURL(String url) {
        setProperty("nameIOServiceURL", url);
        // The URL is also copied into a JVM-wide system property under this name, readable through
        // System.getProperty. Null or empty input sets that system property to the empty string.
        if (url != null && !url.isEmpty()) {
            System.setProperty("beldetia.naming.n2s.webservice", url);
        } else {
            System.setProperty("beldetia.naming.n2s.webservice", "");
        }
    }


    public PageFormat getPageFormat(String propPrefix) {
        // Both page-format methods key their values by propPrefix, so different callers can keep
        // separate page setups in the same settings.
        return loadPageFormat(propPrefix);
   }

    public void setPageFormat(PageFormat pf, String propPrefix) {
        storePageFormat(propPrefix, pf);
    }

    public boolean isDisplayLonePairsAsLine() {
        return Boolean.valueOf(getProperty("lonePairsAsLine"));
    }

    public void setDisplayLonePairsAsLine(boolean lpal) {
        setBooleanProperty("lonePairsAsLine", lpal);
    }

    public boolean isDisplayChargeWithCircle() {
        return Boolean.valueOf(getProperty("chargeWithCircle"));
    }

    public void setDisplayChargeWithCircle(boolean cwc) {
        setBooleanProperty("chargeWithCircle", cwc);
    }

    @Deprecated
    public Font getCircledChargeFont() {
        // Unlike getFontProperty, this skips the system-font check and always builds a plain
        // 10-point font from the stored family name.
        return new Font(getProperty("chargeFont"), Font.PLAIN, 10);
    }

    @Deprecated
    public void setCircledChargeFont(Font cf) {
        setFontProperty("chargeFont", cf);
    }

    @Deprecated
    public Font getChargeFont() {
        return new Font(getProperty("chargeFont"),Font.PLAIN, 10);
    }

    @Deprecated
    public void setChargeFont(Font cf) {
        setFontProperty("chargeFont", cf);
    }

    @Deprecated
    public double getCircledChargeSize() {
        // Both charge-size pairs read and write the single chargeSize key.
        return getDoubleProperty("chargeSize");
    }

    @Deprecated
    public void setCircledChargeSize(double cs) {
        setDoubleProperty("chargeSize", cs);
    }

    @Deprecated
    public double getChargeSize() {
        return getDoubleProperty("chargeSize");
    }

    @Deprecated
    public void setChargeSize(double cs) {
        setDoubleProperty("chargeSize", cs);
    }

    /**
     * Sets the name of the current document style and applies the style's settings
     * if the name changed and is not empty.
     *
     * @param name the name of the document style, empty if it is a custom style which is not named
     */
    public void setDocumentStyleName(String name) {
        // Passes false, so a changed, non-empty name also copies that style's values.
        setDocumentStyleName(name, false);
    }
    public void setDocumentStyleName(String name, boolean suppressStyleSetting) {
        // The old name is read before it is overwritten and then compared with the new one, so
        // both must be non-null. The style is applied only when the name really changes and is not
        // empty, and only after the new name is stored.
        String oldName = getDocumentStyleName();
        setProperty("documentStyleName", name);
        if (!suppressStyleSetting && !oldName.equals(name) && !name.isEmpty()) {
            applyDocumentStyle(name);
        }
    }

    public String getDocumentStyleName() {
        return getProperty("documentStyleName");
    }

    //--------------------------------------------------------------

    /**
     * Converts older values to newer ones (e.g. "molbg" to "sketchMolbg2d") and applies the
     * selected document style.
     */
    private void migrateLegacySettings() {
        // migrate from molbg to sketchMolbg2d
        String origMolLegacyPropValue = persistentProperties.getProperty("molbg");
        // A legacy molbg value is copied to sketchMolbg2d only when the newer key is unset, so an
        // explicit newer value wins. molbg is removed either way so that it is not written back on
        // save.
        String molsketchMolbg2dPropValue = persistentProperties.getProperty("sketchMolbg2d");
        if (origMolLegacyPropValue != null && molsketchMolbg2dPropValue == null) {
            persistentProperties.setProperty("sketchMolbg2d", origMolLegacyPropValue);
        }
        persistentProperties.remove("molbg");

        // This runs during construction, so a selected document style overwrites loaded size and
        // spacing values before any caller sees them.
        if (getDocumentStyleName()!=null && !getDocumentStyleName().isEmpty()) {
            applyDocumentStyle(getDocumentStyleName());
        }
    }

    private void applyDocumentStyle(String name) {
        // A new repository is created on every call. The style's values are copied only when
        // containsSimilarSettings reports that they differ from a snapshot of all current
        // properties, which avoids rewriting the keys and firing events when they already match.
        // An unknown name is reset to "", which does not recurse because setDocumentStyleName
        // skips empty names.
        DocumentStyleRepository docStyleRepo = new DocumentStyleRepository();
        if (docStyleRepo.getAvailableStyleNames().contains(name)) {
            DocumentStyle docStyle = docStyleRepo.getDocumentStyle(name);
            if (!docStyle.containsSimilarSettings(new DocumentStyle("", asProperties("all")))) {
                // Each key goes through setProperty, so it lands in the persistent layer, is
                // dropped there if it equals its default, and fires its own event.
                setProperty( "atomFont" , docStyle.getProperty("atomFont"));
                setProperty( "atomsize" , docStyle.getProperty("atomsize"));
                setProperty( "bondLength" , docStyle.getProperty("bondLength"));
                setProperty( "bondSpacing" , docStyle.getProperty("bondSpacing"));
                setProperty( "wireThickness" , docStyle.getProperty("wireThickness"));
                setProperty( "bondHashSpacing" , docStyle.getProperty("bondHashSpacing"));
                setProperty( "boldBondWidth" , docStyle.getProperty("boldBondWidth"));
                setProperty( "marginSize" , docStyle.getProperty("marginSize"));
            }
        } else {
            // if the style is selected but the style repository doesn't contain it anymore, remove from selector
            setDocumentStyleName("");
        }

    }

    /**
     * A layer holds only values that differ from the default. If a key's default is "10", storing
     * "10" removes any user entry, while storing "12" keeps it. Storing the value a layer already
     * holds does nothing. value must be non-null, since equals is called on it.
     */
    private void storeValue(Properties properties, String key, String value) {
        // Only store the value if the properties entry is missing or differs from
        // the new value.
        if (!value.equals(properties.getProperty(key))) {
            // Store the value, if it differs from that in the default properties.
            if (!value.equals(defaultProperties.getProperty(key))) {
                properties.setProperty(key, value);
            }
            // if the value equals the default one, remove a possible entry from the user settings
            else {
                properties.remove(key);
            }
        }
    }

    private List<String> getRecentFileList(String listName) {
        List<String> fileList = new LinkedList<String>();
        String recentFileList = getProperty(listName); //e.g. [pelda, pelda2, pelda3, pelda4], file names separated by commas
        if (recentFileList != null) {
            String[] recentFileListArray;
            // Text of length 2 or less, such as "[]", yields no entries. Otherwise the brackets
            // are cut off and the rest is split on commas not preceded by File.separator, which is
            // quoted with \Q and \E so a backslash separator is matched literally. For "[a, b]"
            // the parts are "a" and " b".
            if (recentFileList.length() - 1 > 1) {
                recentFileListArray = recentFileList.substring(1, recentFileList.length() - 1).split("(?<!\\Q" + File.separator + "\\E),");
            } else {
                recentFileListArray = new String[0];
            }
            // Parsing stops at the configured size, so a list stored longer than the current size
            // is truncated on read. Each part is unescaped by turning separator-plus-comma back
            // into a comma and is then trimmed, which removes the space that formatRecentFileList
            // puts after each comma.
            for (int i = 0; i < recentFileListArray.length && i < getRecentFileListSize(listName); i++) {
                recentFileListArray[i] = recentFileListArray[i].replace(File.separator + ",", ",");
                fileList.add(recentFileListArray[i].trim());
            }
        }
        return fileList;
    }

    private int getRecentFileListSize(String listName) {
        // For "viewRecentFileList" the size key is "viewRecentFileListSize", the same key the
        // public size setters write.
        return getIntProperty(listName + "Size");
    }

    private int clampRecentFileListSize(int recentFileListSize) {
        if (recentFileListSize < MIN_RECENT_FILE_LIST_SIZE) {
            recentFileListSize = MIN_RECENT_FILE_LIST_SIZE;
        } else if (recentFileListSize > MAX_RECENT_FILE_LIST_SIZE) {
            recentFileListSize = MAX_RECENT_FILE_LIST_SIZE;
        }
        return recentFileListSize;
    }

    private String escapeSeparators(String s) {
        // A comma inside a path is written as File.separator followed by a comma. With "/" as
        // separator, the path "/tmp/a,b" becomes "/tmp/a/,b", so the split in getRecentFileList
        // leaves it whole.
        return s.replace(",", File.separator + ",");
    }

    private String formatRecentFileList(List<String> fileList) {
        // Produces "[p1, p2]", with ", " between entries, or "[]" for an empty list, which is the
        // form getRecentFileList parses.
        StringBuilder recentFileListBuilder = new StringBuilder();

        recentFileListBuilder.append("[");
        for (Iterator<String> it = fileList.iterator(); it.hasNext();) {
           recentFileListBuilder.append(escapeSeparators(it.next()));
           if (it.hasNext()) {
               recentFileListBuilder.append(", ");
           }
        }
        recentFileListBuilder.append("]");

        return recentFileListBuilder.toString();
    }



    private File getWorkingDirectory(String property) {
        // Resolution order: running from the command line, or startup mode, gives the user.dir
        // directory; custom mode delegates to getLoadWorkingDir; otherwise the stored per-view
        // directory is used if set. Only when that directory is unset does the mode choose a
        // fallback: user.home for "saveLastLocation", and null for any other mode.
        if (BasicEnvironment.checkCommandLine() || "saveStartupLocation".equals(getLoadSaveLocation())) {
            return new File(System.getProperty("user.dir"));
        } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return getLoadWorkingDir();
        }
        String workdir = getProperty(property);
        if (workdir != null) {
            return new File(workdir);
        }
        // System.getProperty can throw SecurityException under a security manager, and that case
        // yields null instead of propagating.
        try {
            if ("saveLastLocation".equals(getLoadSaveLocation())) {
                return new File(System.getProperty("user.home"));
            } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
                return new File(System.getProperty("user.dir"));
            } else
                return null;
        } catch (SecurityException e) {
            return null;
        }
        
    }

    private PageFormat loadPageFormat(String propPrefix) {
       PageFormat pf = null;
       Paper p = null;
       // paperWidth marks that a page format was stored. When it is set, the other five sizes and
       // the orientation must be set too, since each is parsed without a null check. For prefix
       // "p" the keys look like "p.print2device.pageFormat.paperWidth". Without that key a default
       // PageFormat is returned, so the result is never null.
       if (getProperty(propPrefix + ".print2device.pageFormat.paperWidth") != null) {
          p = new Paper();
          double w = getDoubleProperty(propPrefix + ".print2device.pageFormat.paperWidth");
          double h = getDoubleProperty(propPrefix + ".print2device.pageFormat.paperHeight");
          double x = getDoubleProperty(propPrefix + ".print2device.pageFormat.imageableX");
          double y = getDoubleProperty(propPrefix + ".print2device.pageFormat.imageableY");
          double iw = getDoubleProperty(propPrefix + ".print2device.pageFormat.imageableWidth");
          double ih = getDoubleProperty(propPrefix + ".print2device.pageFormat.imageableHeight");
          p.setSize(w, h);
          p.setImageableArea(x, y, iw, ih);
          int orientation = Integer.parseInt(getProperty(propPrefix + ".print2device.pageFormat.orientation"));
          pf = new PageFormat();
          pf.setOrientation(orientation);
          pf.setPaper(p);
       } else {
          pf = new PageFormat();
       }
       return pf;
    }

    private void storePageFormat(String propPrefix, PageFormat pf) {
       if (pf != null) {
          // A null format is ignored. Seven keys are written through the typed setters, each
          // stored persistently and firing its own event, and the orientation is stored as the
          // PageFormat integer constant.
          setIntProperty(propPrefix + ".print2device.pageFormat.orientation", pf.getOrientation());
          Paper p = pf.getPaper();
          setDoubleProperty(propPrefix + ".print2device.pageFormat.paperWidth", p.getWidth());
          setDoubleProperty(propPrefix + ".print2device.pageFormat.paperHeight", p.getHeight());
          setDoubleProperty(propPrefix + ".print2device.pageFormat.imageableX", p.getImageableX());
          setDoubleProperty(propPrefix + ".print2device.pageFormat.imageableY", p.getImageableY());
          setDoubleProperty(propPrefix + ".print2device.pageFormat.imageableWidth", p.getImageableWidth());
          setDoubleProperty(propPrefix + ".print2device.pageFormat.imageableHeight", p.getImageableHeight());
          
       }
    }

    /**
     * aminoAcidBondColoringEnabled is in TRANSIENT_IDS, so the persistent write made by the setter
     * is dropped at the next save.
     */
    public boolean isAminoAcidBondColoringEnabled() {
        return getBooleanProperty("aminoAcidBondColoringEnabled");
    }

    public void setAminoAcidBondColoringEnabled(boolean amiabc) {
        setBooleanProperty("aminoAcidBondColoringEnabled", amiabc);
    }

    public boolean isAdvancedSave() {
        return getBooleanProperty("useAdvancedSave");
    }

    public void setAdvancedSave(boolean advSave) {
        setBooleanProperty("useAdvancedSave", advSave);
    }

    public boolean isStartupSelectorShown(){
        return getBooleanProperty("sketchStartupShown");
    }

    public void setStartupSelectorShown(boolean shown){
        setBooleanProperty("sketchStartupShown", shown);
    }

    public boolean isZoomToScaffoldOnLoad(){
        return getBooleanProperty("zoomToScaffoldOnLoad");
    }

    public void setZoomToScaffoldOnLoad(boolean fitOnLoad){
        setBooleanProperty("zoomToScaffoldOnLoad", fitOnLoad);
    }

    public boolean isMPVisible(){
        return getBooleanProperty("mpVisible");
    }

    public void setMPVisible(boolean shown){
        setBooleanProperty("mpVisible", shown);
    }

    public Dimension getLastSketchFrameSize(){
        // Both keys must hold integers. setLastSketchFrameSize truncates a fractional width or
        // height through the int cast, so a width of 800.9 is stored as 800.
        return new Dimension(getIntProperty("sketchLastWidth"), getIntProperty("sketchLastHeight"));
    }

    public void setLastSketchFrameSize(Dimension dim){
        setIntProperty("sketchLastWidth", (int)dim.getWidth());
        setIntProperty("sketchLastHeight", (int)dim.getHeight());
    }

    public void setAllowExperimentalFeatures(boolean allow){
        setBooleanProperty("experimental", allow);
    }

    public boolean isExperimentalFeaturesAreAllowed(){
        return getBooleanProperty("experimental");
    }
}
