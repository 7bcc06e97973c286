package edu.ucla.loni.ida.satellite.client;

import edu.ucla.loni.lisa.web.client.LISAWebClient;
import edu.ucla.loni.lisa.web.client.LISAWebClientListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class IdaFileDownloader implements LISAWebClientListener {
	
	private SatelliteConnector _connector;
	private IdaSeries _series;
	private IdaFileDownloadListener _listener;
	private long _authorKey;
	private long[] _lisaIds;
	private volatile LISAWebClient _lisaWebClient;
	private volatile boolean _stopDownloads;
	
	public IdaFileDownloader(IdaSeries series, SatelliteConnector connector) 
			throws BadPasswordException, IOException {
		
		_connector = connector;
		
		// Get series.
		if (series == null) {
			throw new NullPointerException("Null series.");
		}
		_series = series;
		
		// Get the list of files in that series.
		String[] paramNames = new String[] {
				RequestParams.TYPE,
				RequestParams.SERIES_ID,
			};
		String[] paramValues = new String[] {
				RequestParams.GET_LISA_IDS,
				series.getId() + "",
			};
		DataInputStream dis = _connector.getResponse(paramNames, paramValues);
		try {
			_authorKey = dis.readLong();
			int numberOfIds = dis.readInt();
			_lisaIds = new long[numberOfIds];
			for (int i = 0; i < _lisaIds.length; i++) {
				_lisaIds[i] = dis.readLong();
			}
		} finally {
			dis.close();
		}
		
	}

	public void setDownloadListener(IdaFileDownloadListener listener) {
		_listener = listener;
	}
	
	/**
	 * @return  The number of files in the series.
	 */
	public int getNumberOfFiles() {
		return _lisaIds.length;
	}
	
	/**
	 * Used to verify the ID is in this series.
	 * 
	 * @param fileId  A file ID.
	 * @return  True if this file ID exists in the series.
	 */
	public boolean isFileId(long fileId) {
		return _isInArray(fileId, _lisaIds);
	}
	
	/**
	 * This stops all downloads.
	 */
	public void stopDownloads() {
		_stopDownloads = true;
		LISAWebClient client = _lisaWebClient;
		if (client != null) {
			client.stopCheckOut();
		}
	}
	
	/**
	 * Writes the metadata xml of this series to a file.
	 * 
	 * @param xmlFileName  The file to write.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public void downloadMetadata(String xmlFileName) throws BadPasswordException, 
			IOException {

		if (_stopDownloads) {
			return;
		}
		
		String[] paramNames = new String[] {
				RequestParams.TYPE,
				RequestParams.SERIES_ID,
			};
		String[] paramValues = new String[] {
				RequestParams.GET_METADATA_XML,
				_series.getId() + "",
			};

		DataInputStream dis = _connector.getResponse(paramNames, paramValues);
		byte[] metadata;
		try {
			int metadataSize = dis.readInt();
			metadata = new byte[metadataSize];
			dis.readFully(metadata);
		} finally {
			dis.close();
		}
		
		FileOutputStream fos = new FileOutputStream(xmlFileName);
		try {
			fos.write(metadata);
			fos.flush();
		} finally {
			fos.close();
		}
		
	}

	/**
	 * Download all files in directory.
	 * 
	 * @param directory  Target directory.
	 * @return  Downloaded files.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public IdaFileDownload downloadFiles(String directory) throws 
			BadPasswordException, IOException {
		
		return downloadFiles(new long[0], directory);

	}

	/**
	 * Download all files in directory.
	 * 
	 * @param fileIdsToIgnore  The ids of files you already have.
	 * @param directory  Target directory.
	 * @return  Downloaded files.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public IdaFileDownload downloadFiles(long[] fileIdsToIgnore, String 
			directory) throws BadPasswordException, IOException {
		
		if (_stopDownloads) {
			return new IdaFileDownload(new String[0], new long[0]);
		}

		File dir = new File(directory);
		// Check that this is an existing directory.
		if (!dir.exists() || !dir.canWrite() || !dir.isDirectory()) {
			String msg = "Directory \"" + directory + "\" is not writable.";
			throw new IOException(msg);
		}

		String[] paramNames = new String[] {
				RequestParams.TYPE,
				RequestParams.SERIES_ID,
			};
		String[] paramValues = new String[] {
				RequestParams.GET_LISA_URL,
				_series.getId() + "",
			};
		DataInputStream dis = _connector.getResponse(paramNames, paramValues);
		String lisaUrl;
		try {
			lisaUrl = dis.readUTF();
		} finally {
			dis.close();
		}

		Vector lisaIdVector = new Vector(_lisaIds.length);
		for (int i = 0; i < _lisaIds.length; i++) {
			if (!_isInArray(_lisaIds[i], fileIdsToIgnore)) {
				lisaIdVector.add(new Long(_lisaIds[i]));
			}
		}
		long[] lisaIds = new long[lisaIdVector.size()];
		for (int i = 0; i < lisaIds.length; i++) {
			lisaIds[i] = ((Long)lisaIdVector.get(i)).longValue();
		}

		try {
			_lisaWebClient = new LISAWebClient(lisaUrl);
			_lisaWebClient.setListener(this);
			String[] fileNames;
			if (_stopDownloads) {
				return new IdaFileDownload(new String[0], new long[0]);
			}
			// A null result is treated as nothing downloaded.
			fileNames = _lisaWebClient.checkOut(lisaIds, _authorKey, directory);
			if (fileNames == null) {
				fileNames = new String[0];
				lisaIds = new long[0];
			}
			return new IdaFileDownload(fileNames, lisaIds);
		} catch (Exception e) {
			String msg = "Unable to check out data from LISA.";
			IOException ioe = new IOException(msg);
			ioe.initCause(e);
			throw ioe;
		}
		
	}

	///////////////////////////////////////////////////////////////////////////
	// LISAWebClientListener
	///////////////////////////////////////////////////////////////////////////
	public void fileCheckOutStarted(File file, int completed, int total) {
		if (_listener != null) {
			_listener.startFileDownload(completed, total);
		}
	}

	public void fileBytesCheckedOut(File file, long bytesCheckedOut, 
			long fileSize) {
		if (_listener != null) {
			_listener.fileIsDownloading(file, bytesCheckedOut, fileSize);
		}
	}

	public void fileCheckOutEnded(File file, int completed, int total) {
		if (_listener != null) {
			_listener.endFileDownload(completed, total);
		}
	}

	// Ignore fileRetry.
	public void fileRetry(int retry, int total) {
	}
	//---------- End LISAWebClientListener ----------

	private boolean _isInArray(long id, long[] array) {
		for (int i = 0; i < array.length; i++) {
			if (id == array[i]) {
				return true;
			}
		}
		return false;
	}

}
