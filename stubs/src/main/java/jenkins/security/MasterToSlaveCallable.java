// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package jenkins.security;

import hudson.remoting.Callable;

/** A callable that the controller sends to an agent, never the other way. */
public abstract class MasterToSlaveCallable<V, T extends Throwable> implements Callable<V, T> {

    private static final long serialVersionUID = 1L;
}
