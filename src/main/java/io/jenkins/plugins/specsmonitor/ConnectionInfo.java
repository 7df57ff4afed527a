package io.jenkins.plugins.specsmonitor;

import hudson.slaves.ComputerLauncher;
import hudson.slaves.DelegatingComputerLauncher;
import hudson.slaves.JNLPLauncher;

import java.io.Serializable;
import java.util.Locale;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * How a machine connects to the controller, and - when known - its address, shown as an extra column
 * in the Nodes list.
 */
@ExportedBean
public class ConnectionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String display;
    private final String tooltip;

    /** The IP address the machine connects from, when it was determined. */
    private final String ip;

    /** The machine's operating system family. */
    private final RemoteTarget.Family family;

    public ConnectionInfo(String display, String tooltip) {
        this(display, tooltip, null, null);
    }

    /**
     * The public constructor leaves ip and family null. getLabel, getTooltip and getRemoteTarget
     * then fall back to the bare method.
     */
    private ConnectionInfo(String display, String tooltip, String ip, RemoteTarget.Family family) {
        this.display = display;
        this.tooltip = tooltip;
        this.ip = ip;
        this.family = family;
    }

    @Exported
    public String getDisplay() {
        return display;
    }

    /** The IP address the machine connects from, or null when it was not determined. */
    public String getIp() {
        return ip;
    }

    /** The Nodes-list cell text: the method, plus the machine's address when it is known. */
    public String getLabel() {
        return ip == null ? display : display + " (" + ip + ")";
    }

    /** The Nodes-list cell tooltip: what the method means, plus the exact address. */
    public String getTooltip() {
        if (ip == null) {
            return tooltip;
        }
        // An empty tooltip, as in the "N/A" case, gets no ". " separator before the address.
        return tooltip.isEmpty() ? "IP address: " + ip : tooltip + ". IP address: " + ip;
    }

    /** The machine to gather details from remotely, or null when no address is known. */
    RemoteTarget getRemoteTarget() {
        return ip == null ? null : new RemoteTarget(family, ip);
    }

    /** This method's label and tooltip, now resolved with the machine's address. */
    ConnectionInfo withHost(String ip, RemoteTarget.Family family) {
        return new ConnectionInfo(display, tooltip, ip, family);
    }

    /** Work out how a node is connected, based on the launcher it uses. */
    static ConnectionInfo of(ComputerLauncher launcher, boolean controller) {
        if (controller) {
            return new ConnectionInfo("Built-in", "The built-in node runs inside the controller");
        }
        ComputerLauncher actual = launcher;
        // Unwraps nested delegating launchers down to the innermost one. If a delegate returns
        // null, the loop stops at the last non-null launcher.
        while (actual instanceof DelegatingComputerLauncher d && d.getLauncher() != null) {
            actual = d.getLauncher();
        }
        // Reached only when the node's launcher itself is null.
        if (actual == null) {
            return new ConnectionInfo("N/A", "");
        }
        if (actual instanceof JNLPLauncher jnlp) {
            return jnlp.isWebSocket()
                    ? new ConnectionInfo("WebSocket", "Inbound agent connecting over WebSocket")
                    : new ConnectionInfo("JNLP", "Inbound agent connecting over the TCP agent port");
        }
        // Classification is by a case-insensitive substring of the simple class name. "ssh" is
        // tested first, so a name containing both words reads as SSH.
        String className = actual.getClass().getSimpleName();
        String lower = className.toLowerCase(Locale.ROOT);
        if (lower.contains("ssh")) {
            return new ConnectionInfo("SSH", "Outbound agent started by the controller over SSH");
        }
        if (lower.contains("command")) {
            return new ConnectionInfo("Command", "Outbound agent started by a command on the controller");
        }
        // Unrecognised launchers show their simple class name, and the tooltip carries the fully
        // qualified name.
        return new ConnectionInfo(className, "Launch method: " + actual.getClass().getName());
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
