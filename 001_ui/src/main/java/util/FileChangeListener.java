package util;

/**
 * Told by the FileMonitor when a watched file changes.
 */
public interface FileChangeListener {

    public void fileChanged();
}
