package util;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches files and tells their listeners when one changes: when its modification time or size
 * changes, or it appears or disappears. Files are checked once a second on a daemon thread.
 */
public class FileMonitor {

    private static final long CHECK_INTERVAL_MS = 1000;

    private static FileMonitor fileMonitor;

    private final Map<File, Set<FileChangeListener>> listeners = new HashMap<File, Set<FileChangeListener>>();

    /** Last seen modification time and size of each file, or null while it does not exist */
    private final Map<File, long[]> states = new HashMap<File, long[]>();

    private final Timer timer = new Timer("FileMonitor", true);

    private FileMonitor() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkFiles();
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
    }

    public static synchronized FileMonitor getFileMonitor() {
        if (fileMonitor == null) {
            fileMonitor = new FileMonitor();
        }
        return fileMonitor;
    }

    public synchronized void addFileMonitor(File file, FileChangeListener listener) {
        Set<FileChangeListener> set = listeners.get(file);
        if (set == null) {
            set = new LinkedHashSet<FileChangeListener>();
            listeners.put(file, set);
            states.put(file, stateOf(file));
        }
        set.add(listener);
    }

    public synchronized void removeFileMonitor(File file, FileChangeListener listener) {
        Set<FileChangeListener> set = listeners.get(file);
        if (set != null) {
            set.remove(listener);
            if (set.isEmpty()) {
                listeners.remove(file);
                states.remove(file);
            }
        }
    }

    private static long[] stateOf(File file) {
        return file.exists() ? new long[]{file.lastModified(), file.length()} : null;
    }

    /**
     * Compares each file with its last state and tells the listeners of the changed ones. The
     * listeners are called outside the lock, so they may add or remove monitors.
     */
    void checkFiles() {
        Map<File, Set<FileChangeListener>> changed = new HashMap<File, Set<FileChangeListener>>();
        synchronized (this) {
            for (File file : listeners.keySet()) {
                long[] now = stateOf(file);
                long[] before = states.get(file);
                boolean same = (now == null) ? before == null
                        : before != null && now[0] == before[0] && now[1] == before[1];
                if (!same) {
                    states.put(file, now);
                    changed.put(file, new LinkedHashSet<FileChangeListener>(listeners.get(file)));
                }
            }
        }
        for (Set<FileChangeListener> set : changed.values()) {
            for (FileChangeListener l : set) {
                try {
                    l.fileChanged();
                } catch (RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
