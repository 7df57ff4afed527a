package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Reports the {@code git} client version installed on each node and shows an out-of-date marker
 * when it is older than the version on the Jenkins controller. The version is read by running
 * {@code git --version} on the node.
 */
public class GitVersionMonitor extends NodeMonitor {

    /**
     * How long a controller-side {@code git --version} result is reused before the binary is
     * spawned again.
     */
    private static final long CONTROLLER_CACHE_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Static, so one cached controller result is shared by every monitor instance in this JVM.
     */
    private static volatile VersionInfo cachedControllerVersion;
    private static volatile long cachedAt;

    /** Replaces the controller version without spawning {@code git}. */
    private transient VersionInfo controllerVersionOverride;

    @DataBoundConstructor
    public GitVersionMonitor() {
    }

    /**
     * Returns the {@code git --version} of the current JVM — i.e. of the Jenkins controller when
     * running on the controller — cached for {@link #CONTROLLER_CACHE_MILLIS}.
     */
    private static VersionInfo actualControllerVersion() {
        // Read the volatile field once so the value checked for null is the value returned.
        VersionInfo cached = cachedControllerVersion;
        // Refreshes once more than 5 minutes (300000 ms) have passed. readGitVersion always
        // returns an object, so a failed read showing N/A is cached for the whole window too.
        if (cached == null || System.currentTimeMillis() - cachedAt > CONTROLLER_CACHE_MILLIS) {
            cached = readGitVersion();
            cachedControllerVersion = cached;
            cachedAt = System.currentTimeMillis();
        }
        return cached;
    }

    /** Sets the controller-side version that {@link #isOutdated(VersionInfo)} compares against. */
    void setControllerVersionOverride(VersionInfo version) {
        // Transient, so it is not saved with the monitor's configuration. Passing null goes back
        // to running the real git.
        this.controllerVersionOverride = version;
    }

    private VersionInfo controllerVersion() {
        return controllerVersionOverride != null ? controllerVersionOverride : actualControllerVersion();
    }

    private static VersionInfo readGitVersion() {
        // fromGit turns null or unrecognised output into a version shown as N/A, and isOlderThan
        // never reports an N/A version as outdated.
        return VersionInfo.fromGit(CommandRunner.tryRun("git", "--version"));
    }

    /**
     * A null node result means no data was collected, so it is never marked outdated.
     */
    public boolean isOutdated(VersionInfo versionInfo) {
        return versionInfo != null && versionInfo.isOlderThan(controllerVersion());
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

    @Symbol("gitVersionMonitor")
    @Extension
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<VersionInfo> {

        @Override
        protected MasterToSlaveCallable<VersionInfo, IOException> createCallable(Computer c) {
            // The callable runs on the node, so this spawns the node's own git without going
            // through the controller cache.
            return new GetGitVersion();
        }

        public String getDisplayName() {
            return Messages.gitVersionMonitor_displayName();
        }

        /** This monitor never takes nodes offline. */
        public boolean canTakeOffline() {
            // The marker is informational only, so an old git never disconnects a node.
            return false;
        }
    }

    /**
     * Serialized and sent to the agent. MasterToSlaveCallable allows only calls from the
     * controller to the agent.
     */
    private static final class GetGitVersion extends MasterToSlaveCallable<VersionInfo, IOException> {

        private static final long serialVersionUID = 1L;

        @Override
        public VersionInfo call() {
            return readGitVersion();
        }
    }
}
