package edu.ucla.loni.ida.satellite.client;

/**
 * The files written by one download. The ids they were checked out under are not kept.
 */
public class IdaFileDownload {
	
	private String[] _fileNames;
	
	public IdaFileDownload(String[] fileNames, long[] fileIds) {
		_fileNames = fileNames;
	}

	/**
	 * @return  The names of the downloaded files.
	 */
	public String[] getFileNames() {
		return _fileNames;
	}

}
