/*
 * Provides localized display names for the plugin's monitors from the resource bundle tied to this
 * class. Each key has two accessors: a plain one that formats the text at once for the current
 * locale, and an underscore-prefixed one that returns a Localizable, which resolves the text only
 * when it is rendered. Key names mirror the method names, with "." in place of "_", and each key
 * must exist in the bundle. The NoExternalUse restriction limits callers to this plugin.
 */
package io.jenkins.plugins.specsmonitor;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * This single holder backs every accessor, so all keys are looked up in one bundle.
     */
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * Called by JvmMemoryMonitor's descriptor for its display name, formatting with no arguments.
     */
    public static String jvmMemoryMonitor_displayName() {
        return holder.format("jvmMemoryMonitor.displayName");
    }

    /**
     * Returns a deferred form of the same key, for callers that render later or under another
     * locale.
     */
    public static Localizable _jvmMemoryMonitor_displayName() {
        return new Localizable(holder, "jvmMemoryMonitor.displayName");
    }

    public static String cpuMonitor_displayName() {
        return holder.format("cpuMonitor.displayName");
    }

    public static Localizable _cpuMonitor_displayName() {
        return new Localizable(holder, "cpuMonitor.displayName");
    }

    public static String memoryMonitor_displayName() {
        return holder.format("memoryMonitor.displayName");
    }

    public static Localizable _memoryMonitor_displayName() {
        return new Localizable(holder, "memoryMonitor.displayName");
    }

    /**
     * Supplies the display name for GpuMonitor's descriptor.
     */
    public static String gpuMonitor_displayName() {
        return holder.format("gpuMonitor.displayName");
    }

    public static Localizable _gpuMonitor_displayName() {
        return new Localizable(holder, "gpuMonitor.displayName");
    }

    public static String connectionMonitor_displayName() {
        return holder.format("connectionMonitor.displayName");
    }

    public static Localizable _connectionMonitor_displayName() {
        return new Localizable(holder, "connectionMonitor.displayName");
    }

    public static String cpuUsageMonitor_displayName() {
        return holder.format("cpuUsageMonitor.displayName");
    }

    public static Localizable _cpuUsageMonitor_displayName() {
        return new Localizable(holder, "cpuUsageMonitor.displayName");
    }

    public static String uptimeMonitor_displayName() {
        return holder.format("uptimeMonitor.displayName");
    }

    public static Localizable _uptimeMonitor_displayName() {
        return new Localizable(holder, "uptimeMonitor.displayName");
    }

    public static String gitVersionMonitor_displayName() {
        return holder.format("gitVersionMonitor.displayName");
    }

    public static Localizable _gitVersionMonitor_displayName() {
        return new Localizable(holder, "gitVersionMonitor.displayName");
    }

    public static String jvmVersionMonitor_displayName() {
        return holder.format("jvmVersionMonitor.displayName");
    }

    public static Localizable _jvmVersionMonitor_displayName() {
        return new Localizable(holder, "jvmVersionMonitor.displayName");
    }

    public static String remotingVersionMonitor_displayName() {
        return holder.format("remotingVersionMonitor.displayName");
    }

    public static Localizable _remotingVersionMonitor_displayName() {
        return new Localizable(holder, "remotingVersionMonitor.displayName");
    }

}
