// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.slaves;

import hudson.model.Computer;
import hudson.model.Node;
import hudson.remoting.VirtualChannel;
import hudson.security.Permission;

import java.util.Set;

/** The computer of an agent, started by its launcher. */
public class SlaveComputer extends Computer {

    private final ComputerLauncher launcher;

    public SlaveComputer(String name, Node node, VirtualChannel channel, Set<Permission> granted,
            ComputerLauncher launcher) {
        super(name, node, channel, granted);
        this.launcher = launcher;
    }

    public ComputerLauncher getLauncher() {
        return launcher;
    }
}
