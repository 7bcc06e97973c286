package util.xnat;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A client's request to read XNAT catalogs and fetch their files onto the server. Two requests are
 * equal when they name the same host, user, catalogs and option, so that a cancel finds the
 * running parser.
 */
public class XNATParsingRequest implements Serializable {
	static final long serialVersionUID = 1L;

	/** The XNAT server, e.g. https://xnat.example.org/xnat */
	public String host;
	/** The XNAT account. */
	public String username;
	public String password;
	/** The catalogs to read, as paths on the host (e.g. /data/experiments/E1/resources/DICOM). */
	public List<String> catalogs = new LinkedList<String>();
	/** 1 or 3 make the server fetch the files; other values are handled by the client. */
	public int option;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XNATParsingRequest))
			return false;
		XNATParsingRequest that = (XNATParsingRequest) obj;
		return option == that.option && Objects.equals(host, that.host)
			&& Objects.equals(username, that.username) && Objects.equals(catalogs, that.catalogs);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, username, catalogs, option);
	}
}
