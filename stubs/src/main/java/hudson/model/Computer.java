// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.model;

import hudson.remoting.VirtualChannel;
import hudson.security.Permission;

import java.util.Set;

/**
 * A running node, as the current viewer sees it: its name, its channel (null when offline), its
 * configuration and the permissions the viewer holds on it.
 */
public class Computer {

    public static final Permission CONFIGURE = new Permission("Computer/Configure");
    public static final Permission EXTENDED_READ = new Permission("Computer/ExtendedRead");

    private final String name;
    private final Node node;
    private final VirtualChannel channel;
    private final Set<Permission> granted;

    public Computer(String name, Node node, VirtualChannel channel, Set<Permission> granted) {
        this.name = name;
        this.node = node;
        this.channel = channel;
        this.granted = Set.copyOf(granted);
    }

    /** The node's name; the built-in node's is empty. */
    public String getName() {
        return name;
    }

    public Node getNode() {
        return node;
    }

    /** The channel to the node, or null when it is offline. */
    public VirtualChannel getChannel() {
        return channel;
    }

    public boolean hasPermission(Permission permission) {
        return granted.contains(permission);
    }

    public void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw new SecurityException("The viewer is missing the " + permission + " permission on " + name);
        }
    }
}
