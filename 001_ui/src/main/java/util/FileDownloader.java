package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.SwingUtilities;

import ui.gui.UpdateCheckerFrame;

/**
 * Downloads an update file on its own thread, telling the update frame of its progress and of
 * the end of the download.
 */
public class FileDownloader extends Thread {

    private final UpdateFile updateFile;
    private final UpdateCheckerFrame frame;
    private volatile boolean stopped;

    public FileDownloader(UpdateFile updateFile, UpdateCheckerFrame frame) {
        super("FileDownloader");
        setDaemon(true);
        this.updateFile = updateFile;
        this.frame = frame;
    }

    /**
     * Stops the download; the partly downloaded file is left for the caller to remove.
     */
    public void stopDownloader() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        File target = new File(updateFile.getLocalTempPath());
        try {
            URLConnection conn = new URL(updateFile.getRemoteURL()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int n;
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long progress = done;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            frame.updateFileProgress(progress);
                        }
                    });
                }
            }
            if (stopped) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.downloadComplete();
                }
            });
        } catch (Exception ex) {
            if (stopped) {
                return;
            }
            ex.printStackTrace();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    frame.setDownloadError();
                }
            });
        }
    }
}
