/*
 * Drives each monitor descriptor against one inbound agent that sits on a local channel, so every
 * probe runs on the test machine. Each test then checks the cell text, the tooltip and the
 * column's warning threshold against the result. Values that depend on the host, such as the
 * processor model or the installed versions, are compared with what this JVM reports or with
 * regular-expression shapes, never with fixed text.
 */
package io.jenkins.plugins.specsmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Computer;
import hudson.node_monitors.AbstractAsyncNodeMonitorDescriptor;
import hudson.remoting.Launcher;
import hudson.slaves.JNLPLauncher;

import org.junit.jupiter.api.Test;

/** Each Nodes-list column as Jenkins joins it: the descriptor's callable over the node's channel, then the cell. */
class ColumnsTest {

    /**
     * Built with a JNLPLauncher, so the connection column must read "JNLP"; Nodes.ALL grants
     * configure and extended read.
     */
    private final Computer agent = Nodes.agent(new JNLPLauncher(), Nodes.ALL);

    /**
     * Runs the descriptor's callable for the agent, checks that the column never takes a node
     * offline, and returns the stored result. T is taken from the descriptor's type parameter, so
     * each test gets its own info class without casts.
     */
    private <T> T monitor(Class<? extends AbstractAsyncNodeMonitorDescriptor<T>> type) throws Exception {
        AbstractAsyncNodeMonitorDescriptor<T> descriptor = ExtensionList.lookupSingleton(type);
        descriptor.monitor(agent);
        assertFalse(descriptor.canTakeOffline());
        return descriptor.get(agent);
    }

    @Test
    void connection() throws Exception {
        ConnectionInfo info = monitor(ConnectionMonitor.DescriptorImpl.class);
        assertEquals("JNLP", info.getDisplay());
        // When no IP is known, the label is the bare display text.
        assertEquals(info.getIp() == null ? "JNLP" : "JNLP (" + info.getIp() + ")", info.getLabel());
        assertTrue(info.getTooltip().startsWith("Inbound agent connecting over the TCP agent port"));
        assertEquals("Connection", ExtensionList.lookupSingleton(ConnectionMonitor.DescriptorImpl.class).getDisplayName());
    }

    @Test
    void cpu() throws Exception {
        CpuInfo info = monitor(CpuMonitor.DescriptorImpl.class);
        // Fails when the probe for this OS gives no model line, so the test needs lscpu, sysctl or
        // PowerShell on the machine.
        assertNotEquals("N/A", info.getDisplay());
        // The count equals this JVM's own because the callable ran over the local channel.
        assertEquals(info.getName() + " • " + Runtime.getRuntime().availableProcessors() + " logical processors",
                info.getTooltip());
    }

    @Test
    void cpuUsage() throws Exception {
        CpuUsageInfo info = monitor(CpuUsageMonitor.DescriptorImpl.class);
        assertTrue(info.getDisplay().matches("\\d+%"), info.getDisplay());
        assertTrue(info.getTooltip().startsWith("System: "), info.getTooltip());
        var monitor = new CpuUsageMonitor();
        // With the default threshold, 98.4 percent is not high and 99 is. With the threshold set
        // to 0, the measured usage counts as high.
        assertFalse(monitor.isHigh(new CpuUsageInfo(98.4, 1)));
        assertTrue(monitor.isHigh(new CpuUsageInfo(99, 1)));
        monitor.setWarnAbovePercent(0);
        assertTrue(monitor.isHigh(info));
    }

    @Test
    void gitVersion() throws Exception {
        VersionInfo info = monitor(GitVersionMonitor.DescriptorImpl.class);
        assertTrue(info.getDisplay().matches("\\d+(\\.\\d+)+"), info.getDisplay());
        var monitor = new GitVersionMonitor();
        assertFalse(monitor.isOutdated(info));
        // A controller git of 999.0 is newer than the installed one, so the agent is outdated and
        // the tooltip gains the suffix.
        monitor.setControllerVersionOverride(VersionInfo.fromGit("git version 999.0"));
        assertTrue(monitor.isOutdated(info));
        assertEquals(info.getTooltip() + " (older than the controller: 999.0)", monitor.getTooltip(info));
    }

    @Test
    void gpu() throws Exception {
        GpuInfo info = monitor(GpuMonitor.DescriptorImpl.class);
        assertEquals(info.getShortName(), info.getDisplay());
        assertTrue(info.getTooltip().startsWith(info.getName()));
    }

    @Test
    void jvmHeap() throws Exception {
        MemoryInfo info = monitor(JvmMemoryMonitor.DescriptorImpl.class);
        assertEquals(Runtime.getRuntime().maxMemory(), info.getTotalBytes());
        assertEquals(MemoryInfo.format(info.getFreeBytes()), info.getDisplay());
        assertEquals(info.getDisplay() + " free of " + MemoryInfo.format(info.getTotalBytes()), info.getTooltip());
        var monitor = new JvmMemoryMonitor();
        // 1 GB free of 12 GB counts as low, but 1 of 10 GB does not. A setting of 150 is clamped
        // to 100, and at 100 the measured heap counts as low.
        assertTrue(monitor.isLow(new MemoryInfo(12L << 30, 1L << 30, 1L << 30)));
        assertFalse(monitor.isLow(new MemoryInfo(10L << 30, 1L << 30, 1L << 30)));
        monitor.setWarnBelowPercent(150);
        assertEquals(100, monitor.getWarnBelowPercent());
        assertTrue(monitor.isLow(info));
    }

    @Test
    void jvmVersion() throws Exception {
        VersionInfo info = monitor(JvmVersionMonitor.DescriptorImpl.class);
        assertEquals(Runtime.version().toString(), info.getTooltip());
        var monitor = new JvmVersionMonitor();
        assertFalse(monitor.isOutdated(info));
        // A controller on the same feature release with a higher second part does not make the
        // agent outdated; only a higher feature number does.
        monitor.setControllerVersionOverride(new VersionInfo(Runtime.version().feature() + ".99", null));
        assertFalse(monitor.isOutdated(info));
        monitor.setControllerVersionOverride(new VersionInfo(Runtime.version().feature() + 1 + "", null));
        assertTrue(monitor.isOutdated(info));
    }

    @Test
    void remotingVersion() throws Exception {
        VersionInfo info = monitor(RemotingVersionMonitor.DescriptorImpl.class);
        assertEquals(Launcher.VERSION, info.getTooltip());
        // The expected display is tied to the remoting library on the test classpath, so changing
        // that dependency changes this value.
        assertEquals("3345", info.getDisplay());
        var monitor = new RemotingVersionMonitor();
        assertFalse(monitor.isOutdated(info));
        monitor.setControllerVersionOverride(VersionInfo.fromRemoting("3346.v0a1b"));
        assertTrue(monitor.isOutdated(info));
    }

    @Test
    void uptime() throws Exception {
        UptimeInfo info = monitor(UptimeMonitor.DescriptorImpl.class);
        // The display must take one of the three shapes UptimeInfo.getDisplay produces.
        assertTrue(info.getDisplay().matches("\\d+d \\d+h|\\d+h \\d+m|\\d+m"), info.getDisplay());
    }
}
