package data.file.parser;

import java.io.Serializable;

/**
 * A client's request to read a study from a directory on the server in which each data file has a
 * metadata XML of the same base name (e.g. s1.nii and s1.xml).
 */
public class ParseMetadataStudyRequest implements Serializable {
	static final long serialVersionUID = 1L;

	/** The directory on the server. */
	public String directory;
	/** The user the directory is read as. */
	public String username;
}
