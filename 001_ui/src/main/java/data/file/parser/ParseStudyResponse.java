package data.file.parser;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A study read by the server: one row per data file, each with its metadata values and the
 * metadata XML written for it.
 */
public class ParseStudyResponse implements Serializable {
	static final long serialVersionUID = 1L;

	/** The server (host[:port]) the files are on; set by the server. */
	public String host;
	/** The request this answers. */
	public Serializable request;
	/** The metadata names, in the order of each row's values. */
	public List<String> columns = new LinkedList<String>();
	/** The metadata values of each row. */
	public List<List<String>> rows = new LinkedList<List<String>>();
	/** The data file of each row. */
	public List<String> files = new LinkedList<String>();
	/** The metadata XML of each row. */
	public List<String> metadataFiles = new LinkedList<String>();
	/** Set when the study could not be read. */
	public String error;
}
