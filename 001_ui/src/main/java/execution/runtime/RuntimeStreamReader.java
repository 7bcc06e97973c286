/*
 * Runs on a daemon thread until the chosen stream of the process ends, then always counts down the
 * job's stream latch, so the RuntimeJobObserver, which waits in awaitStreams after the process
 * exits, knows this file is finished. One reader is made per stream, and two readers together
 * release the latch of two.
 */
package execution.runtime;

import execution.event.ExecutionListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies the output or error stream of a local process into its stream file
 * (streams/node_instance.out or .error).
 */
public class RuntimeStreamReader extends Thread {

    public enum Stream {
        STDOUT, STDERR
    }

    private final RuntimeJob job;
    private final Stream stream;
    private final String path;
    private final RuntimeEngine engine;

    public RuntimeStreamReader(RuntimeJob job, Stream stream, String path, RuntimeEngine engine, ExecutionListener executionListener) {
        this.job = job;
        this.stream = stream;
        this.path = path;
        this.engine = engine;
        setName("RuntimeStreamReader " + job + " " + stream);
        setDaemon(true);
    }

    @Override
    public void run() {
        InputStream in = (stream == Stream.STDOUT) ? job.getProcess().getInputStream() : job.getProcess().getErrorStream();
        // FileOutputStream replaces any earlier file at the path, and try-with-resources closes it
        // before the finally block runs, so the file is complete when streamDone is called.
        try (OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            // read blocks until the process writes or closes the stream and returns -1 only at its
            // end.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ex) {
            // A killed process closes its streams under the reader; that is not an error.
            if (engine.isRunning() && !job.isKilled()) {
                Logger.getLogger(RuntimeStreamReader.class.getName()).log(Level.WARNING,
                        "Unable to write " + stream + " of " + job + " to " + path, ex);
            }
        } finally {
            // Counting down here also on failure keeps the observer from waiting the full 30
            // seconds for a reader that gave up.
            job.streamDone();
        }
    }
}
