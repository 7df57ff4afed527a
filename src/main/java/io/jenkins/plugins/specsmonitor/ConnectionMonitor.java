package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.node_monitors.NodeMonitor;
import hudson.slaves.SlaveComputer;

import java.io.IOException;

import jenkins.security.MasterToSlaveCallable;

import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Node monitor recording how each node connects to the controller - JNLP, WebSocket, SSH, Command, or
 * the built-in node - shown as an extra column in the Nodes list.
 */
public class ConnectionMonitor extends NodeMonitor {

    @DataBoundConstructor
    public ConnectionMonitor() {}

    @Extension
    @Symbol("connectionMonitor")
    public static class DescriptorImpl extends AbstractAsyncNodeMonitorDescriptor<ConnectionInfo> {

        @Override
        protected MasterToSlaveCallable<ConnectionInfo, IOException> createCallable(Computer c) {
            // The launch method is worked out on the controller, where the launcher is available.
            // The resulting info travels inside the callable, and only the address and operating
            // system are filled in on the machine.
            if (c instanceof SlaveComputer slave) {
                return new GetConnectionInfo(ConnectionInfo.of(slave.getLauncher(), false));
            }
            // Anything that is not an agent is the built-in node.
            return new GetConnectionInfo(ConnectionInfo.of(null, true));
        }

        @Override
        public String getDisplayName() {
            return Messages.connectionMonitor_displayName();
        }

        @Override
        public boolean canTakeOffline() {
            return false;
        }
    }

    private static final class GetConnectionInfo extends MasterToSlaveCallable<ConnectionInfo, IOException> {

        private static final long serialVersionUID = 1L;

        private final ConnectionInfo info;

        GetConnectionInfo(ConnectionInfo info) {
            this.info = info;
        }

        @Override
        public ConnectionInfo call() {
            // This runs on the machine itself, so it reports its own address and operating system.
            return info.withHost(IpAddressFinder.find(), RemoteTarget.Family.fromOsName(System.getProperty("os.name")));
        }
    }
}
