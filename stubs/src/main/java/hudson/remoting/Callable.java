// Stand-in for the Jenkins API (remoting), which no registry here serves.
package hudson.remoting;

import java.io.Serializable;

/** Work sent over a channel and run on the node at the other end. */
public interface Callable<V, T extends Throwable> extends Serializable {

    V call() throws T;
}
