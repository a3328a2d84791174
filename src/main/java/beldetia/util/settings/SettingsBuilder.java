/*
 * Produces a settings object of type T by layering several inputs through a pluggable loader and
 * merger. buildDefaults merges, in order, a classpath resource found relative to the requestor
 * class, each added source, and a file in the system settings directory, then caches the result.
 * build then merges a file of the same name from the user settings directory on top of those
 * defaults. The loader and merger must be set before either build method runs.
 */
package beldetia.util.settings;

import beldetia.common.util.BasicEnvironment;
import beldetia.common.util.SystemInfo;
import beldetia.util.settings.source.StreamSettingsSource;
import beldetia.util.settings.source.StringSettingsSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class SettingsBuilder<T> {
    private List<SettingsSource> sources;
    private SettingsLoader<T>    loader;
    private SettingsMerger<T>    merger;
    private SystemInfo           sysinfo;
    private String               settingsResourceName;
    private Class<?>             requestorClass;
    /**
     * Result of the first buildDefaults call; once set, later changes to sources, loader or merger
     * no longer affect the defaults.
     */
    private T                    sysDefault;

    public SettingsBuilder() {
        sources = new LinkedList<SettingsSource>();
        // Supplies the system and user settings directories; addSystemInfo can replace it.
        sysinfo = new BasicEnvironment();
    }

    public SettingsBuilder<T> addSource(SettingsSource settingsSource) {
        this.sources.add(settingsSource);
        return this;
    }

    public SettingsBuilder<T> withLoader(SettingsLoader<T> settingsLoader) {
        this.loader = settingsLoader;
        return this;
    }

    public SettingsBuilder<T> withMerger(SettingsMerger<T> settingsMerger) {
        this.merger = settingsMerger;
        return this;
    }

    public SettingsBuilder<T> addSettingsResourceName(String resourceName) {
        this.settingsResourceName = resourceName;
        return this;
    }

    public SettingsBuilder<T> forSettingsRequestorClass(Class<?> clazz) {
        this.requestorClass = clazz;
        return this;
    }

    public SettingsBuilder<T> addSystemInfo(SystemInfo environment) {
        this.sysinfo = environment;
        return this;
    }

    /**
     * Unlike the defaults, the user layer is reloaded on every call, so changes to the user file
     * show up on the next build.
     */
    public synchronized T build() {
        T sysSettings = buildDefaults();
        if (settingsResourceName != null) {
            File userFile = new File(sysinfo.getUserSettingsDir(), settingsResourceName);
            // If opening the file throws an IOException, such as a missing file, this empty source
            // remains, so the loader still runs and the merge adds nothing it finds.
            SettingsSource userDataSource = new StringSettingsSource("");
            try {
                userDataSource = new StreamSettingsSource(new FileInputStream(userFile));
            } catch (IOException ex) {/*NOP*/}
            sysSettings = merger.merge(sysSettings, loader.load(userDataSource));
        }
        return sysSettings;
    }

    public synchronized T buildDefaults() {
        if (sysDefault != null) {
            return sysDefault;
        }
        T emptySysSettings = null;
        T resourceSettings = null;
        // Both the requestor class and the resource name are needed for the classpath layer;
        // otherwise resourceSettings stays null.
        if (requestorClass != null && settingsResourceName != null) {
            resourceSettings = loader.load(new StreamSettingsSource(
                                      requestorClass.getResourceAsStream(settingsResourceName)));
        }
        // The first merge always receives null defaults, so the merger must accept null;
        // PropertiesMerger returns empty Properties when both arguments are null.
        T sysSettings = merger.merge(emptySysSettings, resourceSettings);
        // Sources are merged in the order they were added, each one passed as the merger's second,
        // overriding argument.
        for (SettingsSource source : sources) {
            sysSettings = merger.merge(sysSettings, loader.load(source));
        }
        if (settingsResourceName != null) {
            // The system directory file is applied last among the defaults, so its values win over
            // the resource and the added sources.
            File systemSettingsFile = new File(sysinfo.getSystemSettingsDir(), settingsResourceName);
            SettingsSource systemDataSource = new StringSettingsSource("");
            try {
                systemDataSource = new StreamSettingsSource(new FileInputStream(systemSettingsFile));
            } catch (IOException ex) {/*NOP*/}
            sysSettings = merger.merge(sysSettings, loader.load(systemDataSource));
        }
        sysDefault = sysSettings;
        return sysSettings;
    }
}
