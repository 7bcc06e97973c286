package data.file.parser;

import java.io.Serializable;

/**
 * A client's request to read a study from a CSV file on the server: a header line of metadata
 * names, then one line per data file.
 */
public class ParseCSVStudyRequest implements Serializable {
	static final long serialVersionUID = 1L;

	/** The CSV file on the server. */
	public String csvPath;
	/** The user the file is read as; set by the server. */
	public String username;
}
