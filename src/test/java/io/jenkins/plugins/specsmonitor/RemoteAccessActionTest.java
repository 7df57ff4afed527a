/*
 * Checks the Remote Access tab that RemoteAccessAction.Factory makes for a computer: its URL and
 * icon, the target address and OS family, the fallback to a recorded address when the node is
 * offline, the RDP file download and the permission check. Each test gets its action through
 * remoteAccess, which takes the first action from the registered factory singleton. The rdp helper
 * changes the JVM's os.name only around one doRdp call. Expected addresses and families come from
 * IpAddressFinder.find() and the real os.name, so the assertions hold on any machine that runs
 * them.
 */
package io.jenkins.plugins.specsmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Computer;
import hudson.slaves.JNLPLauncher;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/** The Remote Access tab, made by its factory for a stand-in computer. */
class RemoteAccessActionTest {

    /**
     * The cast holds only while the factory's first action is a RemoteAccessAction.
     */
    static RemoteAccessAction remoteAccess(Computer computer) {
        return (RemoteAccessAction) ExtensionList.lookupSingleton(RemoteAccessAction.Factory.class).createFor(computer)
                .iterator().next();
    }

    /** doRdp's answer while the node reports the given OS. */
    static StaplerResponse2 rdp(Computer computer, String osName) throws Exception {
        // The real os.name is kept and put back in finally, even if doRdp throws, so that later
        // tests, which build expectations from System.getProperty("os.name"), see the real value.
        String os = System.getProperty("os.name");
        var rsp = new StaplerResponse2();
        try {
            System.setProperty("os.name", osName);
            remoteAccess(computer).doRdp(new StaplerRequest2() {}, rsp);
        } finally {
            System.setProperty("os.name", os);
        }
        return rsp;
    }

    @Test
    void remoteAccessTab() {
        var action = remoteAccess(Nodes.agent(new JNLPLauncher(), Nodes.ALL));
        assertEquals("remote-access", action.getUrlName());
        assertNotNull(action.getIconFileName());
        var target = action.getTarget();
        // The expected family is derived the same way from the real os.name, so the assertion
        // passes on Windows, Linux or any other OS.
        assertEquals(RemoteTarget.Family.fromOsName(System.getProperty("os.name")), target.getFamily());
        assertEquals(IpAddressFinder.find(), target.getIp());
        assertNotNull(action.getConnectedUsers());
    }

    @Test
    void offlineNodeFallsBackToTheRecordedAddress() throws Exception {
        var agent = Nodes.agent(new JNLPLauncher(), Nodes.ALL);
        agent.offline = true;
        // Offline with nothing recorded yet, there is no target at all.
        assertNull(remoteAccess(agent).getTarget());
        agent.offline = false;
        // Monitoring while online records the node's address, so the later offline lookup can fall
        // back to it; connected users still come back null offline.
        ExtensionList.lookupSingleton(ConnectionMonitor.DescriptorImpl.class).monitor(agent);
        agent.offline = true;
        var target = remoteAccess(agent).getTarget();
        assertEquals(IpAddressFinder.find(), target.getIp());
        assertEquals(RemoteTarget.Family.fromOsName(System.getProperty("os.name")), target.getFamily());
        assertNull(remoteAccess(agent).getConnectedUsers());
    }

    @Test
    void rdpFileForWindowsOnly() throws Exception {
        var rsp = rdp(Nodes.agent(new JNLPLauncher(), Nodes.ALL), "Windows 11");
        assertEquals("application/x-rdp", rsp.getContentType());
        assertEquals("attachment; filename=\"agent.rdp\"", rsp.getHeaders().get("Content-Disposition"));
        assertEquals("full address:s:" + IpAddressFinder.find() + "\r\nprompt for credentials:i:1\r\n", rsp.getBody());
        // The built-in node's computer name is empty, and its file is named built-in.rdp.
        assertEquals("attachment; filename=\"built-in.rdp\"",
                rdp(Nodes.builtIn(), "Windows Server 2022").getHeaders().get("Content-Disposition"));
        var linux = rdp(Nodes.agent(new JNLPLauncher(), Nodes.ALL), "Linux");
        assertEquals(404, linux.getStatus());
        // A non-Windows OS gets a 404 and no content type.
        assertNull(linux.getContentType());
    }

    @Test
    void viewerWithoutConfigureIsRefused() {
        // Only EXTENDED_READ is granted, not CONFIGURE, so the icon is null and every data getter
        // and doRdp throw.
        var action = remoteAccess(Nodes.agent(new JNLPLauncher(), Set.of(Computer.EXTENDED_READ)));
        assertNull(action.getIconFileName());
        assertThrows(SecurityException.class, action::getTarget);
        assertThrows(SecurityException.class, action::getConnectedUsers);
        assertThrows(SecurityException.class, () -> action.doRdp(new StaplerRequest2() {}, new StaplerResponse2()));
    }

    @Test
    void remoteTargetUris() {
        var v4 = new RemoteTarget(RemoteTarget.Family.LINUX, "10.0.0.5");
        assertEquals("ssh://10.0.0.5", v4.getSshUri());
        assertEquals("ssh 10.0.0.5", v4.getSshCommand());
        assertEquals("rdp://full%20address=s:10.0.0.5", v4.getRdpUri());
        assertTrue(v4.isSshCapable());
        assertFalse(v4.isWindows());
        var v6 = new RemoteTarget(RemoteTarget.Family.WINDOWS, "fe80::1");
        assertEquals("[fe80::1]", v6.getUriHost());
        assertEquals("ssh://[fe80::1]", v6.getSshUri());
        assertTrue(v6.isWindows());
        // A host holding a space and a semicolon is rejected: the IP and SSH URI are null, and a
        // null family becomes OTHER, which is not SSH-capable.
        var unsafe = new RemoteTarget(null, "host; rm -rf /");
        assertNull(unsafe.getIp());
        assertNull(unsafe.getSshUri());
        assertEquals(RemoteTarget.Family.OTHER, unsafe.getFamily());
        assertFalse(unsafe.isSshCapable());
    }
}
