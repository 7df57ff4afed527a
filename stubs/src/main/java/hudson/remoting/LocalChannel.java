// Stand-in for the Jenkins API (remoting), which no registry here serves.
package hudson.remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A channel to a node on this machine. Each callable is received as an agent receives it: the
 * callable crosses as serialized bytes, runs, and its answer crosses back the same way.
 */
public final class LocalChannel implements VirtualChannel {

    @Override
    public <V, T extends Throwable> V call(Callable<V, T> callable) throws IOException, T, InterruptedException {
        byte[] request = serialize(callable);
        @SuppressWarnings("unchecked")
        Callable<V, T> received = (Callable<V, T>) deserialize(request);
        @SuppressWarnings("unchecked")
        V answer = (V) deserialize(serialize(received.call()));
        return answer;
    }

    @Override
    public <V, T extends Throwable> Future<V> callAsync(Callable<V, T> callable) throws IOException {
        FutureTask<V> task = new FutureTask<>(() -> {
            try {
                return call(callable);
            } catch (Exception | Error e) {
                throw e;
            } catch (Throwable t) {
                throw new IOException(t);
            }
        });
        Thread thread = new Thread(task, "channel call " + callable.getClass().getName());
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] bytes) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
