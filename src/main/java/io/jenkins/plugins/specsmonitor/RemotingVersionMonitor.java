/*
 * The descriptor hands each node a callable that runs in that node's JVM and returns the remoting
 * version it finds there as a VersionInfo. The monitor then compares that value with the
 * controller's own remoting version, or with an override when one is set, and builds the outdated
 * flag and tooltip for the node column. isOutdated and getTooltip both go through
 * controllerVersion.
 */
package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;
import hudson.remoting.Launcher;

import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Reports the remoting (agent) version on each node and shows an out-of-date marker when it is
 * older than the remoting version of the Jenkins controller.
 */
public class RemotingVersionMonitor extends NodeMonitor {

    /** Replaces the controller remoting version. */
    private transient VersionInfo controllerVersionOverride;

    @DataBoundConstructor
    public RemotingVersionMonitor() {
    }

    /** Sets the controller-side version that {@link #isOutdated(VersionInfo)} compares against. */
    void setControllerVersionOverride(VersionInfo version) {
        this.controllerVersionOverride = version;
    }

    private VersionInfo controllerVersion() {
        // A set override wins; otherwise the controller value is rebuilt from Launcher.VERSION on
        // every call, with no cache.
        return controllerVersionOverride != null ? controllerVersionOverride : actualControllerVersion();
    }

    private static VersionInfo actualControllerVersion() {
        // Only the display part loses a hash suffix, e.g. 3345.vf95b_33261e8b_ shows as 3345 while
        // the tooltip keeps the full string.
        return VersionInfo.fromRemoting(Launcher.VERSION);
    }

    public boolean isOutdated(VersionInfo versionInfo) {
        // Null means no value was collected. Missing components count as zero, so 3345 against
        // 3345.0 is not outdated, while 3344 against 3345 is.
        return versionInfo != null && versionInfo.isOlderThan(controllerVersion());
    }

    public String getTooltip(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return "";
        }
        if (isOutdated(versionInfo)) {
            // The controller's full version is appended so the tooltip shows both sides of the
            // comparison.
            return versionInfo.getTooltip() + " (older than the controller: "
                    + controllerVersion().getTooltip() + ")";
        }
        return versionInfo.getTooltip();
    }

    @Symbol("remotingVersionMonitor")
    @Extension
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<VersionInfo> {

        @Override
        protected MasterToSlaveCallable<VersionInfo, IOException> createCallable(Computer c) {
            return new GetRemotingVersion();
        }

        public String getDisplayName() {
            return Messages.remotingVersionMonitor_displayName();
        }

        /** This monitor never takes nodes offline. */
        public boolean canTakeOffline() {
            return false;
        }
    }

    private static final class GetRemotingVersion extends MasterToSlaveCallable<VersionInfo, IOException> {

        private static final long serialVersionUID = 1L;

        @Override
        public VersionInfo call() {
            // Runs on the node, so Launcher.VERSION is the node's remoting version, not the
            // controller's.
            return VersionInfo.fromRemoting(Launcher.VERSION);
        }
    }
}
