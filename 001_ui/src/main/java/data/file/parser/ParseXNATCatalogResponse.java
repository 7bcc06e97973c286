package data.file.parser;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * What the server tells a client about an XNAT catalog request: the files fetched so far, or the
 * error that stopped it.
 */
public class ParseXNATCatalogResponse implements Serializable {
	static final long serialVersionUID = 1L;

	/** The server paths of the files fetched. */
	public List<String> files = new LinkedList<String>();
	/** Files fetched so far and in all. */
	public int completed;
	public int total;
	/** Set when the request failed. */
	public String error;
	/** True in the last response of a request. */
	public boolean finished;

	public boolean isError() { return error != null; }
}
