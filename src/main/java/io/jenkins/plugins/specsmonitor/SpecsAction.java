package io.jenkins.plugins.specsmonitor;

import hudson.Extension;
import hudson.FilePath;
import hudson.model.Action;
import hudson.model.Computer;
import hudson.model.Node;
import hudson.model.TransientComputerActionFactory;
import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.security.MasterToSlaveCallable;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.verb.GET;

/**
 * The {@code Specs} tab of a node page: the CPU, GPU, storage volumes and installed RAM.
 *
 * <p>Each section is its own {@code GET} target and fetches its data from the node on demand.
 */
public class SpecsAction implements Action {

    private static final Logger LOGGER = Logger.getLogger(SpecsAction.class.getName());

    /** Deadline for the CPU, GPU and RAM probes. */
    private static final long PROBE_TIMEOUT_SECONDS = 15;

    private final Computer computer;

    public SpecsAction(Computer computer) {
        this.computer = computer;
    }

    public Computer getComputer() {
        return computer;
    }

    @Override
    public String getIconFileName() {
        // A null icon hides the tab from viewers without EXTENDED_READ.
        return computer.hasPermission(Computer.EXTENDED_READ)
                ? "symbol-hardware-chip plugin-ionicons-api"
                : null;
    }

    @Override
    public String getDisplayName() {
        return "Specs";
    }

    @Override
    public String getUrlName() {
        return "specs";
    }

    /** The CPU lazy-section link target. */
    @GET
    public HttpResponse doCpuSection() {
        computer.checkPermission(Computer.EXTENDED_READ);
        // Each section renders from its own request, so a slow probe delays only its own section.
        // The permission is checked before forwarding.
        return HttpResponses.forwardToView(this, "cpuSection.jelly");
    }

    /** The GPU lazy-section link target. */
    @GET
    public HttpResponse doGpuSection() {
        computer.checkPermission(Computer.EXTENDED_READ);
        return HttpResponses.forwardToView(this, "gpuSection.jelly");
    }

    /** The RAM lazy-section link target. */
    @GET
    public HttpResponse doRamSection() {
        computer.checkPermission(Computer.EXTENDED_READ);
        return HttpResponses.forwardToView(this, "ramSection.jelly");
    }

    /** The storage-volumes lazy-section link target. */
    @GET
    public HttpResponse doVolumesSection() {
        computer.checkPermission(Computer.EXTENDED_READ);
        return HttpResponses.forwardToView(this, "volumesSection.jelly");
    }

    /**
     * Permission gate for the views: throws for a viewer without {@link Computer#EXTENDED_READ}.
     */
    public boolean checkPermitted() {
        computer.checkPermission(Computer.EXTENDED_READ);
        // Returns true only so a view can use it as an expression. The exception is the real gate.
        return true;
    }

    /** Volumes of the node; {@code null} when the node could not be asked. */
    public List<StorageVolumes.Volume> getVolumes() {
        // Longer than the probe's own deadline, so the probe normally answers first.
        return callOnNode(new GetVolumes(workspacePath()), 20, "storage");
    }

    /** CPU details; {@code null} when the node could not be asked. */
    public CpuInfo getCpu() {
        return callOnNode(new CpuMonitor.GetCpuInfo(), PROBE_TIMEOUT_SECONDS, "CPU");
    }

    /** GPU details; {@code null} when the node could not be asked. */
    public GpuInfo getGpu() {
        return callOnNode(new GpuMonitor.GetGpuInfo(), PROBE_TIMEOUT_SECONDS, "GPU");
    }

    /** Installed RAM; {@code null} when the node could not be asked. */
    public RamSpecs getRam() {
        return callOnNode(new GetRam(), PROBE_TIMEOUT_SECONDS, "RAM");
    }

    /**
     * Runs a probe on the node under a deadline, returning {@code null} on an offline node, a failed
     * call or an expired deadline. The future is cancelled whenever the call failed or timed out.
     */
    private <T> T callOnNode(MasterToSlaveCallable<T, IOException> callable, long timeoutSeconds, String what) {
        // Checked again so that every probe is gated even when a view calls a getter directly.
        computer.checkPermission(Computer.EXTENDED_READ);
        VirtualChannel channel = computer.getChannel();
        if (channel == null) {
            return null;
        }
        Future<T> lookup = null;
        try {
            // callAsync with a bounded get keeps a stalled probe from holding the request thread
            // indefinitely.
            lookup = channel.callAsync(callable);
            return lookup.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (IOException | ExecutionException | TimeoutException e) {
            LOGGER.log(Level.FINE, e, () -> "Could not read the " + what + " of " + computer.getName());
            if (lookup != null) {
                // Asks for the call to be cancelled, since a timed-out probe would otherwise keep
                // running. lookup stays null when callAsync itself threw.
                lookup.cancel(true);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** The node's root path, used to mark the volume hosting the workspace; {@code null} when unknown. */
    private String workspacePath() {
        Node node = computer.getNode();
        FilePath root = node == null ? null : node.getRootPath();
        // The path as the node sees it, because GetVolumes resolves it on the node.
        return root == null ? null : root.getRemote();
    }

    /** Collects the storage volumes on the node. */
    private static final class GetVolumes extends MasterToSlaveCallable<List<StorageVolumes.Volume>, IOException> {
        private static final long serialVersionUID = 1L;

        private final String workspacePath;

        GetVolumes(String workspacePath) {
            // Serialized with the callable and sent to the node.
            this.workspacePath = workspacePath;
        }

        @Override
        public List<StorageVolumes.Volume> call() {
            return StorageVolumes.collect(workspacePath);
        }
    }

    private static final class GetRam extends MasterToSlaveCallable<RamSpecs, IOException> {
        private static final long serialVersionUID = 1L;

        @Override
        public RamSpecs call() {
            // Runs on the agent, so the commands probe the node's own RAM.
            return RamSpecs.collect();
        }
    }

    @Extension
    public static class Factory extends TransientComputerActionFactory {
        @Override
        public Collection<? extends Action> createFor(Computer target) {
            return List.of(new SpecsAction(target));
        }
    }
}
