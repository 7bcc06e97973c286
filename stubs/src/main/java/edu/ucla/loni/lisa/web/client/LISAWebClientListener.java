// Stands in for the LISA web client library's listener interface (edu.ucla.loni.lisa.web.client), which no registry serves.
package edu.ucla.loni.lisa.web.client;

import java.io.File;

/**
 * Told of the progress of a check-out from a LISA server.
 */
public interface LISAWebClientListener {

	/** A file starts; completed files so far out of total. */
	void fileCheckOutStarted(File file, int completed, int total);

	/** Bytes of the file written so far out of its size (-1 when the server gives none). */
	void fileBytesCheckedOut(File file, long bytesCheckedOut, long fileSize);

	/** A file ended; completed files so far out of total. */
	void fileCheckOutEnded(File file, int completed, int total);

	/** A failed request is tried again: attempt retry out of total. */
	void fileRetry(int retry, int total);

}
