// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.slaves;

/** A launcher that wraps another one. */
public abstract class DelegatingComputerLauncher extends ComputerLauncher {

    protected final ComputerLauncher launcher;

    protected DelegatingComputerLauncher(ComputerLauncher launcher) {
        this.launcher = launcher;
    }

    public ComputerLauncher getLauncher() {
        return launcher;
    }
}
