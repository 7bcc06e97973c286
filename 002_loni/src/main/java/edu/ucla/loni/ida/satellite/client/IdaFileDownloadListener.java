package edu.ucla.loni.ida.satellite.client;

import java.io.File;

/**
 * Told of the progress of the files of a series being downloaded.
 */
public interface IdaFileDownloadListener {
	
	/**
	 * A file starts; completed files so far out of total.
	 */
	void startFileDownload(int completed, int total);

	/**
	 * Bytes of the file written so far out of its size.
	 */
	void fileIsDownloading(File file, long bytesDownloaded, long fileSize);

	/**
	 * A file ended; completed files so far out of total.
	 */
	void endFileDownload(int completed, int total);

}
