package util.ida;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A client's request to fetch IDA series onto the server. Two requests are equal when they name the
 * same user, series and option, so that a cancel sent later finds the running download.
 */
public class IDATransferRequest implements Serializable {
	static final long serialVersionUID = 1L;

	/** The IDA account (its e-mail) and password. */
	public String username;
	public String password;
	/** Each item is "seriesId:collection", the collection given by name or id. */
	public Set<String> seriesIdCollections = new HashSet<String>();
	/** 1 or 3 make the server download the series; other values are handled by the client. */
	public int option;
	/** The client's request version; the server needs 2 or more. */
	public int version = 2;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IDATransferRequest))
			return false;
		IDATransferRequest that = (IDATransferRequest) obj;
		return option == that.option && Objects.equals(username, that.username)
			&& Objects.equals(seriesIdCollections, that.seriesIdCollections);
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, seriesIdCollections, option);
	}
}
