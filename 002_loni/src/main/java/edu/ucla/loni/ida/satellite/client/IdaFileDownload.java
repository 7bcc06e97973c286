package edu.ucla.loni.ida.satellite.client;

/**
 * The files written by one download, with the ids they were checked out under.
 */
public class IdaFileDownload {
	
	private String[] _fileNames;
	private long[] _fileIds;
	
	public IdaFileDownload(String[] fileNames, long[] fileIds) {
		_fileNames = fileNames;
		_fileIds = fileIds;
	}

	/**
	 * @return  The names of the downloaded files.
	 */
	public String[] getFileNames() {
		return _fileNames;
	}

	/**
	 * @return  The file ids, in the order of the file names.
	 */
	public long[] getFileIds() {
		return _fileIds;
	}

}
