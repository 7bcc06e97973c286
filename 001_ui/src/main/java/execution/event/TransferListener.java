package execution.event;

/**
 * Told when a file transfer node has copied all its files.
 */
public interface TransferListener {

    void transferCompleted();
}
