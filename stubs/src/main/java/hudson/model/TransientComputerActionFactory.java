// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.model;

import java.util.Collection;

/** An extension that adds actions (tabs) to every computer's page. */
public abstract class TransientComputerActionFactory {

    public abstract Collection<? extends Action> createFor(Computer target);
}
