package util.ida;

import edu.ucla.loni.ida.satellite.client.BadPasswordException;
import edu.ucla.loni.ida.satellite.client.IdaCollectionBroker;
import edu.ucla.loni.ida.satellite.client.IdaFileDownload;
import edu.ucla.loni.ida.satellite.client.IdaFileDownloadListener;
import edu.ucla.loni.ida.satellite.client.IdaFileDownloader;
import edu.ucla.loni.ida.satellite.client.IdaSeries;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import server.util.ServerIDAXNATEventForwarder;

/**
 * Downloads IDA series onto the server: for each series its metadata XML and its files go to
 * &lt;destination&gt;/&lt;collection&gt;/&lt;seriesId&gt;/. Every file written is reported as an
 * IDAFileCompletedEvent and any failure as an IDAErrorEvent.
 */
public class IDAMetadataDownloader extends Thread {
	private static final Logger logger = Logger.getLogger(IDAMetadataDownloader.class.getName());

	private final IdaCollectionBroker broker;
	private final Map<IdaSeries, String> seriesMap;
	private final ServerIDAXNATEventForwarder forwarder;
	private final File destination;
	private final String username;
	private volatile boolean cancelled;
	private volatile IdaFileDownloader current;

	/**
	 * @param seriesMap each series with the name of its collection
	 * @param destination the server directory to write to
	 * @param username the Pipeline user the download is for
	 */
	public IDAMetadataDownloader(IdaCollectionBroker broker, HashMap<IdaSeries, String> seriesMap,
			ServerIDAXNATEventForwarder forwarder, File destination, String username) {
		this.broker = broker;
		this.seriesMap = seriesMap;
		this.forwarder = forwarder;
		this.destination = destination;
		this.username = username;
		setName("IDAMetadataDownloader::" + username);
	}

	/** Stops the download; what is written stays. */
	public void cancelDownload() {
		cancelled = true;
		IdaFileDownloader d = current;
		if (d != null)
			d.stopDownloads();
		interrupt();
	}

	@Override
	public void run() {
		try {
			// Count the files first so every event can tell how far the download is.
			Map<IdaSeries, IdaFileDownloader> downloaders = new HashMap<IdaSeries, IdaFileDownloader>();
			int total = 0;
			for (IdaSeries series : seriesMap.keySet()) {
				IdaFileDownloader d = broker.getFileDownloader(series);
				downloaders.put(series, d);
				total += d.getNumberOfFiles() + 1; // the files and the metadata XML
			}

			int completed = 0;
			for (Map.Entry<IdaSeries, String> e : seriesMap.entrySet()) {
				if (cancelled)
					return;
				IdaSeries series = e.getKey();
				File dir = new File(new File(destination, safeName(e.getValue())), String.valueOf(series.getId()));
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Unable to create directory " + dir);

				IdaFileDownloader d = downloaders.get(series);
				current = d;
				File xml = new File(dir, "series_" + series.getId() + ".xml");
				d.downloadMetadata(xml.getAbsolutePath());
				if (cancelled)
					return;
				completed++;
				forwarder.sendIDAEvent(new IDAFileCompletedEvent(xml.getAbsolutePath(), completed, total));

				final int before = completed;
				final int all = total;
				final File target = dir;
				d.setDownloadListener(new IdaFileDownloadListener() {
					private File file = target;
					public void startFileDownload(int done, int count) { file = target; }
					public void fileIsDownloading(File f, long bytes, long size) { file = f; }
					public void endFileDownload(int done, int count) {
						if (!cancelled)
							forwarder.sendIDAEvent(new IDAFileCompletedEvent(file.getAbsolutePath(), before + done, all));
					}
				});
				IdaFileDownload download = d.downloadFiles(dir.getAbsolutePath());
				completed += download.getFileNames().length;
				current = null;
			}
		} catch (BadPasswordException ex) {
			if (!cancelled)
				forwarder.sendIDAEvent(new IDAErrorEvent("IDA download failed: " + ex.getMessage()));
		} catch (Exception ex) {
			logger.log(Level.WARNING, "IDA download for " + username + " failed", ex);
			if (!cancelled)
				forwarder.sendIDAEvent(new IDAErrorEvent("IDA download failed: " + ex.getMessage()));
		} finally {
			forwarder.idaFinished();
		}
	}

	/** A collection name usable as a directory name. */
	private static String safeName(String s) {
		String n = s == null ? "" : s.replaceAll("[^a-zA-Z0-9._-]", "_");
		return n.isEmpty() || n.equals(".") || n.equals("..") ? "collection" : n;
	}
}
