package io.jenkins.plugins.specsmonitor;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * How to reach a node, as the <em>node</em> describes itself: its OS family, read on the node, and
 * its address.
 */
public class RemoteTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Accepts only characters an IP address literal can contain (hex digits, dots, colons). Anything
     * else is dropped and never ends up in the URIs built below.
     */
    private static final Pattern IP_LITERAL = Pattern.compile("[0-9a-fA-F:.]{2,45}");

    /** The operating-system families this plugin treats differently. */
    public enum Family {
        WINDOWS,
        LINUX,
        MAC,
        OTHER;

        static Family fromOsName(String osName) {
            // A null os.name yields OTHER.
            String os = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
            if (os.startsWith("windows")) {
                return WINDOWS;
            }
            if (os.startsWith("linux")) {
                return LINUX;
            }
            if (os.startsWith("mac")) {
                return MAC;
            }
            return OTHER;
        }
    }

    private final Family family;
    /** The address to dial; {@code null} when it could not be determined. */
    private final String ip;

    public RemoteTarget(Family family, String ip) {
        // Normalised so that getFamily never returns null.
        this.family = family == null ? Family.OTHER : family;
        this.ip = ip != null && IP_LITERAL.matcher(ip).matches() ? ip : null;
    }

    public Family getFamily() {
        return family;
    }

    /** The address that can be dialed, or {@code null} when it could not be determined. */
    public String getIp() {
        return ip;
    }

    /** Whether the node has an address and is to be dialed with Remote Desktop. */
    public boolean isWindows() {
        return ip != null && family == Family.WINDOWS;
    }

    /** Whether the node has an address and is to be dialed with SSH. */
    public boolean isSshCapable() {
        return ip != null && (family == Family.LINUX || family == Family.MAC);
    }

    /** The address as it must be written inside a URI ({@code [::1]} for IPv6). */
    public String getUriHost() {
        return ip != null && ip.indexOf(':') >= 0 ? "[" + ip + "]" : ip;
    }

    /** The SSH URI, or {@code null} when the node has no address. */
    public String getSshUri() {
        return ip == null ? null : "ssh://" + getUriHost();
    }

    /** The Remote Desktop URI, or {@code null} when the node has no address. */
    public String getRdpUri() {
        return ip == null ? null : "rdp://full%20address=s:" + ip;
    }

    /** The shell command for an SSH connection, or {@code null} when the node has no address. */
    public String getSshCommand() {
        return ip == null ? null : "ssh " + ip;
    }

    /** Contents of a minimal {@code .rdp} file: the address, prompting for credentials. */
    String toRdpFile() {
        // doRdp calls this only after isWindows(), so ip is non-null here. Lines end in CRLF.
        return "full address:s:" + ip + "\r\nprompt for credentials:i:1\r\n";
    }
}
