// Stand-in for the Jenkins API (jenkins-core), which no registry here serves.
package hudson.node_monitors;

import hudson.model.Computer;
import hudson.remoting.Callable;
import hudson.remoting.VirtualChannel;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The descriptor of a Nodes-list column: runs its callable on each node and keeps the last answer
 * per computer.
 */
public abstract class AbstractAsyncNodeMonitorDescriptor<T> {

    private final Map<Computer, T> data = new ConcurrentHashMap<>();

    /** The work to run on the node, or null when there is nothing to ask. */
    protected abstract Callable<T, IOException> createCallable(Computer c);

    public abstract String getDisplayName();

    /** Whether this monitor may take a node offline. */
    public boolean canTakeOffline() {
        return true;
    }

    /** The data last recorded for the computer, or null when none was collected. */
    public T get(Computer c) {
        return data.get(c);
    }

    /**
     * Monitors one computer: runs {@link #createCallable(Computer)} on its channel and records the
     * answer. An offline computer, or no callable, records nothing.
     */
    public T monitor(Computer c) throws IOException, InterruptedException {
        VirtualChannel channel = c.getChannel();
        Callable<T, IOException> callable = createCallable(c);
        if (channel == null || callable == null) {
            data.remove(c);
            return null;
        }
        T answer = channel.call(callable);
        if (answer == null) {
            data.remove(c);
        } else {
            data.put(c, answer);
        }
        return answer;
    }
}
