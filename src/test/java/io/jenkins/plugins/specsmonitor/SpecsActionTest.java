/*
 * Checks the Specs tab that SpecsAction.Factory makes for a computer: its URL and icon, the CPU,
 * GPU, RAM and volume data, the views its section routes forward to, and the permission check.
 * Actions come from the registered factory singleton through specs. The view helper runs a route's
 * HttpResponse against an empty response and reads back only the name of the view it forwards to.
 */
package io.jenkins.plugins.specsmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Computer;
import hudson.slaves.JNLPLauncher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** The Specs tab, made by its factory for a stand-in computer. */
class SpecsActionTest {

    static SpecsAction specs(Computer computer) {
        return (SpecsAction) ExtensionList.lookupSingleton(SpecsAction.Factory.class).createFor(computer).iterator().next();
    }

    /**
     * The node argument is null, and the result is null when the response was written directly
     * instead of forwarded.
     */
    static String view(HttpResponse response) throws Exception {
        var rsp = new StaplerResponse2();
        response.generateResponse(new StaplerRequest2() {}, rsp, null);
        return rsp.getView();
    }

    @Test
    void specsTab() throws Exception {
        var specs = specs(Nodes.agent(new JNLPLauncher(), Nodes.ALL));
        assertEquals("specs", specs.getUrlName());
        assertNotNull(specs.getIconFileName());
        assertTrue(specs.checkPermitted());
        // A live node gives a real CPU name, so "N/A" here means the data was not collected.
        assertNotEquals("N/A", specs.getCpu().getName());
        assertNotNull(specs.getGpu());
        assertNotNull(specs.getRam());
        assertEquals("cpuSection.jelly", view(specs.doCpuSection()));
        assertEquals("gpuSection.jelly", view(specs.doGpuSection()));
        assertEquals("ramSection.jelly", view(specs.doRamSection()));
        assertEquals("volumesSection.jelly", view(specs.doVolumesSection()));
    }

    @Test
    void theVolumeHoldingTheRootPathIsTheWorkspace() throws Exception {
        List<StorageVolumes.Volume> volumes = specs(Nodes.agent(new JNLPLauncher(), Nodes.ALL)).getVolumes();
        var workspaces = volumes.stream().filter(StorageVolumes.Volume::isWorkspace).toList();
        // Exactly one volume may be marked as the workspace.
        assertEquals(1, workspaces.size());
        var store = Files.getFileStore(Path.of(System.getProperty("user.dir")));
        // The expected mount comes from the file store that holds the JVM's working directory,
        // passed through StorageVolumes.mountPoint, the same conversion the volumes use.
        assertEquals(StorageVolumes.mountPoint(store.toString()), workspaces.get(0).getMount());
        // Pseudo filesystems must already be filtered out of the list.
        assertTrue(volumes.stream().noneMatch(v -> StorageVolumes.isPseudoFilesystem(v.getType())));
    }

    @Test
    void offlineNodeAnswersNull() {
        var agent = Nodes.agent(new JNLPLauncher(), Nodes.ALL);
        agent.offline = true;
        var specs = specs(agent);
        // Offline, each data getter gives null instead of throwing.
        assertNull(specs.getCpu());
        assertNull(specs.getGpu());
        assertNull(specs.getRam());
        assertNull(specs.getVolumes());
    }

    @Test
    void viewerWithoutExtendedReadIsRefused() {
        // CONFIGURE alone lacks EXTENDED_READ, so the tab is hidden and every route and getter,
        // checkPermitted included, throws SecurityException.
        var specs = specs(Nodes.agent(new JNLPLauncher(), Set.of(Computer.CONFIGURE)));
        assertNull(specs.getIconFileName());
        for (Executable call : List.<Executable>of(specs::checkPermitted, specs::doCpuSection, specs::doGpuSection,
                specs::doRamSection, specs::doVolumesSection, specs::getCpu, specs::getGpu, specs::getRam,
                specs::getVolumes)) {
            assertThrows(SecurityException.class, call);
        }
    }
}
