package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.TransientComputerActionFactory;
import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.security.MasterToSlaveCallable;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * The {@code Remote Access} tab of a node: RDP and SSH connection details for it, built from the
 * OS family and address reported by the node itself.
 */
public class RemoteAccessAction implements Action {

    private static final Logger LOGGER = Logger.getLogger(RemoteAccessAction.class.getName());

    private final Computer computer;

    public RemoteAccessAction(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public String getIconFileName() {
        // A null icon hides the tab from viewers without CONFIGURE. The URL stays reachable, so
        // each getter checks the permission itself.
        return computer.hasPermission(Computer.CONFIGURE) ? "symbol-cloud" : null;
    }

    @Override
    public String getDisplayName() {
        return "Remote Access";
    }

    @Override
    public String getUrlName() {
        return "remote-access";
    }

    /** What the node says about itself, or the last known target when it could not be asked. */
    public RemoteTarget getTarget() {
        // Checked here because both the view and doRdp go through this method.
        computer.checkPermission(Computer.CONFIGURE);
        VirtualChannel channel = computer.getChannel();
        if (channel != null) {
            try {
                return channel.call(new GetRemoteTarget());
            } catch (IOException e) {
                LOGGER.log(Level.FINE, e, () -> "Could not read the address of " + computer.getName());
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still answers with the last known target.
                Thread.currentThread().interrupt();
            }
        }
        // Offline or unreachable just now: fall back to the last address recorded for this node.
        return lastKnownTarget();
    }

    /** Who is logged in on the node right now; {@code null} when the node could not be asked. */
    public List<ConnectedUsers.Session> getConnectedUsers() {
        computer.checkPermission(Computer.CONFIGURE);
        VirtualChannel channel = computer.getChannel();
        if (channel == null) {
            // Null means the node could not be asked, which is distinct from an empty list of
            // sessions.
            return null;
        }
        try {
            return channel.call(new GetConnectedUsers());
        } catch (IOException e) {
            LOGGER.log(Level.FINE, e, () -> "Could not read the users of " + computer.getName());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private RemoteTarget lastKnownTarget() {
        // lookupSingleton throws unless exactly one ConnectionMonitor.DescriptorImpl is
        // registered.
        ConnectionInfo info = ExtensionList.lookupSingleton(ConnectionMonitor.DescriptorImpl.class).get(computer);
        return info == null ? null : info.getRemoteTarget();
    }

    /**
     * Serves a Remote Desktop file for the node, generated from the same target the action shows.
     */
    public void doRdp(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException {
        // getTarget performs the CONFIGURE check, so the download is gated too.
        RemoteTarget target = getTarget();
        if (target == null || !target.isWindows()) {
            rsp.sendError(404, "No Remote Desktop target");
            return;
        }
        // Quotes, slashes and line breaks become "_" so the name cannot break the
        // Content-Disposition header. The built-in node's empty name becomes "built-in.rdp".
        String name = computer.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = (name.isEmpty() ? "built-in" : name) + ".rdp";
        rsp.setContentType("application/x-rdp");
        rsp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        rsp.getWriter().print(target.toRdpFile());
    }

    private static final class GetRemoteTarget extends MasterToSlaveCallable<RemoteTarget, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public RemoteTarget call() {
            // Runs on the agent, so os.name and the address are the node's, not the controller's.
            return new RemoteTarget(RemoteTarget.Family.fromOsName(System.getProperty("os.name")),
                    IpAddressFinder.find());
        }
    }

    private static final class GetConnectedUsers
            extends MasterToSlaveCallable<List<ConnectedUsers.Session>, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public List<ConnectedUsers.Session> call() {
            return ConnectedUsers.collect(RemoteTarget.Family.fromOsName(System.getProperty("os.name")));
        }
    }

    @Extension
    public static class Factory extends TransientComputerActionFactory {
        @Override
        public Collection<? extends Action> createFor(Computer target) {
            // A fresh action for every computer. It holds no state beyond the computer.
            return List.of(new RemoteAccessAction(target));
        }
    }
}
