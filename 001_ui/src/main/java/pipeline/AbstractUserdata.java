package pipeline;

import java.util.List;

import network.ConnectionInfo;

/**
 * An interface for storing information related to connections.
 * 
 * @see ConnectionInfo
 */
public interface AbstractUserdata {
	/**
	 * Returns a list of all the connections.
	 * 
	 * @return list of connections
	 */
	List<ConnectionInfo> getConnections();
}
