/*
 * Checks how ConnectionInfo.of names a node's launch method. The built-in flag overrides the
 * launcher, and delegating launchers are unwrapped to the innermost one. JNLP launchers are split
 * by their WebSocket setting, and other launchers are recognised by class name, with unknown ones
 * shown by their simple name. It also checks how attaching a host changes the label, the tooltip
 * and the remote target.
 */
package io.jenkins.plugins.specsmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.slaves.ComputerLauncher;
import hudson.slaves.DelegatingComputerLauncher;
import hudson.slaves.JNLPLauncher;

import org.junit.jupiter.api.Test;

/** ConnectionInfo.of for each launcher kind. */
class ConnectionInfoTest {

    /**
     * These local classes share only the simple names of real launchers. The assertions below
     * therefore show that recognition goes by class name, and that both SSH-style names read
     * "SSH".
     */
    static class SSHLauncher extends ComputerLauncher {}

    static class SshCommandLauncher extends ComputerLauncher {}

    static class CommandLauncher extends ComputerLauncher {}

    static class CloudLauncher extends ComputerLauncher {}

    private static ComputerLauncher wrap(ComputerLauncher inner) {
        return new DelegatingComputerLauncher(inner) {};
    }

    @Test
    void launcherKinds() {
        // The built-in flag wins even when the launcher is an SSH one.
        assertEquals("Built-in", ConnectionInfo.of(new SSHLauncher(), true).getDisplay());
        assertEquals("JNLP", ConnectionInfo.of(new JNLPLauncher(), false).getDisplay());
        var webSocket = new JNLPLauncher();
        webSocket.setWebSocket(true);
        // Two wrapper layers are unwrapped to reach the JNLP launcher, whose WebSocket flag
        // selects "WebSocket".
        assertEquals("WebSocket", ConnectionInfo.of(wrap(wrap(webSocket)), false).getDisplay());
        assertEquals("SSH", ConnectionInfo.of(new SSHLauncher(), false).getDisplay());
        assertEquals("SSH", ConnectionInfo.of(new SshCommandLauncher(), false).getDisplay());
        assertEquals("Command", ConnectionInfo.of(wrap(new CommandLauncher()), false).getDisplay());
        var other = ConnectionInfo.of(new CloudLauncher(), false);
        assertEquals("CloudLauncher", other.getDisplay());
        // For an unrecognised launcher, the tooltip names its fully qualified class.
        assertEquals("Launch method: " + CloudLauncher.class.getName(), other.getTooltip());
        assertEquals("N/A", ConnectionInfo.of(null, false).getDisplay());
        // A delegate that answers null stops the unwrapping at the wrapper itself.
        assertEquals(wrap(null).getClass().getSimpleName(), ConnectionInfo.of(wrap(null), false).getDisplay());
    }

    @Test
    void addressInLabelAndTooltip() {
        var none = ConnectionInfo.of(null, false);
        assertNull(none.getRemoteTarget());
        // With no launcher, the label is "N/A" followed by the address in parentheses, and the
        // tooltip holds only the address line.
        var withIp = none.withHost("10.1.2.3", RemoteTarget.Family.LINUX);
        assertEquals("N/A (10.1.2.3)", withIp.getLabel());
        assertEquals("IP address: 10.1.2.3", withIp.getTooltip());
        // For SSH, the tooltip joins the launcher description with the address, and the remote
        // target offers an ssh URI for the host.
        var ssh = ConnectionInfo.of(new SSHLauncher(), false).withHost("10.1.2.3", RemoteTarget.Family.MAC);
        assertEquals("Outbound agent started by the controller over SSH. IP address: 10.1.2.3", ssh.getTooltip());
        assertEquals("ssh://10.1.2.3", ssh.getRemoteTarget().getSshUri());
    }
}
