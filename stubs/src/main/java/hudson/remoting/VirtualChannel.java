// Stand-in for the Jenkins API (remoting), which no registry here serves.
package hudson.remoting;

import java.io.IOException;
import java.util.concurrent.Future;

/** The controller's end of the connection to a node. */
public interface VirtualChannel {

    /** Runs the callable on the node and waits for its answer. */
    <V, T extends Throwable> V call(Callable<V, T> callable) throws IOException, T, InterruptedException;

    /** Runs the callable on the node without waiting; cancelling the future interrupts it. */
    <V, T extends Throwable> Future<V> callAsync(Callable<V, T> callable) throws IOException;
}
