package edu.ucla.loni.ida.satellite.client;

/**
 * Holds meta data for a group of files that belong togather (a series).  Ids
 * are identifiers used for downloads.
 */
public class IdaSeries {
	
	private int _id;
	private String _description;
	private int _fileFormatType;
	private int _modalityType;
	
	public IdaSeries(int id, String description, int fileFormatType, int modalityType) {
		_id = id;
		_description = description;
		_fileFormatType = fileFormatType;
		_modalityType = modalityType;
	}

	/**
	 * @return  The series description.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @return  The file format type.
	 */
	public int getFileFormatType() {
		return _fileFormatType;
	}

	/**
	 * @return  The modality type.
	 */
	public int getModalityType() {
		return _modalityType;
	}

	/**
	 * @return  The series ID.
	 */
	public int getId() {
		return _id;
	}

}
