package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Reports the JVM version on each node and shows an out-of-date marker when its feature release
 * is older than that of the JVM hosting the Jenkins controller.
 */
public class JvmVersionMonitor extends NodeMonitor {

    /** Replaces the controller JVM version. */
    private transient VersionInfo controllerVersionOverride;

    @DataBoundConstructor
    public JvmVersionMonitor() {
    }

    /** Sets the controller-side JVM version that {@link #isOutdated(VersionInfo)} compares against. */
    void setControllerVersionOverride(VersionInfo version) {
        this.controllerVersionOverride = version;
    }

    private VersionInfo controllerVersion() {
        // Null falls back to the JVM this code is running in.
        return controllerVersionOverride != null ? controllerVersionOverride : actualControllerVersion();
    }

    private static VersionInfo actualControllerVersion() {
        // Not cached, because the running JVM's version cannot change during the process.
        return VersionInfo.fromJvm(Runtime.version());
    }

    public boolean isOutdated(VersionInfo versionInfo) {
        // Only the first component is compared. 21.0.5 against 21.0.6 is not outdated, but 17.0.9
        // against 21.0.1 is.
        return versionInfo != null && versionInfo.isFeatureOlderThan(controllerVersion());
    }

    public String getTooltip(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return "";
        }
        if (isOutdated(versionInfo)) {
            return versionInfo.getTooltip() + " (older than the controller: "
                    + controllerVersion().getTooltip() + ")";
        }
        return versionInfo.getTooltip();
    }

    @Symbol("jvmVersionMonitor")
    @Extension
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<VersionInfo> {

        @Override
        protected MasterToSlaveCallable<VersionInfo, IOException> createCallable(Computer c) {
            // Runs in the agent's JVM, so Runtime.version() there reports the node's Java rather
            // than the controller's.
            return new GetJvmVersion();
        }

        public String getDisplayName() {
            return Messages.jvmVersionMonitor_displayName();
        }

        /** This monitor never takes nodes offline. */
        public boolean canTakeOffline() {
            return false;
        }
    }

    private static final class GetJvmVersion extends MasterToSlaveCallable<VersionInfo, IOException> {

        private static final long serialVersionUID = 1L;

        @Override
        public VersionInfo call() {
            // Called in the agent's JVM, so this is the node's runtime version.
            return VersionInfo.fromJvm(Runtime.version());
        }
    }
}
