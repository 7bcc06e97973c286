package edu.ucla.loni.ida.satellite.client;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class IdaCollectionBroker {
	
	private SatelliteConnector _connector;
	
	public IdaCollectionBroker(String idaSatelliteUrl, String userEmail, 
			String userPassword) {
		
		_connector 
			= new SatelliteConnector(idaSatelliteUrl, userEmail, userPassword);
		
	}

	public IdaCollectionBroker(String idaSatelliteUrl, String userEmail, 
			long userKey) {
		
		_connector 
			= new SatelliteConnector(idaSatelliteUrl, userEmail, userKey);
		
	}

	/**
	 * Requests an authorization key for this user from the server.
	 * 
	 * @return  The authorization key.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public long getAuthorizationKey() throws BadPasswordException, IOException {
		
		String[] paramNames = new String[] {
				RequestParams.TYPE,
			};
		String[] paramValues = new String[] {
				RequestParams.GET_AUTHOR_KEY,
			};
		DataInputStream dis = _connector.getResponse(paramNames, paramValues);
		
		long key;
		try {
			key = dis.readLong();
		} finally {
			dis.close();
		}
		
		return key;

	}

	/**
	 * @return  An array of collections for this user.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public IdaCollection[] getCollections() throws BadPasswordException, 
			IOException {
		
		return _getCollections(RequestParams.GET_COLLECTIONS);
		
	}

	/**
	 * @return  An array of collections shared with this user.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public IdaCollection[] getSharedCollections() throws BadPasswordException, 
			IOException {
		
		return _getCollections(RequestParams.GET_SHARED_COLLECTIONS);
		
	}

	/**
	 * @param series  Series of files you want to download.
	 * @return  A downloader with the file ids of the series.
	 * @throws BadPasswordException
	 * @throws IOException
	 */
	public IdaFileDownloader getFileDownloader(IdaSeries series) throws 
			BadPasswordException, IOException {
		
		return new IdaFileDownloader(series, _connector);
		
	}

	/**
	 * Write metadata xmls for all passed in series.
	 * 
	 * @param series  The series you want metadata for.
	 * @param directory  Your target directory.
	 * @throws BadPasswordException  Thrown for authentication failures.
	 * @throws IOException
	 */
	public void downloadMetadata(IdaSeries[] series, String directory) throws 
			BadPasswordException, IOException {
		
		File dir = new File(directory);
		// Check that this is an existing directory.
		if (!dir.exists() || !dir.canWrite() || !dir.isDirectory()) {
			String msg = "Directory \"" + directory + "\" is not writable.";
			throw new IOException(msg);
		}

		String[] paramNames = new String[] {
				RequestParams.TYPE,
			};
		String[] paramValues = new String[] {
				RequestParams.GET_METADATA_XMLS,
			};
		
		int[] seriesIds = new int[series.length];
		for (int i = 0; i < series.length; i++) {
			seriesIds[i] = series[i].getId();
		}
		
		DataInputStream dis = _connector.getResponse(paramNames, paramValues, 
				seriesIds);
		try {
			boolean hasNext = dis.readBoolean();
			while (hasNext) {
				String fileName = dis.readUTF();
				int fileSize = dis.readInt();
				byte[] metadata = new byte[fileSize];
				dis.readFully(metadata);
				
				File file = new File(dir, fileName);
				if (!file.getCanonicalPath().startsWith(
						dir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid metadata file name.");
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(metadata);
				} finally {
					fos.close();
				}
				
				hasNext = dis.readBoolean();
			}
		} catch (Exception e) {
			String msg = "Unable to retrieve metadata files.";
			IOException ioe = new IOException(msg);
			ioe.initCause(e);
			throw ioe;
		} finally {
			dis.close();
		}
	}

	private IdaCollection[] _getCollections(String type) throws 
			BadPasswordException, IOException {
		
		Vector collections = new Vector();

		String[] paramNames = new String[] {
				RequestParams.TYPE,
			};
		String[] paramValues = new String[] {
				type,
			};
		DataInputStream dis = _connector.getResponse(paramNames, paramValues);
		
		try {
			boolean hasNext = dis.readBoolean();
			while (hasNext) {
				int collectionId = dis.readInt();
				String collectionName = dis.readUTF();
				Vector series = new Vector();
			
				boolean hasSeries = dis.readBoolean();
				while (hasSeries) {
					int seriesId = dis.readInt();
					String seriesDesc = dis.readUTF();
					int fileFormatId = dis.readInt();
					int modalityId = dis.readInt();
					series.add(
							new IdaSeries(seriesId, seriesDesc, fileFormatId, 
									modalityId));
					hasSeries = dis.readBoolean();
				}
				IdaSeries[] s = (IdaSeries[]) series.toArray(new IdaSeries[0]);
			
				collections.add(new IdaCollection(collectionId, collectionName, 
						s));
			
				hasNext = dis.readBoolean();
			
			}
		} finally {
			dis.close();
		}
		
		return (IdaCollection[]) collections.toArray(new IdaCollection[0]);
		
	}

}
